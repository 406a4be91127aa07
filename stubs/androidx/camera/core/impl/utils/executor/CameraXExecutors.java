// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.impl.utils.executor.CameraXExecutors. An executor that runs on the main
// thread.
package androidx.camera.core.impl.utils.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class CameraXExecutors {
    private CameraXExecutors() {}

    /** Posts each task to the main looper. */
    @NonNull
    public static Executor mainThreadExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
