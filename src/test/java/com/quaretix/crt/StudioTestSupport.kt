package com.quaretix.crt

import android.app.Activity
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The renderer of the studio's preview, as the screen handed it to its GLSurfaceView. */
fun Activity.renderer(): LiveCamcorderGlRenderer {
    fun find(v: View): GLSurfaceView? = v as? GLSurfaceView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    val view = find(window.decorView)!!
    val field = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }
    return field.get(view) as LiveCamcorderGlRenderer
}

/** Runs the main looper, and lets other threads work, until [done] holds. */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    assertTrue(done())
}
