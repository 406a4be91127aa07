// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.CameraInfoUnavailableException. The camera asked for does not exist or its
// characteristics cannot be read.
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
