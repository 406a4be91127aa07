// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.CameraSelector. Picks a camera by lens facing; the values are the platform's
// CameraCharacteristics.LENS_FACING_* values.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = CameraCharacteristics.LENS_FACING_FRONT;
    public static final int LENS_FACING_BACK = CameraCharacteristics.LENS_FACING_BACK;

    @IntDef({LENS_FACING_FRONT, LENS_FACING_BACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LensFacing {}

    private final int mLensFacing;

    private CameraSelector(int lensFacing) {
        mLensFacing = lensFacing;
    }

    @LensFacing
    public int getLensFacing() {
        return mLensFacing;
    }

    public static final class Builder {
        /**
         * With no requireLensFacing call this stub picks the back lens, unlike CameraX, whose
         * builder then sets no lens filter at all.
         */
        private int mLensFacing = LENS_FACING_BACK;

        @NonNull
        public Builder requireLensFacing(@LensFacing int lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        @NonNull
        public CameraSelector build() {
            return new CameraSelector(mLensFacing);
        }
    }
}
