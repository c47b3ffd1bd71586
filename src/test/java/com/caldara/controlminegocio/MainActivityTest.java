/*
 * Robolectric tests that drive MainActivity only through Harness: page load callbacks, bridge
 * calls, activity results, dialogs and toasts. The first group walks the activity's main jobs one
 * test each; the second checks the rules and error paths behind them. Most tests begin with
 * trusted(), because the bridge answers only once the shown app page has finished loading; before
 * that, or on a foreign page, every bridge call gives its empty answer. ShadowFileChooserParams is
 * registered for the whole class because the file-chooser tests need parseResult.
 */
package com.caldara.controlminegocio;

import static com.caldara.controlminegocio.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's jobs 3 to 8 and 10 to 17 (../shared/PROJECT.md): one test each, then the rules,
 * branches and error paths that they rest on, grouped by job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.ShadowFileChooserParams.class)
public class MainActivityTest {
    @Test
    public void changeServerFromThePage() {
        Harness app = trusted();
        app.bridge("openServerSettings");
        // The dialog opened from a working page offers Cancelar, so it can be dismissed without
        // changing the server.
        assertEquals("Cancelar", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        connect("https://otro.example/tienda");
        // The typed address had no trailing slash; the loaded one has it, as normalizeServerUrl
        // adds.
        assertEquals("https://otro.example/tienda/", app.web().getLastLoadedUrl());
    }

    @Test
    public void pageFinishedTrustsOnlyTheShownAppPageAndTellsItTheAppIsNative() {
        Harness app = start();
        WebView view = app.webView();
        app.client().onPageStarted(view, SERVER, null);
        // Between start and finish the page is not yet trusted, so the server address is withheld.
        assertEquals("", app.bridge("getServerUrl"));
        // A redirect: the finished URL is not the one that the WebView shows.
        app.client().onPageFinished(view, SERVER + "login");
        // The finished page still gets the layout script, though it is not the shown one and stays
        // untrusted.
        assertTrue(app.lastScript().contains("scroll-margin-top: var(--topbar-h, 0px)"));
        assertEquals("", app.bridge("getServerUrl"));

        // open pushes SERVER into history, so the finished URL now matches the shown one and the
        // page is trusted.
        app.open(SERVER);
        assertTrue(app.lastScript().contains("CMNNative.nativeReady()"));
        assertTrue(app.lastScript().contains("cmn:native-ready"));
        assertEquals(SERVER, app.bridge("getServerUrl"));
        // Child 1, the spinner, is hidden once the trusted page has finished.
        assertEquals(View.GONE, app.part(1).getVisibility());
    }

    @Test
    public void appPagesStayInsideAndForeignLinksOpenOutside() {
        Harness app = trusted();
        // false leaves an app page with a query to the WebView; true takes the foreign link away
        // from it and opens it with ACTION_VIEW.
        assertFalse(app.client().shouldOverrideUrlLoading(app.webView(),
                request(SERVER + "products?page=2", true)));
        assertTrue(app.client().shouldOverrideUrlLoading(app.webView(),
                request("https://ayuda.example/guia", true)));
        Intent opened = app.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ayuda.example/guia", opened.getDataString());
    }

    @Test
    public void quickSaleOpensTheSalesPageOnceAndPinsTheShortcut() {
        Intent quick = new Intent(context(), MainActivity.class).setAction(QUICK_SALE);
        Harness app = start(SERVER, quick);
        // The quick-sale action at launch loads the sales page instead of the server's start page.
        assertEquals(SALES, app.web().getLastLoadedUrl());
        app.open(SALES);
        int entries = app.webView().copyBackForwardList().getSize();
        // A second quick-sale intent while the sales page is shown adds no history entry.
        app.controller.newIntent(quick);
        assertEquals(entries, app.webView().copyBackForwardList().getSize());

        // true means the pin request was made; the pinned shortcut carries the id, the Vender
        // label and the quick-sale action.
        assertEquals(true, app.bridge("requestSalesShortcut"));
        ShortcutInfo pinned = app.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("quick-sale", pinned.getId());
        assertEquals("Vender", pinned.getShortLabel().toString());
        assertEquals(QUICK_SALE, pinned.getIntent().getAction());
    }

    @Test
    public void attentionSettingsKeepTheScreenOnInSalesAndResumeIsAnnounced() {
        Harness app = trusted();
        String settings = "{\"scope\":\"ana:kiosco\",\"startInSales\":true,\"keepScreenOn\":true}";
        app.bridge("setAttentionSettings", settings);
        // The settings come back as exactly the JSON that was stored.
        assertEquals(settings, app.bridge("getAttentionSettings"));
        app.open(SALES);
        // Allowed because the scope is valid, the settings ask for it, and the sales page is
        // shown.
        app.bridge("setKeepScreenOn", true);
        assertTrue(app.keepsScreenOn());

        // Pausing and resuming sends the page an attention-resume event.
        app.controller.pause().resume();
        assertTrue(app.lastScript().contains("cmn:attention-resume"));
    }

    @Test
    public void scanFromThePageReachesItAsOnBarcodeScanned() {
        Harness app = trusted();
        app.bridge("scanBarcode", "venta");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The page's context string goes to the scanner under "cmn_context".
        assertEquals("venta", started.intent.getStringExtra("cmn_context"));
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("cmn_code", " 7791234567898 ").putExtra("cmn_format", "EAN13"));
        // The code arrives trimmed of the surrounding spaces, with its format, through
        // onBarcodeScanned.
        assertTrue(app.lastScript().contains("onBarcodeScanned({\"code\":\"7791234567898\",\"format\":\"EAN13\""));
    }

    @Test
    public void fileInputsGetThePickedFiles() {
        Harness app = trusted();
        Picked picked = new Picked();
        // true tells the WebView the activity has taken the callback and will answer it.
        assertTrue(app.chrome().onShowFileChooser(app.webView(), picked, new Params()));
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://docs/factura.pdf");
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.value);
    }

    @Test
    public void catalogPdfIsSharedThroughTheFileProvider() {
        Harness app = trusted();
        app.bridge("shareCatalogPdf", PDF, "Mi lista.pdf");
        // The PDF is written off the main thread, so the test waits for the started activity
        // rather than idling once.
        idleUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        // The started intent is a chooser that holds the send intent under EXTRA_INTENT.
        Intent send = app.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caldara.controlminegocio.share", uri.getAuthority());
        File[] files = new File(app.activity.getCacheDir(), "catalog-share").listFiles();
        // "Mi lista.pdf" yields a file named from "Mi-lista-" plus a suffix, in the cache's
        // catalog-share folder, and the shared URI ends in that name.
        assertTrue(files[0].getName().startsWith("Mi-lista-"));
        assertTrue(uri.getPath().endsWith(files[0].getName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void productImageIsSharedAsPngAndOthersAreRefused() {
        Harness app = trusted();
        // Both are refused: the first is labelled jpeg, the second is PNG_2049X1 with a png label.
        app.bridge("shareProductImage", "data:image/jpeg;base64," + PNG_2X2);
        app.bridge("shareProductImage", "data:image/png;base64," + PNG_2049X1);
        assertNull(app.nextStarted());
        assertEquals("No se pudo compartir la imagen. Intentá nuevamente.", ShadowToast.getTextOfLatestToast());
        // Two refusals give two log entries, so splitting on the event name gives three pieces.
        assertEquals(3, NativeLog.readTail(app.activity, 4000).split("product_image_share_failed").length);

        app.bridge("shareProductImage", "data:image/png;base64," + PNG_2X2);
        Intent send = app.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.caldara.controlminegocio.share", uri.getAuthority());
        // Exactly one file in product-share: the refused images left none behind.
        assertEquals(1, new File(app.activity.getCacheDir(), "product-share").listFiles().length);
    }

    @Test
    public void nativeLogHoldsConsoleErrorsForDiagnostics() {
        Harness app = trusted();
        app.chrome().onConsoleMessage(new ConsoleMessage("ventas is undefined", "app.js", 12,
                ConsoleMessage.MessageLevel.ERROR));
        String tail = (String) app.bridge("getDiagnostics");
        assertTrue(tail.contains("INFO android_app_start"));
        assertTrue(tail.contains("webview_console_error"));
        // The console entry is logged as message, '@', line, ':', source, after the start entry.
        assertTrue(tail.contains("ventas is undefined @12:app.js"));
    }

    @Test
    public void bridgeBasics() {
        Harness app = trusted();
        assertEquals("1.0.0", app.bridge("getVersion"));
        assertEquals(true, app.bridge("isNative"));
        assertEquals(SERVER, app.bridge("getServerUrl"));
        app.bridge("reload");
        // reload on a trusted page makes exactly one WebView reload.
        assertEquals(1, app.web().getReloadInvocations());
    }

    @Test
    public void mainFrameErrorShowsRecoveryAndReopenRebuilds() {
        Harness app = trusted();
        WebView first = app.webView();
        // A main-frame load error brings up both the error dialog and the recovery panel.
        app.client().onReceivedError(first, request(SERVER, true), new LoadError());
        assertEquals("No pude abrir el servidor", shadowOf(dialog()).getTitle().toString());
        assertEquals(View.VISIBLE, app.recoveryPanel().getVisibility());

        // The panel's child 1 replaces the WebView with a new instance, loads the server again and
        // hides the panel.
        app.recoveryPanel().getChildAt(1).performClick();
        assertNotSame(first, app.webView());
        assertEquals(SERVER, app.web().getLastLoadedUrl());
        assertEquals(View.GONE, app.recoveryPanel().getVisibility());
    }

    @Test
    public void pageCameraIsGrantedOnlyToTheTrustedSameOriginPageWhileTheAppHoldsCamera() {
        Harness app = trusted();
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        // The origin is given without the /app/ path; only scheme, host and port are compared.
        Permission beforeGrant = new Permission("https://negocio.example/", video);
        app.chrome().onPermissionRequest(beforeGrant);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Permission otherOrigin = new Permission(OTHER, video);
        app.chrome().onPermissionRequest(otherOrigin);
        // Refused before the app held CAMERA, and from another origin even after it did.
        assertTrue(beforeGrant.denied && otherOrigin.denied);
        Permission request = new Permission("https://negocio.example/", video,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        app.chrome().onPermissionRequest(request);
        // Of video and audio, only video is granted.
        assertArrayEquals(new String[]{video}, request.granted);
    }

    @Test
    public void backStepsThroughHistoryBeforeLeaving() {
        Harness app = trusted();
        app.open(SERVER + "products");
        app.activity.onBackPressed();
        // Back first returns to the previous history entry and keeps the activity open; at the
        // first entry it finishes it.
        assertEquals(SERVER, app.webView().getUrl());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    // The rules that the jobs rest on.

    private static final String SETTINGS = "{\"scope\":\"ana:kiosco\",\"startInSales\":false,\"keepScreenOn\":true}";

    @Test
    public void bridgeRefusesLoadingAndForeignPages() {
        Harness app = start();
        app.client().onPageStarted(app.webView(), SERVER, null);
        // A page that has started but not finished is refused.
        assertRefused(app);
        app.open(OTHER);
        // A finished, shown page of another server is refused as well.
        assertRefused(app);
    }

    /**
     * Every bridge method must give its empty answer and have no effect: no saved settings, no
     * started activity, no dialog and no reload.
     */
    private static void assertRefused(Harness app) {
        assertEquals("", app.bridge("getServerUrl"));
        assertEquals("", app.bridge("getDiagnostics"));
        assertEquals(false, app.bridge("requestSalesShortcut"));
        assertEquals("{\"scope\":\"\",\"startInSales\":false,\"keepScreenOn\":false}", app.bridge("getAttentionSettings"));
        app.bridge("setAttentionSettings", SETTINGS);
        assertFalse(attention(SERVER).contains("scope"));
        app.bridge("scanBarcode", "venta");
        app.bridge("openServerSettings");
        app.bridge("reload");
        assertNull(app.nextStarted());
        assertNull(dialog());
        assertEquals(0, app.web().getReloadInvocations());
    }

    @Test
    public void errorDialogAndRecoveryPanelOpenTheCancellableServerDialog() {
        Harness app = trusted();
        app.client().onReceivedError(app.webView(), request(SERVER, true), new LoadError());
        AlertDialog error = dialog();
        // The error dialog's neutral button opens the server dialog as a new dialog, which also
        // offers Cancelar.
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog fromError = dialog();
        assertNotSame(error, fromError);
        assertEquals("Cancelar", fromError.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        fromError.dismiss();

        // The panel's child 2 opens the server dialog too; OTHER is already normalized, so it
        // loads unchanged.
        app.recoveryPanel().getChildAt(2).performClick();
        connect(OTHER);
        assertEquals(OTHER, app.web().getLastLoadedUrl());
    }

    @Test
    public void navigationRules() {
        Harness app = trusted();
        WebView view = app.webView();
        WebViewClient client = app.client();
        // An app-origin download path is taken from the WebView and opened outside, as is a tel:
        // link.
        assertTrue(client.shouldOverrideUrlLoading(view, request(SERVER + "download/android", true)));
        assertEquals(SERVER + "download/android", app.nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:+5491100000000", true)));
        assertEquals("tel:+5491100000000", app.nextStarted().getDataString());
        // Subframes may load app pages only.
        assertFalse(client.shouldOverrideUrlLoading(view, request(SERVER + "frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://ads.example/", false)));
        assertNull(app.nextStarted());

        // A plain http subresource to a non-local host gets a 403 answer; a private-IP one gets
        // null, so the WebView loads it normally.
        assertEquals(403, client.shouldInterceptRequest(view, request("http://cdn.example/a.js", false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request("http://192.168.1.20/app/a.js", false)));

        // An apk download is opened outside; a csv is refused with a toast and nothing started.
        app.web().getDownloadListener().onDownloadStart(SERVER + "app.apk", "", "", "", 1);
        assertEquals(SERVER + "app.apk", app.nextStarted().getDataString());
        app.web().getDownloadListener().onDownloadStart(SERVER + "report.csv", "", "", "text/csv", 1);
        assertNull(app.nextStarted());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Para descargar"));

        // Other schemes only from the trusted page that the WebView still shows.
        app.open(OTHER);
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:+5491100000000", true)));
        assertNull(app.nextStarted());
    }

    @Test
    public void quickSaleWithoutServerWaitsForTheDialogAndTheLauncherOffersVender() throws Exception {
        // With no saved server the quick sale waits; after Conectar it loads the sales page of the
        // new server.
        Harness app = start(null, new Intent(context(), MainActivity.class).setAction(QUICK_SALE));
        connect(SERVER);
        assertEquals(SALES, app.web().getLastLoadedUrl());

        PackageManager packages = app.activity.getPackageManager();
        XmlResourceParser shortcut = packages.getActivityInfo(app.activity.getComponentName(),
                PackageManager.GET_META_DATA).loadXmlMetaData(packages, "android.app.shortcuts");
        // Reads the manifest's shortcuts XML: the first shortcut element's short label, then the
        // next start tag's action.
        while (shortcut.next() != XmlResourceParser.START_TAG || !"shortcut".equals(shortcut.getName())) { }
        String android = "http://schemas.android.com/apk/res/android";
        assertEquals("Vender", app.activity.getString(shortcut.getAttributeResourceValue(android, "shortcutShortLabel", 0)));
        while (shortcut.next() != XmlResourceParser.START_TAG) { }
        assertEquals(QUICK_SALE, shortcut.getAttributeValue(android, "action"));
    }

    @Test
    public void attentionSettingsRules() {
        Harness app = trusted();
        // Refused: a scope with no ':', then "false" as a string where a boolean is expected;
        // nothing is saved.
        app.bridge("setAttentionSettings", SETTINGS.replace("ana:kiosco", "ana"));
        app.bridge("setAttentionSettings", SETTINGS.replace("false", "\"false\""));
        assertFalse(attention(SERVER).contains("scope"));

        // Keep-screen-on only on the sales page, and only with a valid scope that asks for it.
        app.bridge("setKeepScreenOn", true);
        app.open(SALES);
        app.bridge("setKeepScreenOn", true);
        assertFalse(app.keepsScreenOn());
        app.bridge("setAttentionSettings", SETTINGS);
        app.open(SERVER);
        app.bridge("setKeepScreenOn", true);
        assertFalse(app.keepsScreenOn());
        app.open(SALES);
        app.bridge("setKeepScreenOn", true);
        assertTrue(app.keepsScreenOn());
        // A new scope turns it off.
        app.bridge("setAttentionSettings", SETTINGS.replace("ana:", "luis:"));
        // Saving settings with a different user in the scope clears the flag.
        assertFalse(app.keepsScreenOn());
        // Another server does not see these settings.
        prefs().edit().putString("server_url", OTHER).commit();
        app.open(OTHER);
        assertFalse(app.bridge("getAttentionSettings").toString().contains("luis"));
    }

    @Test
    public void scanResultsCancelErrorsAndChangedPages() {
        Harness app = trusted();
        ShadowActivity activity = shadowOf(app.activity);
        // A context of 4097 characters is refused and no scanner is started.
        app.bridge("scanBarcode", "x".repeat(4097));
        assertNull(activity.getNextStartedActivityForResult());

        app.bridge("scanBarcode", "venta");
        Intent scanner = activity.getNextStartedActivityForResult().intent;
        // While one scan is pending a second request starts nothing.
        app.bridge("scanBarcode", "otra");
        assertNull(activity.getNextStartedActivityForResult());
        // A cancel with no data becomes onBarcodeScanCancelled; a cancel with error extras becomes
        // reportError with type and message.
        activity.receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertTrue(app.lastScript().contains("onBarcodeScanCancelled()"));

        app.bridge("scanBarcode", "venta");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("cmn_error_type", "camera_permission_denied").putExtra("cmn_error_message", "Sin cámara"));
        assertTrue(app.lastScript().contains("reportError(\"camera_permission_denied\",\"Sin cámara\""));

        app.bridge("scanBarcode", "venta");
        scanner = activity.getNextStartedActivityForResult().intent;
        // The shown page changes before the result, so no script is run (the same string object
        // stays last) and the discarded result is logged.
        app.open(SERVER + "products");
        String before = app.lastScript();
        activity.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("cmn_code", "123"));
        assertSame(before, app.lastScript());
        assertTrue(NativeLog.readTail(app.activity, 2000).contains("scanner_result_discarded"));
    }

    @Test
    public void fileChooserAnswersNullWhenThePageChanged() {
        Harness app = trusted();
        Picked picked = new Picked();
        app.chrome().onShowFileChooser(app.webView(), picked, new Params());
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        app.open(SERVER + "products");
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://docs/a.pdf")));
        // The page changed, so the callback gets null, exactly once.
        assertNull(picked.value);
        assertEquals(1, picked.answers);
    }

    @Test
    public void badPdfShowsTheLogCode() {
        Harness app = trusted();
        for (String bad : new String[]{PDF.replace("application/pdf", "text/html"),
                "data:application/pdf;base64,SGVsbG8gd29ybGQ="}) {
            // Cleared each round, so idleUntil waits for this round's toast rather than the last
            // one's.
            ShadowToast.reset();
            app.bridge("shareCatalogPdf", bad, "lista.pdf");
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // The toast ends with "Código: " and the log code, which the log entry carries in
            // brackets.
            String code = ShadowToast.getTextOfLatestToast().replaceAll(".*Código: ", "");
            assertTrue(NativeLog.readTail(app.activity, 4000).contains("catalog_pdf_share_failed [" + code + "]"));
        }
        assertNull(app.nextStarted());
    }

    @Test
    public void blankPageRebuildsTwiceThenShowsThePanel() {
        Harness app = trusted();
        for (int attempt = 1; attempt <= 3; attempt++) {
            WebView shown = app.webView();
            app.open(SERVER);
            // 500 ms after the page finishes the activity evaluates a check script; answering
            // "false" reports the page as blank.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            app.web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            // The first two blank reports rebuild the WebView as a new instance; the third keeps
            // it and shows the panel and the error dialog.
            if (attempt < 3) assertNotSame(shown, app.webView());
            else assertSame(shown, app.webView());
        }
        assertEquals(View.VISIBLE, app.recoveryPanel().getVisibility());
        assertEquals("No pude abrir el servidor", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void rendererCrashesTimeoutsSslAndServerErrors() {
        Harness app = trusted();
        for (int crash = 1; crash <= 3; crash++) {
            // Each crash is handled (true); after three the recovery panel is shown.
            assertTrue(app.client().onRenderProcessGone(app.webView(), new RendererGone()));
        }
        assertEquals(View.VISIBLE, app.recoveryPanel().getVisibility());

        app.client().onPageStarted(app.webView(), SERVER, null);
        // A page that starts and does not finish within 30 seconds leaves the panel visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, app.recoveryPanel().getVisibility());

        app.open(SERVER);
        boolean[] cancelled = {false};
        app.client().onReceivedSslError(app.webView(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        // An SSL error cancels the load and leaves the panel visible.
        assertTrue(cancelled[0] && app.recoveryPanel().getVisibility() == View.VISIBLE);

        app.client().onReceivedHttpError(app.webView(), request(SERVER + "x", true),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        // A main-frame HTTP 502 is reported to the page through reportError with its status.
        assertTrue(app.lastScript().contains("reportError(\"webview_http_error\",\"El servidor respondió HTTP 502\""));
    }
}
