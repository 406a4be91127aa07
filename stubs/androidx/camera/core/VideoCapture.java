// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.VideoCapture. The stand-in camera records no frames; stopRecording reports
// the given file, left as the caller made it.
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

    private File mFile;
    private Executor mExecutor;
    @Nullable private OnVideoSavedCallback mCallback;

    public VideoCapture() {}

    public void startRecording(@NonNull File file, @NonNull Metadata metadata, @NonNull Executor executor,
                               @NonNull OnVideoSavedCallback callback) {
        mFile = file;
        mExecutor = executor;
        mCallback = callback;
    }

    /** A second stop, with no recording in progress, reports nothing. */
    public void stopRecording() {
        OnVideoSavedCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        mCallback = null;
        File file = mFile;
        mExecutor.execute(() -> callback.onVideoSaved(file));
    }
}
