// Stand-in for CameraX's Preview use case (androidx.camera.core, served only as an AAR): the
// stand-in camera draws no preview, so the surface provider it is given goes unused.
package androidx.camera.core;

public final class Preview {

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {}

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
