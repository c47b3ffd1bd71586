/*
 * Stand-in for CameraX, which no registry here serves: a plain camera device for the members that
 * ScannerActivity calls. See StandInCamera and the README.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() { }
}
