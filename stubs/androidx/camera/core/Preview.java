// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.Preview. Hands the camera's frames to a SurfaceProvider (a PreviewView). The
// stand-in camera's frame is a plain fill, so name, resolution, aspect ratio and rotation change
// nothing and are not kept.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

public class Preview extends UseCase {

    /** Receives the camera's frames. */
    public interface SurfaceProvider {
        void onSurfaceRequested();
    }

    private Preview() {}

    /**
     * The provider is asked at once, even while unbound; CameraX asks only once the Preview is
     * bound.
     */
    public void setSurfaceProvider(@NonNull SurfaceProvider surfaceProvider) {
        surfaceProvider.onSurfaceRequested();
    }

    public static final class Builder {
        @NonNull
        public Builder setTargetName(@NonNull String targetName) {
            return this;
        }

        @NonNull
        public Builder setTargetResolution(@NonNull Size resolution) {
            return this;
        }

        @NonNull
        public Builder setTargetAspectRatioCustom(@NonNull Rational aspectRatio) {
            return this;
        }

        @NonNull
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        @NonNull
        public Preview build() {
            return new Preview();
        }
    }
}
