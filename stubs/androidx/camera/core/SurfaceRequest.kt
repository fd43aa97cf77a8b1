// Stand-in for the camera library (androidx.camera is not served here): a camera's request for a
// surface of one resolution. It draws no frames; the surface is handed back when the lens is
// unbound.
package androidx.camera.core

import android.util.Size
import android.view.Surface
import androidx.core.util.Consumer
import java.util.concurrent.Executor

class SurfaceRequest internal constructor(val resolution: Size, private val rotationDegrees: Int) {
    class TransformationInfo(val rotationDegrees: Int)

    fun interface TransformationInfoListener {
        fun onTransformationInfoUpdate(info: TransformationInfo)
    }

    class Result(val surface: Surface)

    private var release: (() -> Unit)? = null

    fun setTransformationInfoListener(executor: Executor, listener: TransformationInfoListener) {
        executor.execute { listener.onTransformationInfoUpdate(TransformationInfo(rotationDegrees)) }
    }

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        release = { executor.execute { resultListener.accept(Result(surface)) } }
    }

    internal fun finish() {
        release?.invoke()
        release = null
    }
}
