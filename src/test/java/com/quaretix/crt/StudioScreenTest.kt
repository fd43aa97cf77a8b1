package com.quaretix.crt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioScreenTest {
    @get:Rule(order = 0)
    val permissions = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val renderer get() = rule.activity.renderer()

    private fun click(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun slider(i: Int, to: Float) {
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
    }

    @Test
    fun cameraIsBoundToTheRendererAndFlipRebindsTheFrontLens() {
        rule.runOnUiThread { renderer.onSurfaceCreated(null, null) }
        rule.waitUntil(5000) { renderer.sensorRotation == 90 }
        assertEquals(1280f / 720f, renderer.cameraAspect)
        click("Flip")
        rule.waitUntil(5000) { renderer.sensorRotation == 270 }
        assertTrue(renderer.frontCam)
    }

    @Test
    fun aLookReplacesTheParamsAndTheRackFollows() {
        val look = QuareTixPresets.looks[5]
        click("${look.presetName} \u00B7 ${look.badge}")
        assertEquals(look, renderer.params)
        rule.onNodeWithText("76%").assertExists()
    }

    @Test
    fun rackEditsReachTheRendererAndTheOsd() {
        slider(0, 0.9f)
        assertEquals(0.9f, renderer.params.dotCrawl)
        click("Tape")
        click("EP")
        assertEquals(2, renderer.params.tapeSpeed)
        rule.onNodeWithText("PLAY  EP").assertExists()
        click("OSD & Audio")
        rule.onAllNodesWithText("Off")[0].performScrollTo().performClick()
        rule.onNodeWithText("PLAY  EP").assertDoesNotExist()
    }

    @Test
    fun sourceChipsReachTheRenderer() {
        click("NTSC Bars")
        assertEquals(SourceKind.SMPTE, renderer.source)
        click("Calibration")
        assertEquals(320, renderer.bitmap!!.width)
    }

    @Test
    fun galleryTakesAPictureOrPlaysAVideoThatIsReleasedOnDispose() {
        rule.runOnUiThread { renderer.onSurfaceCreated(null, null) }
        rule.waitForIdle()
        val resolver = shadowOf(rule.activity.contentResolver)
        fun pick(uri: Uri) {
            click("Gallery")
            val shadow = shadowOf(rule.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            rule.waitForIdle()
        }
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val picture = Uri.parse("content://media/picture")
        resolver.registerInputStream(picture, png.toByteArray().inputStream())
        pick(picture)
        assertEquals(6, renderer.bitmap!!.width)

        val video = Uri.parse("content://media/video")
        resolver.registerInputStream(video, ByteArray(16).inputStream())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rule.activity, video), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        pick(video)
        rule.waitUntil(5000) { renderer.videoAspect > 0f }
        assertEquals(0f, renderer.uniforms(0f).toMap()["uSrc"])
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }

    @Test
    fun magnetDragAddsStains() {
        click("Magnet")
        rule.onRoot().performTouchInput { swipe(Offset(40f, 40f), Offset(200f, 120f)) }
        rule.waitForIdle()
        assertTrue(renderer.stains.isNotEmpty())
    }

    @Test
    fun rotateStompPowerAndWipeReachTheRenderer() {
        click("Rotate")
        assertEquals(1, renderer.rotationSteps)
        click("Stomp")
        assertTrue(renderer.uniforms(renderer.clock()).toMap().getValue("uStomp") > 0f)
        click("Power")
        assertEquals(false, renderer.powerOn)
        click("Wipe")
        slider(0, 0.3f)
        assertEquals(true, renderer.wipeEnabled)
        assertEquals(0.3f, renderer.wipePos)
    }

    @Test
    fun recOnAndOffSavesATakeAndItsNameOpensIt() {
        passThroughAacEncoder()
        click("REC")
        rule.onNodeWithText("\u25CF REC").assertExists()
        click("REC")
        repeat(100) {
            if (ShadowToast.getTextOfLatestToast() == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        val name = Regex("Saved (QuareTix_\\d{8}_\\d{6}\\.mp4) to Movies/QuareTix").find(ShadowToast.getTextOfLatestToast())!!.groupValues[1]
        click("\u25B6 $name")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(name, rule.activity.contentResolver.query(view.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME))
        })
    }
}
