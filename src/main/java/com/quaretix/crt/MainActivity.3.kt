package com.quaretix.crt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- color palette ---------------------------------------------------------
private val MintPhosphor = Color(0xFF2EFF82)
private val TextMain = Color(0xFFE4EEF8)

// Label and percentage readout above a 0..1 slider.
@Composable
fun RackSlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, color = TextMain, fontSize = 11.sp)
            // The readout uses the unclamped value and truncates toward zero, so 0.996 shows "99%"
            // and 1.2 shows "120%" while the thumb sits at the end.
            Text("${(value * 100).toInt()}%", color = MintPhosphor,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // The clamp keeps an out-of-range value drawable; the caller's value itself is left
        // unchanged.
        Slider(
            value = value.coerceIn(0f, 1f),
            onValueChange = onValueChange,
            modifier = Modifier.height(26.dp),
            valueRange = 0f..1f
        )
    }
}
