// Stand-in for the camera library (androidx.camera is not served here): a lens, by the rotation
// that its sensor is mounted at.
package androidx.camera.core

class CameraSelector private constructor(internal val sensorRotation: Int) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(90)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(270)
    }
}
