// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.UseCase. The base of what can be bound to a camera; it knows the camera it
// is bound to.
package androidx.camera.core;

import androidx.annotation.Nullable;

public abstract class UseCase {
    @Nullable Camera mCamera;

    /** Called by ProcessCameraProvider with the camera bound to, or null when unbound. */
    public void setCamera(@Nullable Camera camera) {
        mCamera = camera;
    }
}
