/*
 * Stand-in for CameraX, which no registry here serves: a plain camera device for the members that
 * ScannerActivity calls. See StandInCamera and the README.
 */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    LiveData<ZoomState> getZoomState();
}
