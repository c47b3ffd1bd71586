/*
 * Stand-in for CameraX, which no registry here serves: the preview's view. It renders nothing; it
 * is a plain frame that takes the touches laid on it.
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER }

    public enum ImplementationMode { COMPATIBLE }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() { };

    public PreviewView(Context context) {
        super(context);
    }

    /** Nothing is drawn, so the scale type and the implementation mode change nothing. */
    public void setScaleType(ScaleType scaleType) {
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
