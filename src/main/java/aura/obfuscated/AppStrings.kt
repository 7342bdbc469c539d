@file:JvmName("AppStringsKt")

package aura.obfuscated

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberAppStrings(): LocalizedStrings {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The strings are rebuilt when the context or the configuration changes, for example after
    // a locale change. This keeps them in step with the current resources.
    return remember(context, configuration) { LocalizedStrings(context) }
}

/** Same strings as rememberAppStrings, under the name some screens use. */
@Composable
fun currentAppStrings(): LocalizedStrings = rememberAppStrings()
