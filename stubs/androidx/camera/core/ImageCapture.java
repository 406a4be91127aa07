// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.ImageCapture. takePicture writes a real JPEG frame (a plain grey fill,
// FRAME_WIDTH wide, in the target aspect ratio, 4:3 by default) to the given file, marks it
// mirrored in EXIF when the metadata asks, and reports on the given executor. Name, capture mode
// and rotation change nothing and are not kept.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.util.Rational;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private static final int FRAME_WIDTH = 640;

    private int mFlashMode;
    private final Rational mAspectRatio;

    private ImageCapture(int flashMode, @NonNull Rational aspectRatio) {
        mFlashMode = flashMode;
        mAspectRatio = aspectRatio;
    }

    public int getFlashMode() {
        return mFlashMode;
    }

    public void setFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    public void takePicture(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                            @NonNull OnImageSavedCallback callback) {
        if (mCamera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a camera.", null)));
            return;
        }
        // CameraX saves the frame the camera delivers; this stub always saves a grey frame 640
        // wide with its height from the aspect ratio, so 4:3 gives 640x480.
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH,
                Math.round(FRAME_WIDTH / mAspectRatio.floatValue()), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        File file = outputFileOptions.mFile;
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            if (outputFileOptions.mMetadata.mReversedHorizontal) {
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                        String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
                exif.saveAttributes();
            }
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Cannot save the picture.", e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(@NonNull OutputFileResults outputFileResults);

        void onError(@NonNull ImageCaptureException exception);
    }

    /** What a saved picture reports; the caller already knows the file. */
    public static final class OutputFileResults {
        private OutputFileResults() {}
    }

    public static final class Metadata {
        boolean mReversedHorizontal;

        public void setReversedHorizontal(boolean reversedHorizontal) {
            mReversedHorizontal = reversedHorizontal;
        }
    }

    public static final class OutputFileOptions {
        final File mFile;
        final Metadata mMetadata;

        private OutputFileOptions(@NonNull File file, @NonNull Metadata metadata) {
            mFile = file;
            mMetadata = metadata;
        }

        public static final class Builder {
            private final File mFile;
            private Metadata mMetadata = new Metadata();

            public Builder(@NonNull File file) {
                mFile = file;
            }

            @NonNull
            public Builder setMetadata(@NonNull Metadata metadata) {
                mMetadata = metadata;
                return this;
            }

            @NonNull
            public OutputFileOptions build() {
                return new OutputFileOptions(mFile, mMetadata);
            }
        }
    }

    public static final class Builder {
        private int mFlashMode = FLASH_MODE_OFF;
        private Rational mAspectRatio = new Rational(4, 3);

        @NonNull
        public Builder setTargetName(@NonNull String targetName) {
            // The name is ignored here; CameraX uses it for the use case.
            return this;
        }

        @NonNull
        public Builder setCaptureMode(int captureMode) {
            // Ignored here, whereas CameraX uses the mode to trade latency against quality.
            return this;
        }

        @NonNull
        public Builder setFlashMode(int flashMode) {
            mFlashMode = flashMode;
            return this;
        }

        /** @param aspectRatio width : height of the frame */
        @NonNull
        public Builder setTargetAspectRatioCustom(@NonNull Rational aspectRatio) {
            mAspectRatio = aspectRatio;
            return this;
        }

        @NonNull
        public Builder setTargetRotation(int rotation) {
            // Ignored here; in CameraX the rotation sets the orientation recorded for the saved
            // picture.
            return this;
        }

        @NonNull
        public ImageCapture build() {
            return new ImageCapture(mFlashMode, mAspectRatio);
        }
    }
}
