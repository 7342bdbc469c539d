/*
 * Renders one row of a lazy list for the group string at index i. The row's click action is a
 * GameRowAction that is built once and kept across recompositions. That action is shown as a
 * FeedbackTextButton whose content is GameTitleContent for the same string.
 */
package aura.obfuscated

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class ItemRowContent(
    private val groups: List<String>,
    private val navigation: Navigation,
    private val viewModel: AppViewModel,
    private val useIndex: Boolean,
    private val limit: State<*>,
    private val stringResolver: StringResolver,
    private val hapticFeedback: HapticFeedbackHelper,
    private val view: View,
    private val pendingIndex: MutableState<*>,
    private val itemTouchHelper: MutableState<*>,
    private val overscrollEffect: MutableState<*>
) {

    @Composable
    fun renderItem(lazyItemScope: LazyItemScope, i: Int) {
        // i must lie within groups, or this lookup throws.
        val str = groups[i]
        // pendingIndex, itemTouchHelper and overscrollEffect are not keys, so the cached action
        // keeps the holders it was built with until one of the listed keys changes.
        val action = remember(
            navigation,
            viewModel,
            str,
            useIndex,
            limit,
            stringResolver,
            hapticFeedback,
            view
        ) {
            GameRowAction(
                navigation,
                viewModel,
                str,
                pendingIndex,
                useIndex,
                stringResolver,
                hapticFeedback,
                view,
                limit,
                itemTouchHelper,
                overscrollEffect
            )
        }

        FeedbackTextButton(
            onClick = action,
            content = GameTitleContent(str)
        )
    }
}
