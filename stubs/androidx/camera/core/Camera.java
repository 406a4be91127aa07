// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.Camera. One camera, returned by ProcessCameraProvider.bindToLifecycle, with
// its info and control.
package androidx.camera.core;

import androidx.annotation.NonNull;

public class Camera {
    private final CameraInfo mCameraInfo;
    private final CameraControl mCameraControl;

    Camera(@NonNull CameraInfo cameraInfo) {
        mCameraInfo = cameraInfo;
        mCameraControl = new CameraControl(cameraInfo);
    }

    @NonNull
    public CameraInfo getCameraInfo() {
        return mCameraInfo;
    }

    @NonNull
    public CameraControl getCameraControl() {
        return mCameraControl;
    }
}
