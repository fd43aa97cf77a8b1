package com.quaretix.crt

/**
 * The Source picker selection. [shaderMode] selects the shader treatment,
 * [assetPath] names a bundled still image and [animated] marks the scene stills.
 */
enum class SourceKind(val label: String, val shaderMode: Int, val assetPath: String?, val animated: Boolean) {
    CAMERA("Cam", shaderMode = 0, assetPath = null, animated = false),
    GALLERY("Gallery", shaderMode = 1, assetPath = null, animated = false),
    /**
     * The four scene stills share shader mode 1 with Gallery and are the only animated entries.
     */
    METRO("Metro '86",     shaderMode = 1, assetPath = "scenes/neon_metro_86.jpg",    animated = true),
    HARBOR("Harbor '84",   shaderMode = 1, assetPath = "scenes/sunset_harbor_84.jpg", animated = true),
    BOULEVARD("Blvd '85",  shaderMode = 1, assetPath = "scenes/midnight_blvd_85.jpg", animated = true),
    DESK("Desk '83",       shaderMode = 1, assetPath = "scenes/latenight_desk_83.jpg", animated = true),
    SMPTE("NTSC Bars", shaderMode = 3, assetPath = null, animated = false),
    PM5544("Circle Grid", shaderMode = 2, assetPath = null, animated = false),
    /**
     * This entry reuses the desk still without animation and has its own shader mode 4.
     */
    TEST_CARD_F("Calibration", shaderMode = 4, assetPath = "scenes/latenight_desk_83.jpg", animated = false),
}
