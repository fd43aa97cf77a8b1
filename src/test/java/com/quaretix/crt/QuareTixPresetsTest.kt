package com.quaretix.crt

import org.junit.Assert.assertEquals
import org.junit.Test

class QuareTixPresetsTest {
    @Test
    fun firstLookIsTheDefaultParameters() {
        assertEquals(QuareTixParameters(), QuareTixPresets.looks.first())
    }

    @Test
    fun lookArgumentsLandInTheirFields() {
        val expected = QuareTixParameters(
            id = "rental_ep", presetName = "Weekend Rental Marathon", badge = "VHS EP \u00B7 3rd Dub",
            standard = 0, palDelayLine = true, vcrFormat = 1, tapeSpeed = 2, generation = 3,
            tbcLocked = false, tubeType = 1, tubeLag = 0.48f, tubeReg = 0.34f, phosphorType = 0,
            maskType = 1, scrambleMode = 0, mainsHum = 2, chromaBleed = 0.88f, flagging = 0.38f,
            dropouts = 0.58f, flutter = 0.36f, tracking = 0.64f, edgeRing = 0.6f, dotCrawl = 0.76f,
            snow = 0.3f, ghosting = 0.34f, hanover = 0.3f, scanlines = 0.64f, curvature = 0.26f,
            bloom = 0.46f, audioTapeWear = 0.8f, audioBuzz = 0.46f,
        )
        assertEquals(expected, QuareTixPresets.looks.single { it.id == "rental_ep" })
    }
}
