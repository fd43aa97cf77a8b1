// Stand-in for the camera library (androidx.camera is not served here): binding a lens gives the
// preview one surface request at a plain resolution, with that lens's sensor rotation.
package androidx.camera.lifecycle

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<SurfaceRequest>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, preview: Preview) {
        val request = SurfaceRequest(Size(1280, 720), selector.sensorRotation)
        bound += request
        preview.request(request)
    }

    fun unbindAll() {
        bound.forEach { it.finish() }
        bound.clear()
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(provider) }
    }
}
