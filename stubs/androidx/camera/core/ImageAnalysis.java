// Stand-in for the CameraX library and the camera device.
// androidx.camera.core.ImageAnalysis. The camera hands one frame to the analyzer each time the use
// case is bound. With a single frame, the resolution and backpressure strategy change nothing and
// are not kept.
package androidx.camera.core;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(@NonNull ImageProxy image);
    }

    private Executor mExecutor;
    private Analyzer mAnalyzer;

    private ImageAnalysis() {}

    /**
     * Set after binding, an analyzer gets no frame here; CameraX feeds it once set.
     */
    public void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    @Override
    public void setCamera(@Nullable Camera camera) {
        super.setCamera(camera);
        Analyzer analyzer = mAnalyzer;
        if (camera != null && analyzer != null) {
            mExecutor.execute(() -> analyzer.analyze(new ImageProxy() {}));
        }
    }

    public static final class Builder {
        @NonNull
        public Builder setTargetResolution(@NonNull Size resolution) {
            return this;
        }

        @NonNull
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        @NonNull
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
