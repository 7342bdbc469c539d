package aura.obfuscated

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.ui.graphics.vector.ImageVector

/** A single entry of a settings list. **/
data class SettingsItem(
    val key: String,
    val title: String,
    val description: String,
    val enabled: Boolean = true,
    val chosen: Boolean? = null,
    val icon: ImageVector = Icons.AutoMirrored.Rounded.ArrowForward,
    val onClick: (() -> Unit)? = null,
)
