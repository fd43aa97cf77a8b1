/*
 * Turns each drag movement into a MagnetStain at the pointer, normalised to 0..1 with y flipped,
 * and keeps only the newest 12. For example, a touch at (540, 200) on a 1080x800 overlay adds
 * (0.5, 0.75).
 */
package com.quaretix.crt

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

class StainDragHandler(
    private val scope: PointerInputScope,
    private val magnetStains: MutableState<List<MagnetStain>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Normalised position with y flipped so 0 is the bottom edge
        val nx = (change.position.x / scope.size.width).coerceIn(0f, 1f)
        val ny = 1f - (change.position.y / scope.size.height).coerceIn(0f, 1f)
        magnetStains.value = (magnetStains.value + MagnetStain(nx, ny)).takeLast(12)
    }
}
