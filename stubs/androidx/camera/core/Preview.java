/*
 * Stand-in for CameraX, which no registry here serves: a plain camera device for the members that
 * ScannerActivity calls. See StandInCamera and the README.
 */
package androidx.camera.core;

/** The preview use case. This stand-in renders nothing, so no surface is ever requested. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private Preview() { }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
