/*
 * Stand-in for CameraX, which no registry here serves: a plain camera device for the members that
 * ScannerActivity calls. See StandInCamera and the README.
 */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);

    ListenableFuture<Void> enableTorch(boolean torch);
}
