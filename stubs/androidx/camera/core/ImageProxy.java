/*
 * Stand-in for CameraX, which no registry here serves: a plain camera device for the members that
 * ScannerActivity calls. See StandInCamera and the README.
 */
package androidx.camera.core;

import android.media.Image;

/** One camera frame; the analyzer closes it when done. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    @Override
    void close();
}
