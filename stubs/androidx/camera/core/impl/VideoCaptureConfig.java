// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.impl.VideoCaptureConfig. Builds a VideoCapture; the stand-in camera records
// nothing, so rotation and aspect ratio are not kept.
package androidx.camera.core.impl;

import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.camera.core.VideoCapture;

public final class VideoCaptureConfig {
    private VideoCaptureConfig() {}

    public static final class Builder {
        @NonNull
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        @NonNull
        public Builder setTargetAspectRatioCustom(@NonNull Rational aspectRatio) {
            return this;
        }

        @NonNull
        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
