// Stand-in for the camera library (androidx.camera is not served here): the preview use case,
// which hands its surface requests to the app's SurfaceProvider.
package androidx.camera.core

import java.util.concurrent.Executor

class Preview private constructor() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build() = Preview()
    }

    private var provider: Pair<Executor, SurfaceProvider>? = null

    fun setSurfaceProvider(executor: Executor, surfaceProvider: SurfaceProvider) {
        provider = executor to surfaceProvider
    }

    internal fun request(request: SurfaceRequest) {
        provider?.let { (executor, p) -> executor.execute { p.onSurfaceRequested(request) } }
    }
}
