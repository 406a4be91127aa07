// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.CameraInfo. Whether a camera has a flash unit, and its torch state.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CameraInfo {
    private final boolean mHasFlashUnit;
    final MutableLiveData<Integer> mTorchState = new MutableLiveData<>(TorchState.OFF);

    CameraInfo(boolean hasFlashUnit) {
        mHasFlashUnit = hasFlashUnit;
    }

    public boolean hasFlashUnit() {
        return mHasFlashUnit;
    }

    /** @return {@link TorchState#ON} or {@link TorchState#OFF} */
    @NonNull
    public LiveData<Integer> getTorchState() {
        return mTorchState;
    }
}
