// Stand-in for CameraX's Preview use case (androidx.camera.core, served only as an AAR): it keeps
// the surface provider it is given; the stand-in camera draws no preview.
package androidx.camera.core;

public final class Preview {

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {}

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
