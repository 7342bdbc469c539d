/*
 * Draws a fixed "AURA" heading in light-weight 32sp text with 5sp letter spacing and 16dp top
 * padding, using the color returned by titleColor().
 */
package aura.obfuscated

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AuraLoadingTitle() {
    val titleColor = titleColor()
    Text(
        text = "AURA",
        modifier = Modifier.padding(top = 16.dp),
        color = titleColor,
        fontSize = 32.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = 5.sp,
    )
}
