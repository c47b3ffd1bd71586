/*
 * Stand-in for CameraX, which no registry here serves: the one camera provider of the process. It
 * binds the back camera, a StandInCamera, and getBoundCamera is its device side: how a caller (a
 * test) reaches the bound camera to hand it frames and read its state.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private volatile StandInCamera bound;

    private ProcessCameraProvider() { }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void unbindAll() {
        bound = null;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound = new StandInCamera(useCases);
        return bound;
    }

    /** Device side: the camera bound now, or null. */
    public StandInCamera getBoundCamera() {
        return bound;
    }
}
