// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.TorchState. Values of CameraInfo.getTorchState().
package androidx.camera.core;

public final class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;

    private TorchState() {}
}
