// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.VideoCapture. The stand-in camera records no video: a recording ends at once with an error.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull File file);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    /** Nothing is recorded, so there is nothing to describe. */
    public static final class Metadata {
    }

    public VideoCapture() {}

    public void startRecording(@NonNull File file, @NonNull Metadata metadata, @NonNull Executor executor,
                               @NonNull OnVideoSavedCallback callback) {
        executor.execute(() -> callback.onError(0, "The stand-in camera records no video", null));
    }

    public void stopRecording() {
        // No recording is ever under way.
    }
}
