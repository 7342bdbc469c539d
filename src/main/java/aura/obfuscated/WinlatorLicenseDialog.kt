/*
 * Shows a Compose alert dialog whose scrollable, selectable body is a license summary followed by
 * license text read from an app asset off the main thread. Until the read finishes, the body shows
 * a loading string, and if the read fails it shows a failure message instead. The dismiss-slot
 * button tries to open the source page through the URI handler; when that throws, a state flag
 * makes the body also append a source-link string. The confirm button and any outside dismiss both
 * call onDismiss.
 */
package aura.obfuscated

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import dev.aura.console.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WinlatorLicenseDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val strings = rememberAppStrings()
    val licenseUnavailable = strings.getFormattedString(R.string.aura_winlator_license_read_failed)
    // Null means still loading; keying on context and the failure message restarts the read if
    // either of them changes.
    val licenseText by produceState<String?>(
        initialValue = null,
        context,
        licenseUnavailable
    ) {
        value = withContext(Dispatchers.IO) {
            // Any exception from opening or reading the asset is turned into the failure message,
            // so a failed read replaces the loading text instead of leaving it.
            runCatching {
                context.assets.open("licenses/Winlator-LGPL-2.1.txt")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            }.getOrDefault(licenseUnavailable)
        }
    }
    // Shows the source link as text when the browser could not be opened
    var sourceLinkVisible by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FeedbackTextButton(onClick = onDismiss) {
                Text(strings.getFormattedString(R.string.aura_got_it))
            }
        },
        dismissButton = {
            FeedbackTextButton(
                onClick = {
                    val openFailed = runCatching {
                        // openUri throws when nothing can handle the link; a later successful
                        // click sets the flag back to false, which hides the link again.
                        uriHandler.openUri("https://source.example/project/blob/main/SOURCE_CODE.md")
                    }.isFailure
                    sourceLinkVisible = openFailed
                }
            ) {
                Text(strings.getFormattedString(R.string.aura_winlator_source_action))
            }
        },
        title = {
            Text(strings.getFormattedString(R.string.aura_winlator_license_title))
        },
        text = {
            ControllerDialogInputContent(onCancel = onDismiss)
            Box(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The parent Box caps the height at 360dp and scrolls, so long license text stays
                // inside the dialog, and selection lets the user copy it.
                SelectionContainer {
                    Text(
                        buildString {
                            append(strings.getFormattedString(R.string.aura_winlator_license_summary))
                            append("\n\n")
                            append(
                                licenseText
                                    ?: strings.getFormattedString(R.string.aura_winlator_license_loading)
                            )
                            if (sourceLinkVisible) {
                                append("\n\n")
                                append(strings.getFormattedString(R.string.aura_winlator_source_link))
                            }
                        }
                    )
                }
            }
        }
    )
}
