/*
 * Runs ScannerActivity under Robolectric, with the camera permission granted or withheld, across
 * three cases: a denied permission ends with RESULT_CANCELED and error extras, a bound camera
 * offers torch, pinch zoom, an overlay and a close control, and one processed frame ends with
 * RESULT_OK carrying a code and its format. start builds the activity from the intent extra
 * MainActivity uses, part reaches children of the screen's root by index, and camera fetches the
 * StandInCamera bound through ProcessCameraProvider. ML Kit's scanner client is replaced with a
 * Mockito mock only inside the frame test, where Frame supplies a YUV image.
 */
package com.caldara.controlminegocio;

import static com.caldara.controlminegocio.Harness.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.StandInCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The scanner screen (job 9), started as MainActivity starts it; the stand-in camera plays the device. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    /**
     * Set after the first start call, so later calls skip the provider setup.
     */
    private static boolean mlKitStarted;

    private static ScannerActivity start(boolean camera) {
        // start(false) leaves the permission ungranted, and the denied test then finds a CAMERA
        // request already made by the time setup returns.
        if (camera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Android runs the ML Kit provider once per process.
        if (!mlKitStarted) Robolectric.setupContentProvider(MlKitInitProvider.class);
        mlKitStarted = true;
        Intent intent = new Intent(context(), ScannerActivity.class).putExtra("cmn_context", "venta");
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        idle();
        return scanner;
    }

    private static View part(Activity activity, int i) {
        // Tests below treat index 0 as the preview, 1 as the overlay, 2 as the close control, 3 as
        // the torch and 5 as the status line; reordering the screen's children breaks them.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    private static StandInCamera camera() throws Exception {
        // Blocks on the provider's future and returns the camera the activity bound, so tests can
        // read torch and zoom state and push frames.
        return ProcessCameraProvider.getInstance(context()).get().getBoundCamera();
    }

    @Test
    public void deniedCameraEndsCanceledWithTheError() {
        ScannerActivity scanner = start(false);
        ShadowActivity shadow = shadowOf(scanner);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Denial is delivered by calling the callback directly with the request code and
        // permissions the activity itself asked for.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Advances 450 ms of main-looper time before the finish is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("camera_permission_denied", shadow.getResultIntent().getStringExtra("cmn_error_type"));
        assertTrue(shadow.getResultIntent().hasExtra("cmn_error_message"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void boundCameraIsReadyWithTorchPinchZoomOverlayAndClose() throws Exception {
        ScannerActivity scanner = start(true);
        assertEquals("ML Kit listo · apuntá al código", ((TextView) part(scanner, 5)).getText().toString());

        TextView torch = (TextView) part(scanner, 3);
        assertEquals(View.VISIBLE, torch.getVisibility());
        // The first click turns the torch on and labels it "⚡ ON"; the second click turns it off
        // again.
        torch.performClick();
        assertTrue(camera().isTorchOn());
        assertEquals("⚡ ON", torch.getText().toString());
        torch.performClick();
        assertFalse(camera().isTorchOn());

        // Two fingers spread from 200 px apart to 600 px.
        View preview = part(scanner, 0);
        // The first finger goes down alone at x 300; the loop adds the second at span 200 (fingers
        // at 300 and 500), then moves them to 100 and 700, a 600 px span that must push the zoom
        // ratio past 1.2.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 200));
        for (int span = 200; span <= 600; span += 100) {
            // 0x100 sets pointer index 1 in the action's pointer-index bits, so POINTER_DOWN
            // reports the second finger.
            preview.dispatchTouchEvent(touch(span == 200 ? MotionEvent.ACTION_POINTER_DOWN | 0x100 : MotionEvent.ACTION_MOVE, 2, span));
        }
        assertTrue(camera().getZoomState().getValue().getZoomRatio() > 1.2f);

        View overlay = part(scanner, 1);
        // The overlay is drawn off screen into a bitmap of its own size, which the NATIVE graphics
        // mode above rasterises into real pixels; the centre must be fully transparent (0) and the
        // corner exactly 0x99000000.
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        assertEquals(0, drawn.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2));
        assertEquals(0x99000000, drawn.getPixel(1, 1));

        // Part 2 is the close control; clicking it must finish the scanner.
        part(scanner, 2).performClick();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void frameReturnsTheBestCandidateThatPassesItsCheck() throws Exception {
        // Five candidates that differ in value, format and box; the assertions pin the result to
        // the fourth, reported with format EAN13, so any change in how candidates are chosen or
        // checked shows up here.
        List<Barcode> found = Arrays.asList(
                barcode("7791234567890", Barcode.FORMAT_EAN_13, new Rect(340, 160, 940, 560)),
                barcode("https://negocio.example/p/1", Barcode.FORMAT_QR_CODE, new Rect(340, 160, 940, 560)),
                barcode("96385074", Barcode.FORMAT_EAN_8, new Rect(0, 0, 200, 100)),
                barcode("7791234567898", Barcode.FORMAT_EAN_13, new Rect(210, 540, 510, 740)),
                barcode("036000291452", Barcode.FORMAT_UPC_A, new Rect(490, 310, 790, 410)));
        BarcodeScanner mlKit = mock(BarcodeScanner.class);
        when(mlKit.process(any(InputImage.class))).thenReturn(Tasks.forResult(found));
        // ML Kit's decoder is native and cannot load on the JVM: its client is replaced here alone.
        try (MockedStatic<BarcodeScanning> scanning = mockStatic(BarcodeScanning.class)) {
            // The static mock holds only inside this try block and is released when it closes, so
            // the activity has to be started in here to get the mocked client.
            scanning.when(() -> BarcodeScanning.getClient(any(BarcodeScannerOptions.class))).thenReturn(mlKit);
            ScannerActivity scanner = start(true);
            // deliverFrame hands one Frame to the activity and must return true; the mocked
            // process call then answers with the five candidates.
            assertTrue(camera().deliverFrame(new Frame()));
            // Waits through idleUntil for RESULT_OK, then advances the main looper 65 ms before
            // checking the finish.
            idleUntil(() -> shadowOf(scanner).getResultCode() == Activity.RESULT_OK);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65));
            assertTrue(scanner.isFinishing());
            assertEquals("7791234567898", shadowOf(scanner).getResultIntent().getStringExtra("cmn_code"));
            assertEquals("EAN13", shadowOf(scanner).getResultIntent().getStringExtra("cmn_format"));
        }
    }

    private static Barcode barcode(String value, int format, Rect box) {
        // Each mock answers only raw value, format and bounding box.
        Barcode barcode = mock(Barcode.class);
        when(barcode.getRawValue()).thenReturn(value);
        when(barcode.getFormat()).thenReturn(format);
        when(barcode.getBoundingBox()).thenReturn(box);
        return barcode;
    }

    private static MotionEvent touch(int action, int fingers, float span) {
        // Places the pointers symmetrically about x 400 at y 400, so two fingers are exactly span
        // apart: span 300 gives 250 and 550. span also serves as the event time, so wider steps of
        // one gesture carry later times.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 400 + (i == 0 ? -span : span) / 2;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(0, (long) span, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A 1280x720 YUV frame from the camera, a quarter turn from upright, as a phone held upright gives it. */
    private static final class Frame implements ImageProxy {
        private final Image image = mock(Image.class);

        Frame() {
            // The Y plane is 1280 × 720 = 921,600 bytes with row stride 1280; each chroma plane is
            // 640 × 360 = 230,400 bytes with row stride 640; pixel stride is 1 throughout, and the
            // direct buffers start zero-filled.
            Image.Plane[] planes = new Image.Plane[3];
            for (int i = 0; i < planes.length; i++) {
                planes[i] = mock(Image.Plane.class);
                when(planes[i].getBuffer()).thenReturn(ByteBuffer.allocateDirect(i == 0 ? 921_600 : 230_400));
                when(planes[i].getRowStride()).thenReturn(i == 0 ? 1280 : 640);
                when(planes[i].getPixelStride()).thenReturn(1);
            }
            when(image.getPlanes()).thenReturn(planes);
            when(image.getFormat()).thenReturn(ImageFormat.YUV_420_888);
            when(image.getWidth()).thenReturn(1280);
            when(image.getHeight()).thenReturn(720);
        }

        @Override public Image getImage() { return image; }
        @Override public int getWidth() { return 1280; }
        @Override public int getHeight() { return 720; }
        /**
         * The 90 returned here is the quarter turn the class comment describes.
         */
        @Override public ImageInfo getImageInfo() { return () -> 90; }
        /**
         * Nothing to release, since the Image is a mock.
         */
        @Override public void close() { }
    }
}
