package com.quaretix.crt

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ComposeView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioStartTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun launchAsLauncher(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Test
    fun launcherOpensTheStudio() {
        launchAsLauncher().onActivity { activity ->
            val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            assertTrue(content.getChildAt(0) is ComposeView)
            assertEquals(SourceKind.CAMERA, activity.renderer().source)
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/studio.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun cameraBindingReachesTheRendererThroughTheCameraLibrary() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        lateinit var renderer: LiveCamcorderGlRenderer
        launchAsLauncher().onActivity {
            renderer = it.renderer()
            renderer.onSurfaceCreated(null, null)
        }
        waitFor { renderer.sensorRotation == 90 }
        assertEquals(1280f / 720f, renderer.cameraAspect)
    }
}
