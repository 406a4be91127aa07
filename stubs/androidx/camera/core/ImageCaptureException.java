// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.ImageCaptureException. A picture could not be taken or saved.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Carries no error code here; CameraX's ImageCaptureException also takes one, read back with
 * getImageCaptureError().
 */
public class ImageCaptureException extends Exception {
    public ImageCaptureException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
