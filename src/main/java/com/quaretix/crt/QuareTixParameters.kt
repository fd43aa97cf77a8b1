/*
 * Holds one complete set of look settings as an immutable value. The primary constructor's
 * defaults already form a full preset. A second constructor takes the looks' own argument names
 * positionally and routes each into a field. A computed label turns the numeric tape speed into
 * text. All properties are vals, so a changed preset comes from copy rather than mutation.
 */
package com.quaretix.crt

/**
 * As a data class, equals, hashCode, copy and toString cover exactly the parameters listed here.
 * Two presets with the same values therefore compare equal even when one was built through the
 * secondary constructor.
 */
data class QuareTixParameters(
    val id: String = "camcorder_sp",
    val presetName: String = "Camcorder Master '88",
    val badge: String = "NTSC · VHS SP",
    val standard: Int = 0,
    val palDelayLine: Boolean = true,
    val vcrFormat: Int = 1,
    val tapeSpeed: Int = 0, // 0=SP, 1=LP, 2=EP
    val generation: Int = 1,
    val tbcLocked: Boolean = false,
    val tubeType: Int = 1,
    val tubeLag: Float = 0.44f,
    val tubeReg: Float = 0.18f,
    val phosphorType: Int = 0,
    val maskType: Int = 1,
    val scrambleMode: Int = 0,
    val mainsHum: Int = 0,
    val chromaBleed: Float = 0.64f,
    val flagging: Float = 0.16f,
    val dropouts: Float = 0.24f,
    val flutter: Float = 0.24f,
    val tracking: Float = 0.50f,
    val edgeRing: Float = 0.42f,
    val dotCrawl: Float = 0.64f,
    val snow: Float = 0.14f,
    val ghosting: Float = 0.14f,
    val hanover: Float = 0.20f,
    val vHold: Float = 0.00f,
    val scanlines: Float = 0.66f,
    val curvature: Float = 0.20f,
    val bloom: Float = 0.40f,
    val audioTapeWear: Float = 0.44f,
    val audioBuzz: Float = 0.22f,
    val zoomRatio: Float = 1.0f,
    val osdEnabled: Boolean = true,
    val osdBox: Boolean = true,
    val osdTitle: String = "DEC 01 1988",
    val transportMode: Int = 0
) {
    /** The looks' own argument names, in their order, each handed to the field it stands for. */
    constructor(
        id: String, presetName: String, badge: String,
        lumaSource: Int, tracerSync: Boolean, demods: Int, tapeSpeed: Int, dubGeneration: Int,
        temporalNr: Boolean, capGenerations: Int, exposure: Float, noise: Float, monoMode: Int,
        chromaLoss: Int, signalScramble: Int, rfLoops: Int, colorFade: Float, grain: Float,
        glow: Float, smear: Float, sharpness: Float, ac: Float, tape: Float, dropoutDensity: Float,
        tracPx: Float, verticalMs: Float, softSat: Float, softHum: Float, softTracking: Float,
        hShift: Float = 0.44f, softHead: Float = 0.22f,
    ) : this(
        id, presetName, badge, standard = lumaSource, palDelayLine = tracerSync, vcrFormat = demods,
        tapeSpeed = tapeSpeed, generation = dubGeneration, tbcLocked = temporalNr,
        tubeType = capGenerations, tubeLag = exposure, tubeReg = noise, phosphorType = monoMode,
        maskType = chromaLoss, scrambleMode = signalScramble, mainsHum = rfLoops,
        chromaBleed = colorFade, flagging = grain, dropouts = glow, flutter = smear,
        tracking = sharpness, edgeRing = ac, dotCrawl = tape, snow = dropoutDensity,
        ghosting = tracPx, hanover = verticalMs, scanlines = softSat, curvature = softHum,
        bloom = softTracking, audioTapeWear = hShift, audioBuzz = softHead,
    )

    /**
     * Recomputed from tapeSpeed on every read. Because it is declared in the body, it is left out
     * of equals, copy and toString. Any value other than 1 or 2, including negatives, reads as SP:
     * tapeSpeed = 2 gives "EP", while 7 gives "SP".
     */
    val tapeSpeedLabel: String
        get() = when (tapeSpeed) {
            1 -> "LP"
            2 -> "EP"
            else -> "SP"
        }
}
