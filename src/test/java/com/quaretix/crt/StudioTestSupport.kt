package com.quaretix.crt

import android.app.Activity
import android.media.MediaFormat
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import org.robolectric.shadows.ShadowMediaCodec

/** The renderer of the studio's preview, as the screen handed it to its GLSurfaceView. */
fun Activity.renderer(): LiveCamcorderGlRenderer {
    fun find(v: View): GLSurfaceView? = v as? GLSurfaceView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    val view = find(window.decorView)!!
    val field = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }
    return field.get(view) as LiveCamcorderGlRenderer
}

/** Robolectric's AAC encoder, with input buffers as large as the recorder asks for, passing the PCM through. */
fun passThroughAacEncoder() = ShadowMediaCodec.addEncoder(
    MediaFormat.MIMETYPE_AUDIO_AAC,
    ShadowMediaCodec.CodecConfig(16_384, 16_384) { input, output -> output.put(input) },
)
