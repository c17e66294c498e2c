// Stand-in for CameraX's ImageAnalysis use case (androidx.camera.core, served only as an AAR): it
// holds the analyzer and its executor, to which the bound stand-in Camera hands its frames.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    Executor executor;
    Analyzer analyzer;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
        executor = null;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
