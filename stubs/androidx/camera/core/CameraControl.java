// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.CameraControl. Switches the camera's torch (only a camera with a flash unit
// has one).
package androidx.camera.core;

import androidx.annotation.NonNull;

public class CameraControl {
    private final CameraInfo mCameraInfo;

    CameraControl(@NonNull CameraInfo cameraInfo) {
        mCameraInfo = cameraInfo;
    }

    /** Must be called on the main thread. */
    public void enableTorch(boolean torch) {
        // Without a flash unit this leaves the torch OFF; CameraX fails the returned future
        // instead.
        mCameraInfo.mTorchState.setValue(torch && mCameraInfo.hasFlashUnit() ? TorchState.ON : TorchState.OFF);
    }
}
