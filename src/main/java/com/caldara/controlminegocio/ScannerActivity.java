/*
 * Opens the back camera with CameraX, feeds its frames to an ML Kit barcode scanner, and returns
 * the first acceptable code to the caller as a result Intent. Startup runs from onCreate through
 * the permission check to startCamera, bindCamera and createMlKitScanner, after which analyzeFrame
 * runs on a single background thread for each frame. Each frame's detections are ranked by
 * chooseBestBarcode, with EAN-13, EAN-8 and UPC-A checked by a GTIN checksum; the winner goes to
 * acceptBarcode, which sets RESULT_OK and finishes. Two atomic flags coordinate the threads:
 * processing keeps one ML Kit call in flight, and done stops all work once a code is accepted or
 * the activity is destroyed. Setup failures go through fatal, which returns RESULT_CANCELED with
 * error extras.
 */
package com.caldara.controlminegocio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Size;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scanner nativo propio con CameraX + ML Kit.
 * De cada frame elegimos el mejor candidato (cercanía al centro y tamaño)
 * y validamos EAN/UPC con checksum para descartar lecturas parciales.
 */
public final class ScannerActivity extends ComponentActivity {
    /**
     * Result extra keys: code and format name on success, error type and message on cancellation.
     */
    public static final String EXTRA_CODE = "cmn_code";
    public static final String EXTRA_FORMAT = "cmn_format";
    public static final String EXTRA_ERROR_TYPE = "cmn_error_type";
    public static final String EXTRA_ERROR_MESSAGE = "cmn_error_message";

    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 4101;

    private PreviewView previewView;
    private TextView status;
    private Button torchButton;
    private Camera camera;
    private ProcessCameraProvider cameraProvider;
    private BarcodeScanner barcodeScanner;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * One thread runs analyzeFrame, so frames are handed over strictly one at a time; it is shut
     * down in onDestroy.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a frame is with ML Kit; frames arriving meanwhile are closed unanalyzed. Cleared
     * only on an early exit or in the task's complete listener.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Once true, frames are dropped, zoom suggestions are refused and a late camera-provider
     * callback does nothing. Set by the first acceptBarcode call and by onDestroy.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private boolean torchOn = false;
    /**
     * Counts failed ML Kit runs only to throttle logging.
     */
    private int analyzeFailures = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        buildUi();
        // The camera starts here only if permission is already held; otherwise
        // onRequestPermissionsResult either starts it or calls fatal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            startCamera();
        }
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new PreviewView(this);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        root.addView(previewView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScanOverlayView overlay = new ScanOverlayView(this);
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = roundButton("×", 46);
        close.setTextSize(24);
        close.setContentDescription("Cerrar escáner");
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.START | Gravity.TOP);
        closeLp.setMargins(dp(16), dp(18), 0, 0);
        root.addView(close, closeLp);

        torchButton = roundButton("⚡", 46);
        torchButton.setTextSize(18);
        torchButton.setContentDescription("Linterna");
        // Stays hidden unless bindCamera finds a flash unit on the bound camera.
        torchButton.setVisibility(View.GONE);
        torchButton.setOnClickListener(v -> toggleTorch());
        FrameLayout.LayoutParams torchLp = new FrameLayout.LayoutParams(dp(52), dp(46), Gravity.END | Gravity.TOP);
        torchLp.setMargins(0, dp(18), dp(16), 0);
        root.addView(torchButton, torchLp);

        TextView title = new TextView(this);
        title.setText("Escanear código");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(8, 0, 2, Color.BLACK);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleLp.setMargins(0, dp(17), 0, 0);
        root.addView(title, titleLp);

        status = new TextView(this);
        status.setText("Preparando ML Kit…");
        status.setTextColor(Color.WHITE);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(16), dp(11), dp(16), dp(11));
        status.setBackground(roundedBackground(0xC4121721, dp(14)));
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        statusLp.setMargins(dp(24), 0, dp(24), dp(36));
        root.addView(status, statusLp);

        TextView hint = new TextView(this);
        hint.setText("Acercá el código al rectángulo · pellizcá para zoom");
        hint.setTextColor(0xD8FFFFFF);
        hint.setTextSize(11);
        hint.setGravity(Gravity.CENTER);
        hint.setShadowLayer(6, 0, 1, Color.BLACK);
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        hintLp.setMargins(dp(16), 0, dp(16), dp(92));
        root.addView(hint, hintLp);

        setContentView(root);
        SafeArea.apply(this, root);

        // Pinch zoom multiplies the current ratio by the gesture's scale factor and clamps it to
        // the camera's range, e.g. ratio 2.0 with factor 1.1 gives 2.2, while 7.5 with factor 1.2
        // gives 9.0, clamped to 8.0 if that is the maximum.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Read once into a local so the null check and the calls below see the same
                // camera.
                Camera activeCamera = camera;
                if (activeCamera == null) return false;
                try {
                    ZoomState zoom = activeCamera.getCameraInfo().getZoomState().getValue();
                    // The zoom LiveData can still be empty before the camera reports its first
                    // state.
                    if (zoom == null) return false;
                    float next = zoom.getZoomRatio() * detector.getScaleFactor();
                    float clamped = Math.max(zoom.getMinZoomRatio(), Math.min(zoom.getMaxZoomRatio(), next));
                    activeCamera.getCameraControl().setZoomRatio(clamped);
                    return true;
                } catch (Throwable t) {
                    NativeLog.error(ScannerActivity.this, "scanner_manual_zoom_failed", t.getMessage(), t);
                    return false;
                }
            }
        });
        // Returning true consumes every touch on the preview so the detector receives the whole
        // gesture sequence.
        previewView.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });
    }

    private void startCamera() {
        status.setText("Iniciando cámara…");
        try {
            // The provider arrives asynchronously; its listener runs on the main executor, so
            // bindCamera and its UI changes happen on the main thread.
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
            future.addListener(() -> {
                // The activity may have finished or accepted a code while the provider was
                // loading, in which case nothing is bound.
                if (done.get() || isFinishing() || isDestroyed()) return;
                try {
                    cameraProvider = future.get();
                    bindCamera();
                } catch (Throwable t) {
                    fatal("camera_provider_failed", "No se pudo iniciar CameraX.", t);
                }
            }, ContextCompat.getMainExecutor(this));
        } catch (Throwable t) {
            fatal("camera_start_failed", "No se pudo preparar la cámara.", t);
        }
    }

    private void bindCamera() {
        try {
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Keep-only-latest means frames produced while the analyzer is busy are replaced, so
            // each analysis works on the newest frame.
            ImageAnalysis analysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            // Clearing earlier bindings first keeps a repeated bind from stacking use cases on the
            // provider.
            cameraProvider.unbindAll();
            camera = cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
            );
            torchButton.setVisibility(camera.getCameraInfo().hasFlashUnit() ? View.VISIBLE : View.GONE);
            // Built after binding because it reads the bound camera's zoom range; the analyzer is
            // attached only afterwards, so frames never reach a missing scanner.
            createMlKitScanner();

            analysis.setAnalyzer(analysisExecutor, this::analyzeFrame);
            status.setText("ML Kit listo · apuntá al código");
            NativeLog.info(this, "scanner_ready", "CameraX + ML Kit iniciado");
        } catch (Throwable t) {
            fatal("camera_bind_failed", "No se pudo abrir la cámara trasera.", t);
        }
    }

    private void createMlKitScanner() {
        // Fallback of 4.0 when the zoom state is empty or reading it throws; a reported maximum
        // below 1.0 is raised to 1.0.
        float maxZoom = 4.0f;
        try {
            ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
            if (zoom != null) maxZoom = Math.max(1.0f, zoom.getMaxZoomRatio());
        } catch (Throwable ignored) {}

        final float cappedMaxZoom = maxZoom;
        ZoomSuggestionOptions.ZoomCallback zoomCallback = new ZoomSuggestionOptions.ZoomCallback() {
            @Override
            public boolean setZoom(float zoomRatio) {
                Camera activeCamera = camera;
                if (activeCamera == null || done.get()) return false;
                try {
                    // ML Kit's suggested ratio is clamped to 1.0 through the camera maximum, e.g.
                    // a suggestion of 6.0 with a 4.0 maximum becomes 4.0, and 0.5 becomes 1.0.
                    float ratio = Math.max(1.0f, Math.min(cappedMaxZoom, zoomRatio));
                    activeCamera.getCameraControl().setZoomRatio(ratio);
                    return true;
                } catch (Throwable t) {
                    NativeLog.error(ScannerActivity.this, "scanner_auto_zoom_failed", t.getMessage(), t);
                    return false;
                }
            }
        };

        // Only these seven formats are reported; detections that come back without a raw value are
        // dropped in chooseBestBarcode.
        barcodeScanner = BarcodeScanning.getClient(
            new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_CODE_128,
                    Barcode.FORMAT_CODE_39,
                    Barcode.FORMAT_QR_CODE
                )
                .enableAllPotentialBarcodes()
                .setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(zoomCallback)
                    .setMaxSupportedZoomRatio(maxZoom)
                    .build())
                .build());
    }

    private void analyzeFrame(ImageProxy imageProxy) {
        // compareAndSet claims the single processing slot; every exit path closes the ImageProxy,
        // since CameraX delivers no further frames while one stays open.
        if (done.get() || !processing.compareAndSet(false, true)) {
            imageProxy.close();
            return;
        }
        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null || barcodeScanner == null) {
            processing.set(false);
            imageProxy.close();
            return;
        }

        InputImage image;
        // Captured before the asynchronous call so the success listener can score against the
        // frame size, upright as ML Kit's boxes are: a quarter turn swaps the two sides.
        final int rotation = imageProxy.getImageInfo().getRotationDegrees();
        final boolean quarterTurn = rotation % 180 != 0;
        final int frameWidth = quarterTurn ? imageProxy.getHeight() : imageProxy.getWidth();
        final int frameHeight = quarterTurn ? imageProxy.getWidth() : imageProxy.getHeight();
        Task<List<Barcode>> task;
        try {
            image = InputImage.fromMediaImage(mediaImage, rotation);
            task = barcodeScanner.process(image);
        } catch (RuntimeException e) {
            processing.set(false);
            imageProxy.close();
            if (!done.get()) NativeLog.error(this, "scanner_frame_setup_failed", e.getMessage(), e);
            return;
        }

        task
                .addOnSuccessListener(barcodes -> {
                    Barcode best = chooseBestBarcode(barcodes, frameWidth, frameHeight);
                    if (best != null) {
                        acceptBarcode(best);
                    }
                })
                .addOnFailureListener(e -> {
                    // Logs the 1st failure and then every 20th (20, 40, 60…), so a failing stream
                    // does not flood the log.
                    analyzeFailures++;
                    if (analyzeFailures == 1 || analyzeFailures % 20 == 0) {
                        NativeLog.error(this, "scanner_frame_failed", e.getMessage(), e);
                    }
                })
                .addOnCompleteListener(completed -> {
                    // Runs after success or failure, so the slot and frame are always released
                    // once ML Kit finishes with them.
                    processing.set(false);
                    imageProxy.close();
                });
    }

    /**
     * Scores each valid detection: base 100 (20 for QR), plus up to 30 for closeness to the frame
     * centre, falling to 0 at half the diagonal, plus up to 20 for area share. Example on 1280×720
     * (diagonal ≈1468.6): a centred 400×200 EAN box gets 100 + 30 + 80000/921600×100 ≈ 138.7, the
     * same QR ≈ 58.7. A detection with no box scores its base only. Strict greater-than keeps the
     * earlier one on ties. Returns null when nothing passes.
     */
    private Barcode chooseBestBarcode(List<Barcode> barcodes, int width, int height) {
        Barcode best = null;
        // The lowest finite double, so the first scored barcode always replaces it.
        double bestScore = -Double.MAX_VALUE;
        double centerX = width / 2.0;
        double centerY = height / 2.0;
        // Floor of 1.0 avoids dividing by zero on a 0×0 frame.
        double diag = Math.max(1.0, Math.hypot(width, height));
        for (Barcode barcode : barcodes) {
            if (barcode == null) continue;
            String raw = barcode.getRawValue();
            if (raw == null || raw.trim().isEmpty()) continue;
            raw = raw.trim();
            // A failed checksum skips the detection entirely rather than lowering its score.
            if (!validForFormat(raw, barcode.getFormat())) continue;
            // Los QR puntúan bajo para preferir códigos de barras de producto.
            double score = barcode.getFormat() == Barcode.FORMAT_QR_CODE ? 20.0 : 100.0;
            Rect box = barcode.getBoundingBox();
            if (box != null) {
                double dx = box.exactCenterX() - centerX;
                double dy = box.exactCenterY() - centerY;
                double distance = Math.hypot(dx, dy);
                // Premia la cercanía al centro del frame y el tamaño relativo del código.
                score += Math.max(0.0, 30.0 - (distance / diag) * 60.0);
                double area = (double) box.width() * box.height();
                double frameArea = Math.max(1.0, (double) width * height);
                score += Math.min(20.0, (area / frameArea) * 100.0);
            }
            if (score > bestScore) {
                bestScore = score;
                best = barcode;
            }
        }
        return best;
    }

    private boolean validForFormat(String value, int format) {
        // UPC-E, Code 128, Code 39 and QR have no check here and pass whenever their value is
        // non-empty.
        if (format == Barcode.FORMAT_EAN_13 || format == Barcode.FORMAT_EAN_8 || format == Barcode.FORMAT_UPC_A) {
            return isValidGtin(value);
        }
        return true;
    }

    /**
     * Mod-10 check digit: from the digit left of the check digit leftwards, weights alternate
     * 3,1,3,…; the check digit must equal (10 − sum mod 10) mod 10. Example "96385074":
     * 7·3+0·1+5·3+8·1+3·3+6·1+9·3 = 86, (10−6)%10 = 4, matching the last digit. The outer mod 10
     * turns a sum ending in 0 into 0 rather than 10.
     */
    private boolean isValidGtin(String value) {
        // \d without flags matches only ASCII 0–9, so each charAt minus '0' stays in 0–9; an empty
        // string also fails here.
        if (value == null || !value.matches("\\d+")) return false;
        int len = value.length();
        // Only lengths 8, 12, 13 and 14 are accepted; 12 covers UPC-A.
        if (len != 8 && len != 12 && len != 13 && len != 14) return false;
        int check = value.charAt(value.length() - 1) - '0';
        int sum = 0;
        int multiplier = 3;
        for (int i = value.length() - 2; i >= 0; i--) {
            int digit = value.charAt(i) - '0';
            sum += digit * multiplier;
            multiplier = multiplier == 3 ? 1 : 3;
        }
        int calc = (10 - (sum % 10)) % 10;
        return calc == check;
    }

    private void acceptBarcode(Barcode barcode) {
        // The first frame to get here wins; any later call returns without changing the result.
        if (!done.compareAndSet(false, true)) return;
        String raw = barcode.getRawValue() == null ? "" : barcode.getRawValue().trim();
        // Clearing done again lets later frames still be accepted.
        if (raw.isEmpty()) {
            done.set(false);
            return;
        }
        // Result setup moves to the UI thread because listeners and status updates may not arrive
        // on it.
        runOnUiThread(() -> {
            status.setText("Leído · " + raw);
            beepAndVibrate();
            Intent result = new Intent();
            result.putExtra(EXTRA_CODE, raw);
            result.putExtra(EXTRA_FORMAT, formatName(barcode.getFormat()));
            setResult(Activity.RESULT_OK, result);
            NativeLog.info(this, "scanner_success", formatName(barcode.getFormat()) + " leído");
            // A short delay before finishing lets the status text and beep start.
            previewView.postDelayed(this::finish, 65);
        });
    }

    private void toggleTorch() {
        // No-op before binding or on cameras without a flash unit.
        if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
        torchOn = !torchOn;
        try {
            camera.getCameraControl().enableTorch(torchOn);
            torchButton.setText(torchOn ? "⚡ ON" : "⚡");
        } catch (Throwable t) {
            // On failure the tracked state returns to off.
            torchOn = false;
            NativeLog.error(this, "scanner_torch_failed", t.getMessage(), t);
        }
    }

    private void beepAndVibrate() {
        try {
            // Volume 72 of ToneGenerator's 0–100 range; the generator is released 160 ms later,
            // after the 90 ms tone.
            ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 72);
            beep.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
            previewView.postDelayed(beep::release, 160);
        } catch (Throwable ignored) {}
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect needs API 26; older releases use the duration-only vibrate call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(55, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(55);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Accepts a null Throwable (permission denial). The message extra appends the exception
     * message after " · " only when one exists; finishing is delayed 450 ms so the status text can
     * be seen.
     */
    private void fatal(String type, String message, Throwable t) {
        NativeLog.error(this, type, message + " " + (t == null ? "" : t.getMessage()), t);
        status.setText(message);
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR_TYPE, type);
        data.putExtra(EXTRA_ERROR_MESSAGE, message + (t != null && t.getMessage() != null ? " · " + t.getMessage() : ""));
        setResult(Activity.RESULT_CANCELED, data);
        previewView.postDelayed(this::finish, 450);
    }

    /**
     * Names written to EXTRA_FORMAT and the success log; any other format value yields "Unknown".
     */
    private String formatName(int format) {
        switch (format) {
            case Barcode.FORMAT_EAN_13: return "EAN13";
            case Barcode.FORMAT_EAN_8: return "EAN8";
            case Barcode.FORMAT_UPC_A: return "UPCA";
            case Barcode.FORMAT_UPC_E: return "UPCE";
            case Barcode.FORMAT_CODE_128: return "Code128";
            case Barcode.FORMAT_CODE_39: return "Code39";
            case Barcode.FORMAT_QR_CODE: return "QRCode";
            default: return "Unknown";
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) return;
        // An empty grantResults array is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            fatal("camera_permission_denied", "Necesito permiso de cámara para escanear códigos.", null);
        }
    }

    @Override protected void onDestroy() {
        // Set first so in-flight callbacks and the provider listener stop before the camera and
        // scanner are released.
        done.set(true);
        try { if (cameraProvider != null) cameraProvider.unbindAll(); } catch (Throwable ignored) {}
        try { if (barcodeScanner != null) barcodeScanner.close(); } catch (Throwable ignored) {}
        analysisExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The corner radius is half of sizeDp, so a square 46 dp button is a circle and the 52 dp wide
     * torch button a pill.
     */
    private Button roundButton(String text, int sizeDp) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0);
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setBackground(roundedBackground(0xA0181D27, dp(sizeDp / 2)));
        return b;
    }

    private GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(radius);
        bg.setStroke(dp(1), 0x44FFFFFF);
        return bg;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 46 dp at density 2.75 is 126.5, rounded to 127.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
