/*
 * A hidden, focusable View that poses as a text editor so it can summon the soft keyboard and pass
 * the keyboard's key events to onKeyEvent. requestedVisible is the caller's request. wantedVisible
 * marks a show that restoreFocus still has to carry out after being posted. imeWasVisible records
 * that the IME appeared, so a later hide seen in onApplyWindowInsets counts as the user dismissing
 * it. An open menu hides the keyboard and refuses an input connection, and closing the menu posts
 * the show again if it is still requested.
 */
package aura.obfuscated

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@SuppressLint("ViewConstructor")
internal class ImeInputView(
    context: Context,
    private val onKeyEvent: (KeyEvent) -> Boolean,
) : View(context) {
    /**
     * Compose state, so the UI recomposes when the request changes, including when the user
     * dismisses the keyboard.
     */
    var requestedVisible by mutableStateOf(false)
        private set
    private var menuOpen = false
    private var wantedVisible = false
    private var imeWasVisible = false
    private val restoreFocusCallback = Runnable { restoreFocus() }

    init {
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setVisible(visible: Boolean) {
        requestedVisible = visible
        wantedVisible = visible
        imeWasVisible = false
        // Drops any pending show so at most one is queued. The posted restoreFocus rechecks every
        // condition when it runs.
        removeCallbacks(restoreFocusCallback)
        if (visible && !menuOpen) {
            post(restoreFocusCallback)
        } else if (!visible) {
            windowInsetsController?.hide(WindowInsets.Type.ime())
        }
    }

    fun setMenuOpen(open: Boolean) {
        if (menuOpen == open) return
        menuOpen = open
        imeWasVisible = false
        // Re-arms a pending show so that closing the menu brings the keyboard back if it is still
        // requested.
        wantedVisible = requestedVisible
        removeCallbacks(restoreFocusCallback)
        if (open) {
            windowInsetsController?.hide(WindowInsets.Type.ime())
        } else if (requestedVisible) {
            post(restoreFocusCallback)
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // restoreFocus gives up without window focus, so a pending show is retried when focus
        // returns.
        if (hasWindowFocus && wantedVisible) post(restoreFocusCallback)
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Only reacts while the menu is closed and the window has focus, so hides caused by the
        // menu or by focus loss are not taken as a user dismissal.
        if (!menuOpen && hasWindowFocus()) {
            if (insets.isVisible(WindowInsets.Type.ime())) {
                imeWasVisible = true
                // Once the keyboard is shown, the pending show is cleared so later focus changes
                // do not show it again.
                wantedVisible = false
            } else if (imeWasVisible) {
                // The IME was dismissed by the user; drop the request.
                requestedVisible = false
                imeWasVisible = false
            }
        }
        return insets
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
        if (requestedVisible && !menuOpen) {
            // TYPE_NULL asks the IME for plain key events rather than composed text. The flags
            // turn off fullscreen, extracted UI and personalized learning.
            outAttrs.inputType = InputType.TYPE_NULL
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                    EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or
                    EditorInfo.IME_ACTION_NONE
            object : BaseInputConnection(this, false) {
                override fun sendKeyEvent(event: KeyEvent): Boolean {
                    if (!requestedVisible || menuOpen) return false
                    val chars = event.characters
                    // A multi-character ACTION_MULTIPLE event is split into one KeyEvent per
                    // character, so "ab" becomes two calls. It reports true whatever the handler
                    // returns.
                    if (event.action == KeyEvent.ACTION_MULTIPLE && chars != null && chars.length > 1) {
                        chars.forEach { char ->
                            onKeyEvent(
                                KeyEvent(
                                    event.eventTime,
                                    char.toString(),
                                    event.deviceId,
                                    event.flags,
                                )
                            )
                        }
                        return true
                    }
                    return onKeyEvent(event)
                }
            }
        } else {
            null
        }

    override fun onDetachedFromWindow() {
        removeCallbacks(restoreFocusCallback)
        // Clears the request so the view does not show the keyboard again after it is reattached.
        requestedVisible = false
        wantedVisible = false
        super.onDetachedFromWindow()
    }

    private fun restoreFocus() {
        // State may have changed between posting and running, so every condition is checked again
        // here.
        if (!wantedVisible || !requestedVisible || menuOpen || !isAttachedToWindow || !hasWindowFocus()) return
        requestFocus()
        // restartInput makes the IME ask for a fresh connection, which onCreateInputConnection
        // grants now that the keyboard is requested.
        context.getSystemService(InputMethodManager::class.java).restartInput(this)
        windowInsetsController?.show(WindowInsets.Type.ime())
    }
}
