/*
 * Rebuilds controller MOVE events so that axis directions and trigger axes bound to the given keys
 * read as neutral, then passes the rebuilt event to the caller's dispatch function and returns its
 * result. Each historical sample and then the current sample is read into one shared PointerCoords
 * array and filtered there. Each filtered sample is appended in order to a newly obtained event,
 * which is recycled after dispatch. Non-MOVE events, and all events when filtering is off, are
 * dispatched unchanged.
 */
package aura.obfuscated

import android.view.MotionEvent
import com.winlator.inputcontrols.ControllerMotionAxes

/** Clears the axis directions of the given [keys] from controller motion events
 *  and puts bound trigger axes back to their resting value before dispatching. */
class ControllerAxisFilter(private val keys: Set<BindingKey>) {
    /**
     * Filtering is on only if some key has no keyCode or is a d-pad, L2 or R2 key; otherwise every
     * event passes through as is.
     */
    val filtering: Boolean = keys.any { it.keyCode == null || it in dpadAndTriggerKeys }

    fun filterMotionEvent(event: MotionEvent, dispatch: (MotionEvent) -> Boolean): Boolean {
        if (!filtering || event.actionMasked != MotionEvent.ACTION_MOVE) return dispatch(event)

        val motionAxes = ControllerMotionAxes(event)
        // Resting value is the axis range minimum capped at 0, or 0 when no range is reported: a
        // minimum of -1 gives -1, while 0 or 0.2 gives 0.
        val restoreAxisCodes = triggerAxisCodes.associateWith { axisCode ->
            motionAxes.range(axisCode)?.min?.coerceAtMost(0f) ?: 0f
        }

        val pointerProperties = Array(event.pointerCount) { i ->
            MotionEvent.PointerProperties().also { event.getPointerProperties(i, it) }
        }
        val pointerCoords = Array(event.pointerCount) { MotionEvent.PointerCoords() }
        val historySize = event.historySize
        // With history, the new event starts from the oldest sample (index 0) so samples replay
        // oldest first; without history it starts from the current sample (-1).
        val batchIndex = if (historySize > 0) 0 else -1

        // Overwrites the shared pointerCoords for one sample (-1 means current), so each result
        // must be passed to obtain or addBatch before the next call.
        fun updatePointerCoords(index: Int) {
            pointerCoords.forEachIndexed { pointerIndex, coords ->
                if (index < 0) event.getPointerCoords(pointerIndex, coords)
                else event.getHistoricalPointerCoords(pointerIndex, index, coords)

//                (axis, negativeKey, positiveKey)
                listOf(
                    Triple(MotionEvent.AXIS_X, BindingKey.LEFT_LEFT, BindingKey.LEFT_RIGHT),
                    Triple(MotionEvent.AXIS_Y, BindingKey.LEFT_UP, BindingKey.LEFT_DOWN),
                    Triple(motionAxes.rightX, BindingKey.RIGHT_LEFT, BindingKey.RIGHT_RIGHT),
                    Triple(motionAxes.rightY, BindingKey.RIGHT_UP, BindingKey.RIGHT_DOWN),
                    Triple(MotionEvent.AXIS_HAT_X, BindingKey.LEFT, BindingKey.RIGHT),
                    Triple(MotionEvent.AXIS_HAT_Y, BindingKey.UP, BindingKey.DOWN),
                ).forEach { (axis, negative, positive) -> coords.clearAxisForKeys(keys, axis, negative, positive) }

                // getValue cannot fail here because every axis passed in is listed in
                // triggerAxisCodes.
                fun restoreAxesIfPressed(key: BindingKey, vararg axes: Int) {
                    if (key !in keys) return
                    axes.forEach { axis -> coords.setAxisValue(axis, restoreAxisCodes.getValue(axis)) }
                }

                restoreAxesIfPressed(BindingKey.L2, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE)
                restoreAxesIfPressed(BindingKey.R2, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS)

                // Z and RZ are reset as triggers only when separateRight is set.
                if (motionAxes.separateRight) {
                    restoreAxesIfPressed(BindingKey.L2, MotionEvent.AXIS_Z)
                    restoreAxesIfPressed(BindingKey.R2, MotionEvent.AXIS_RZ)
                }
            }
        }

        updatePointerCoords(batchIndex)

        val filteredEvent =
            MotionEvent.obtain(
                event.downTime,
                if (batchIndex < 0) event.eventTime else event.getHistoricalEventTime(batchIndex),
                event.action,
                event.pointerCount,
                pointerProperties,
                pointerCoords,
                event.metaState,
                event.buttonState,
                event.xPrecision,
                event.yPrecision,
                event.deviceId,
                event.edgeFlags,
                event.source,
                event.flags,
            )

        try {
            if (batchIndex >= 0) {
                // Starts at 1 because sample 0 already went into obtain; the current sample is
                // appended last, so the output keeps the input's sample count and order.
                for (i in 1 until historySize) {
                    updatePointerCoords(i)
                    filteredEvent.addBatch(event.getHistoricalEventTime(i), pointerCoords, event.metaState)
                }
                updatePointerCoords(-1)
                filteredEvent.addBatch(event.eventTime, pointerCoords, event.metaState)
            }
            return dispatch(filteredEvent)
        } finally {
            // Runs even if dispatch throws, so dispatch must not keep the event after it returns.
            filteredEvent.recycle()
        }
    }

    companion object {
        val dpadAndTriggerKeys = setOf(
            BindingKey.UP,
            BindingKey.DOWN,
            BindingKey.LEFT,
            BindingKey.RIGHT,
            BindingKey.L2,
            BindingKey.R2,
        )
        /**
         * Also the key set of the restore map, so any axis given to restoreAxesIfPressed must be
         * listed here.
         */
        val triggerAxisCodes = listOf(
            MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_BRAKE,
            MotionEvent.AXIS_GAS,
            MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ,
        )

        /**
         * Zeroes the axis only when its current sign matches a bound key: X at -0.7 with LEFT_LEFT
         * bound becomes 0, while +0.7 stays unless LEFT_RIGHT is bound, and 0 never changes.
         */
        private fun MotionEvent.PointerCoords.clearAxisForKeys(
            keys: Set<BindingKey>,
            axis: Int,
            negativeKey: BindingKey,
            positiveKey: BindingKey,
        ) {
            val value = getAxisValue(axis)
            if ((value < 0f && negativeKey in keys) ||
                (value > 0f && positiveKey in keys)
            ) {
                setAxisValue(axis, 0f)
            }
        }
    }
}
