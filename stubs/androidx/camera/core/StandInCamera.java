/*
 * Stand-in for CameraX, which no registry here serves: the back camera as a plain device, with a
 * flash unit and a zoom range of 1x to 8x. Torch and zoom change its state, which reads back; zoom
 * is clamped to the range. It makes no frames of its own: its device side, deliverFrame, is how a
 * caller (a test) plays the camera and hands a frame to the bound analyzer.
 */
package androidx.camera.core;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class StandInCamera implements Camera, CameraInfo, CameraControl {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 8f;

    private final List<ImageAnalysis> analyses = new ArrayList<>();
    private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(zoomState(MIN_ZOOM));
    private volatile boolean torch;

    public StandInCamera(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) analyses.add((ImageAnalysis) useCase);
        }
    }

    /** Device side: hands the frame to each bound analyzer; false when none takes it. */
    public boolean deliverFrame(ImageProxy frame) {
        boolean delivered = false;
        for (ImageAnalysis analysis : analyses) delivered |= analysis.deliver(frame);
        return delivered;
    }

    /** Device side: whether the torch is lit. */
    public boolean isTorchOn() {
        return torch;
    }

    @Override public CameraInfo getCameraInfo() { return this; }

    @Override public CameraControl getCameraControl() { return this; }

    @Override public boolean hasFlashUnit() { return true; }

    @Override public LiveData<ZoomState> getZoomState() { return zoom; }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ZoomState state = zoomState(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, ratio)));
        if (Looper.myLooper() == Looper.getMainLooper()) zoom.setValue(state);
        else zoom.postValue(state);
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        torch = on;
        return Futures.immediateFuture(null);
    }

    private static ZoomState zoomState(float ratio) {
        return new ZoomState() {
            @Override public float getZoomRatio() { return ratio; }

            @Override public float getMinZoomRatio() { return MIN_ZOOM; }

            @Override public float getMaxZoomRatio() { return MAX_ZOOM; }
        };
    }
}
