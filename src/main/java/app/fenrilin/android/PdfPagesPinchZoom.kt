package app.fenrilin.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Pinch zoom and horizontal pan while at least two pointers are down.
internal class PdfPagesPinchZoom(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
) {
    // An extension of the pointer scope: its awaits may only be called from one.
    suspend fun AwaitPointerEventScope.invoke() {
        // Passing false means the down need not be unconsumed, and the Initial pass lets this
        // handler see events before child handlers do.
        awaitFirstDown(false, PointerEventPass.Initial)
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // A single pointer is left unconsumed so that scrolling and taps still reach other
            // handlers.
            if (event.changes.count { it.pressed } >= 2) {
                scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)

                // Half the extra width at the current zoom; at scale 2 with a 1000px width,
                // the pan limit is ±500.
                val maxX = ((scale.floatValue - 1f) * size.width / 2f)
                offsetX.floatValue = (offsetX.floatValue + event.calculatePan().x).coerceIn(-maxX, maxX)

                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
