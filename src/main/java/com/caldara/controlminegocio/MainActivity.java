/*
 * Runs a web business app inside a single WebView and gives the page native services through a
 * JavaScript bridge: barcode scanning, file picking, sharing PDFs and images, a pinned quick-sale
 * shortcut and a keep-screen-on mode. The server address is kept in shared preferences. loadServer
 * normalizes it and picks either the root page or the sales page, and loadAppUrl starts the load.
 * WebView callbacks maintain trustedBridgeUrl and pageGeneration, and every bridge method and
 * asynchronous result checks them so it only acts for the same app page that asked. A load
 * timeout, a blank-page probe and renderer-crash handling rebuild the WebView, and after repeated
 * failures the code falls back to a recovery panel.
 */
package com.caldara.controlminegocio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Main preferences file, holding the server URL and the cache version marker; attention
     * settings live in separate per-server files opened by attentionPrefs.
     */
    private static final String PREFS = "cmn_android";
    private static final String PREF_SERVER_URL = "server_url";
    /**
     * Saved-state keys. The server URL is stored next to the WebView state so that onCreate
     * restores the page only when the server has not changed since the state was saved.
     */
    private static final String STATE_SERVER_URL = "cmn_saved_server";
    private static final String STATE_WEBVIEW = "cmn_webview_state";
    private static final String STATE_PENDING_QUICK_SALE = "cmn_pending_quick_sale";
    /**
     * Intent action carried by the pinned shortcut; onCreate and onNewIntent compare against it to
     * decide whether to open the sales page.
     */
    private static final String ACTION_QUICK_SALE = "com.caldara.controlminegocio.QUICK_SALE";
    private static final String SALES_SHORTCUT_ID = "quick-sale";
    /**
     * Request codes that onActivityResult uses to tell scanner results from file-chooser results.
     */
    private static final int SCAN_REQUEST = 6101;
    private static final int FILE_REQUEST = 6102;
    /**
     * Sent in the user agent, the native-ready event and error metadata, and stored as the cache
     * marker, so changing it clears the WebView cache once on the next start.
     */
    private static final String APP_VERSION = "1.0.0";

    /**
     * Main-thread handler for the load timeout and the blank-page probes. Several methods call
     * removeCallbacksAndMessages(null), which cancels every pending timer at once.
     */
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because bridge methods read these on the WebView's JavaScript thread, while
     * lifecycle and client callbacks write them on the main thread.
     */
    private volatile boolean foreground = false;
    private volatile boolean pageLoading = false;
    /**
     * URL of the finished app page that bridge calls are accepted for. It is null while a page
     * loads, after any new load or rebuild, and for pages outside the configured server.
     */
    private volatile String trustedBridgeUrl;
    /**
     * Incremented on every page start and every WebView rebuild. Asynchronous work captures it and
     * drops its result if it changed: a scan started at generation 4 is discarded if the user
     * navigated and the value is now 5.
     */
    private int pageGeneration = 0;
    /**
     * Counts consecutive blank-page or renderer-crash recoveries. A successful content check or
     * the manual reopen button resets it.
     */
    private int recoveryAttempts = 0;

    private SharedPreferences prefs;
    private WebView webView;
    private ProgressBar loading;
    private LinearLayout recoveryPanel;
    /**
     * Pending callback from the page's file input. The WebView expects an answer, so every path
     * that drops it first passes null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Set when a quick-sale launch arrives before a page can open it; loadServer reads it and
     * clears it.
     */
    private boolean pendingQuickSale;
    /**
     * True only until the first loadServer call, so the startInSales preference affects the first
     * open and not later retries or rebuilds.
     */
    private boolean initialOpenPending = true;

    /**
     * Order matters here: preferences must exist before configureWebView, which reads the cache
     * marker. With no saved server, the required server dialog is shown and nothing loads until
     * the user connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(15, 20, 31));
        getWindow().setNavigationBarColor(Color.rgb(15, 20, 31));
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        buildUi();
        configureWebView();
        NativeLog.info(this, "android_app_start", "Control Mi Negocio Android v" + APP_VERSION);

        // A recreated activity takes the flag from its saved bundle rather than from the launching
        // intent. This keeps a quick-sale request that was still pending, and it does not replay
        // an old intent.
        pendingQuickSale = savedInstanceState != null
                ? savedInstanceState.getBoolean(STATE_PENDING_QUICK_SALE, false)
                : getIntent() != null && ACTION_QUICK_SALE.equals(getIntent().getAction());
        String savedUrl = prefs.getString(PREF_SERVER_URL, "");
        if (savedUrl != null && !savedUrl.trim().isEmpty()) {
            // The saved WebView state is reused only when no quick sale is pending and the bundle
            // was saved for the same server. Otherwise a fresh load chooses between the root page
            // and the sales page.
            if (!pendingQuickSale
                    && savedInstanceState != null
                    && savedUrl.equals(savedInstanceState.getString(STATE_SERVER_URL))) {
                Bundle state = savedInstanceState.getBundle(STATE_WEBVIEW);
                // restoreState returns null when the bundle cannot be applied, and execution then
                // falls through to loadServer. On success no onPageFinished follows, so the bridge
                // URL is derived here from the restored URL.
                if (state != null && webView.restoreState(state) != null) {
                    initialOpenPending = false;
                    String restoredUrl = webView.getUrl();
                    trustedBridgeUrl = isConfiguredAppUrl(restoredUrl) ? restoredUrl : null;
                    loading.setVisibility(View.GONE);
                    return;
                }
            }
            loadServer(savedUrl);
        } else {
            showServerDialog(true);
        }
    }

    /**
     * Reached when the shortcut targets an activity that is already running. Without a saved
     * server, the request waits in pendingQuickSale until the dialog connects. If the sales page
     * is already showing, nothing reloads, so a sale in progress is kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && ACTION_QUICK_SALE.equals(intent.getAction())) {
            String serverUrl = prefs.getString(PREF_SERVER_URL, "");
            if (serverUrl == null || serverUrl.trim().isEmpty()) {
                pendingQuickSale = true;
                showServerDialog(true);
                return;
            }
            String currentUrl = webView == null ? null : webView.getUrl();
            if (isSalesUrl(currentUrl)) {
                return;
            }
            loadAppUrl(salesUrl(serverUrl));
        }
    }

    /**
     * Stores the server URL alongside the WebView state; onCreate compares the two on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SERVER_URL, prefs.getString(PREF_SERVER_URL, ""));
        outState.putBoolean(STATE_PENDING_QUICK_SALE, pendingQuickSale);
        if (webView != null) {
            Bundle state = new Bundle();
            webView.saveState(state);
            outState.putBundle(STATE_WEBVIEW, state);
        }
    }

    /**
     * Builds a new view tree on every call and replaces the content view, so rebuildWebView gets
     * new webView, loading and recoveryPanel instances that overwrite the old fields. The spinner
     * sits above the WebView and the recovery panel above both, hiding the page while it is
     * visible.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(15, 20, 31));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(15, 20, 31));
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        loading = new ProgressBar(this);
        loading.setIndeterminate(true);
        // dp converts to pixels: at a density of 2.0 the spinner becomes 88 by 88 pixels.
        root.addView(loading, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));

        recoveryPanel = new LinearLayout(this);
        recoveryPanel.setOrientation(LinearLayout.VERTICAL);
        recoveryPanel.setGravity(Gravity.CENTER);
        recoveryPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
        recoveryPanel.setBackgroundColor(Color.rgb(15, 20, 31));

        TextView message = new TextView(this);
        message.setText("No se pudo mostrar la página. Podés volver a abrir tu negocio.");
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        recoveryPanel.addView(message);

        Button reopen = new Button(this);
        reopen.setText("Volver a abrir Mi Negocio");
        // The manual button resets the failure counter, so the user gets another full set of
        // automatic recoveries after this rebuild.
        reopen.setOnClickListener(value -> {
            recoveryAttempts = 0;
            rebuildWebView("manual_retry");
        });
        recoveryPanel.addView(reopen);

        Button changeServer = new Button(this);
        changeServer.setText("Cambiar servidor");
        changeServer.setOnClickListener(value -> showServerDialog(false));
        recoveryPanel.addView(changeServer);

        recoveryPanel.setVisibility(View.GONE);
        root.addView(recoveryPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        SafeArea.apply(this, root);
    }

    /**
     * Must run after every new WebView, because settings, clients, cookie rules and the bridge
     * belong to that instance. The bridge is registered under the name CMNAndroid, which is how
     * page scripts reach AndroidBridge.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        // file URLs are refused, while content URIs stay readable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTTPS pages never load HTTP subresources; shouldInterceptRequest also blocks plain HTTP
        // to non-local hosts.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Replaces the default user agent entirely with a fixed app identifier plus APP_VERSION.
        settings.setUserAgentString("ControlMiNegocioAndroid/" + APP_VERSION + " (Android)");

        // Drop cached web resources once per app version.
        if (!APP_VERSION.equals(prefs.getString("resource_cache_version", ""))) {
            webView.clearCache(true);
            prefs.edit().putString("resource_cache_version", APP_VERSION).apply();
            NativeLog.info(this, "resource_cache_refreshed", "Cache de recursos renovada para " + APP_VERSION);
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are kept and third-party cookies are refused for this WebView.
        cookies.setAcceptThirdPartyCookies(webView, false);
        webView.addJavascriptInterface(new AndroidBridge(this), "CMNAndroid");
        webView.setWebViewClient(new CmnWebViewClient());
        webView.setWebChromeClient(new CmnWebChromeClient());
        // Downloads never run inside the app. Only app-server links whose path ends in
        // /download/android or .apk are handed to another app through ACTION_VIEW. Any other
        // download just shows a toast pointing to the browser.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (isConfiguredAppUrl(url)
                    && (path.endsWith("/download/android") || path.endsWith(".apk"))) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException error) {
                    NativeLog.error(this, "apk_download_browser_missing", error.getMessage(), error);
                    Toast.makeText(this, "Abrí la página de instalación desde el navegador del teléfono",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Para descargar este archivo, abrí la web desde tu navegador",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An invalid address reopens the required dialog. The sales page opens in two cases: a
     * quick-sale request is pending, or this is the very first open and this server's attention
     * settings hold a valid scope with startInSales true. Both flags are then cleared, so a later
     * retry from the error dialog loads the root URL.
     */
    private void loadServer(String value) {
        String url = normalizeServerUrl(value);
        if (url == null) {
            showServerDialog(true);
            return;
        }
        // Persists the normalized form, so later reads of PREF_SERVER_URL return the cleaned
        // address.
        prefs.edit().putString(PREF_SERVER_URL, url).apply();
        SharedPreferences attention = attentionPrefs();
        boolean validScope = AttentionPolicy.isValidUserScope(attention.getString("scope", ""));
        boolean openSales = pendingQuickSale || (initialOpenPending && validScope && attention.getBoolean("startInSales", false));
        pendingQuickSale = false;
        initialOpenPending = false;
        loadAppUrl(openSales ? salesUrl(url) : url);
    }

    /**
     * Every load first drops the bridge URL and the keep-screen-on flag; onPageFinished sets the
     * bridge URL again only once the new document has finished.
     */
    private void loadAppUrl(String url) {
        if (webView == null || url == null) return;
        clearAttentionWindow();
        trustedBridgeUrl = null;
        loading.setVisibility(View.VISIBLE);
        Map<String, String> headers = new HashMap<>();
        // This extra header is attached only to loads started through this method.
        headers.put("ngrok-skip-browser-warning", "true");
        webView.loadUrl(url, headers);
    }

    /**
     * Appends sales/new directly to the normalized base, so the final path depends on how that
     * base ends. It returns null for an unusable address, and loadAppUrl ignores null.
     */
    private String salesUrl(String serverUrl) {
        String normalized = normalizeServerUrl(serverUrl);
        return normalized == null ? null : normalized + "sales/new";
    }

    /**
     * Attention settings live in a separate preferences file per server scope, so switching
     * servers never carries over scope, startInSales or keepScreenOn.
     */
    private SharedPreferences attentionPrefs() {
        String server = normalizeServerUrl(prefs.getString(PREF_SERVER_URL, ""));
        return getSharedPreferences("cmn_attention_" + AttentionPolicy.settingsScope(server), MODE_PRIVATE);
    }

    /**
     * These helpers re-read and normalize the saved server on every call, so a server change takes
     * effect for all checks at once.
     */
    private boolean isConfiguredAppUrl(String value) {
        String server = normalizeServerUrl(prefs.getString(PREF_SERVER_URL, ""));
        return AttentionPolicy.isConfiguredAppUrl(server, value);
    }

    private boolean isSalesUrl(String value) {
        String server = normalizeServerUrl(prefs.getString(PREF_SERVER_URL, ""));
        return AttentionPolicy.isSalesUrl(server, value);
    }

    /**
     * The checks build on each other. hasTrustedAttentionPage needs a finished load on an app URL.
     * isCurrentTrustedDocument also needs the WebView to still show that exact URL.
     * isCurrentTrustedPage also needs the activity in the foreground. Actions that start
     * activities or write files use the strictest check.
     */
    private boolean hasTrustedAttentionPage() {
        return !pageLoading && isConfiguredAppUrl(trustedBridgeUrl);
    }


    private boolean isCurrentTrustedPage() {
        return foreground && isCurrentTrustedDocument();
    }

    private boolean isCurrentTrustedDocument() {
        return webView != null && hasTrustedAttentionPage() && trustedBridgeUrl.equals(webView.getUrl());
    }

    /**
     * Removing the flag lets the screen time out again. It is called on every load, pause, failure
     * and settings change; only setKeepScreenOn adds the flag.
     */
    private void clearAttentionWindow() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Fires a cmn:attention-resume window event so the page can react to the app coming back to
     * the foreground. It is skipped while loading or when the bridge URL is not set.
     */
    private void dispatchAttentionResume() {
        if (hasTrustedAttentionPage() && !pageLoading) {
            evaluateJavascript("window.dispatchEvent(new CustomEvent('cmn:attention-resume'));");
        }
    }

    /**
     * Pinning needs ShortcutManager, which exists from API 26, and a launcher that reports pin
     * support.
     */
    private boolean supportsPinnedSalesShortcut() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    /**
     * Without pin support, the toast depends on the API level: from API 25 it points to the
     * launcher's long-press menu, and below that to the start-in-sales setting. A false result
     * from requestPinShortcut also ends in a toast. Any runtime failure is logged, and its
     * NativeLog code is shown to the user.
     */
    private void requestPinnedSalesShortcut() {
        if (!hasTrustedAttentionPage()) return;
        if (!supportsPinnedSalesShortcut()) {
            String message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    ? "Mantené presionado el ícono de Mi Negocio y elegí Vender para abrir una venta directamente"
                    : "Este teléfono no permite agregar el acceso. Activá Abrir directamente en Vender en Ajustes";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            ShortcutManager manager = getSystemService(ShortcutManager.class);
            // The shortcut relaunches this activity with ACTION_QUICK_SALE, which onCreate or
            // onNewIntent turns into a sales-page load.
            Intent intent = new Intent(this, MainActivity.class).setAction(ACTION_QUICK_SALE);
            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, SALES_SHORTCUT_ID)
                    .setShortLabel(getString(R.string.shortcut_sale_short))
                    .setLongLabel(getString(R.string.shortcut_sale_long))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_quick_sale))
                    .setIntent(intent).build();
            if (!manager.requestPinShortcut(shortcut, null)) {
                Toast.makeText(this, "Mantené presionado el ícono de Mi Negocio y elegí Vender", Toast.LENGTH_LONG).show();
            }
        } catch (RuntimeException error) {
            String code = NativeLog.error(this, "sales_shortcut_failed", "No se pudo solicitar el acceso Vender", null);
            Toast.makeText(this, "No se pudo agregar el acceso. Código: " + code, Toast.LENGTH_LONG).show();
        }
    }

    private String normalizeServerUrl(String value) {
        return AttentionPolicy.normalizeServerUrl(value);
    }

    /**
     * When required is true, the dialog cannot be dismissed and its negative button finishes the
     * activity, since nothing can be shown without a server. The dialog is built through
     * runOnUiThread, so bridge threads can call this method.
     */
    private void showServerDialog(boolean required) {
        runOnUiThread(() -> {
            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            input.setSingleLine(true);
            input.setTextSize(16);
            input.setMinHeight(dp(52));
            input.setPadding(dp(12), dp(12), dp(12), dp(12));
            input.setHint("https://.../control-mi-negocio/public/");
            String current = prefs.getString(PREF_SERVER_URL, "");
            if (current != null) input.setText(current);
            // Places the cursor at the end of the prefilled address.
            input.setSelection(input.getText().length());

            int side = dp(20);
            FrameLayout holder = new FrameLayout(this);
            holder.setPadding(side, dp(4), side, 0);
            holder.addView(input, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Conectá tu negocio")
                    .setMessage("Pegá la dirección completa de tu app. Queda guardada en este teléfono y podés cambiarla después sin recompilar el APK.")
                    .setView(holder)
                    .setPositiveButton("Conectar", null)
                    .setNegativeButton(required ? "Salir" : "Cancelar", (d, w) -> { if (required) finish(); })
                    .create();
            dialog.setCanceledOnTouchOutside(!required);
            dialog.setCancelable(!required);
            // Validate before closing so an invalid address keeps the dialog open.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String url = normalizeServerUrl(input.getText().toString());
                if (url == null) {
                    input.setError("Usá la dirección principal HTTPS. HTTP sólo se permite con una IP de tu red local, sin usuario, consulta ni fragmento.");
                    return;
                }
                // The address is saved here and saved again in loadServer, which also
                // re-normalizes it.
                prefs.edit().putString(PREF_SERVER_URL, url).apply();
                NativeLog.info(this, "server_url_changed", "Servidor Android actualizado");
                dialog.dismiss();
                loadServer(url);
            }));
            dialog.show();
        });
    }

    /**
     * Prevents error dialogs from stacking. Every dialog button, a cancel, a finished page and a
     * rebuild reset it.
     */
    private boolean connectionDialogVisible = false;

    /**
     * Shows the recovery panel over the page and cancels every pending timer, including the load
     * timeout and the content probe, so nothing retries behind the dialog. The dialog itself is
     * skipped while one is already open or the activity is ending.
     */
    private void showConnectionProblem(String detail) {
        clearAttentionWindow();
        loading.setVisibility(View.GONE);
        recoveryPanel.setVisibility(View.VISIBLE);
        pageLoading = false;
        recoveryHandler.removeCallbacksAndMessages(null);
        if (connectionDialogVisible || isFinishing() || isDestroyed()) return;
        connectionDialogVisible = true;
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("No pude abrir el servidor")
                .setMessage(detail + "\n\nVerificá la conexión a Internet y que el servidor esté disponible.")
                .setPositiveButton("Reintentar", (d, w) -> {
                    connectionDialogVisible = false;
                    String url = prefs.getString(PREF_SERVER_URL, "");
                    // Retry goes through loadServer, which validates the stored address again and
                    // opens the root page.
                    if (url != null) loadServer(url);
                })
                .setNeutralButton("Cambiar servidor", (d, w) -> { connectionDialogVisible = false; showServerDialog(false); })
                .setNegativeButton("Cerrar", (d, w) -> connectionDialogVisible = false)
                .setOnCancelListener(d -> connectionDialogVisible = false)
                .show());
    }

    /**
     * Scan bookkeeping. Only one scan runs at a time, and the WebView, URL and generation at
     * launch are kept so onActivityResult can tell whether the same page is still showing.
     */
    private boolean scannerRunning = false;
    private WebView scannerSource;
    private String scannerSourceUrl;
    private int scannerSourceGeneration;
    /**
     * The same snapshot, kept for the file chooser.
     */
    private int fileSourceGeneration;
    private WebView fileSource;

    /**
     * Refuses when isCurrentTrustedPage fails, when a scan is already running, or when the page
     * context is longer than 4096 characters. The context is passed to ScannerActivity unchanged
     * as the cmn_context extra. If the launch fails, scannerRunning is cleared and the error goes
     * both to the log and to the page.
     */
    private void launchScanner(String context) {
        if (!isCurrentTrustedPage() || scannerRunning) return;
        if (context != null && context.length() > 4096) return;
        scannerRunning = true;
        scannerSource = webView;
        scannerSourceUrl = trustedBridgeUrl;
        scannerSourceGeneration = pageGeneration;
        try {
            Intent intent = new Intent(this, ScannerActivity.class);
            if (context != null) intent.putExtra("cmn_context", context);
            startActivityForResult(intent, SCAN_REQUEST);
        } catch (Throwable error) {
            scannerRunning = false;
            NativeLog.error(this, "scanner_activity_launch_failed", error.getMessage(), error);
            reportNativeErrorToWeb("scanner_activity_launch_failed",
                    "No se pudo abrir el escáner nativo", error.getMessage());
            Toast.makeText(this, "No se pudo abrir el escáner", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST) {
            // Cleared first, so a discarded or failed result never blocks the next scan.
            scannerRunning = false;
            // Only deliver the result to the same page that started the scan.
            boolean currentSource = isCurrentTrustedDocument() && scannerSource == webView
                    && scannerSourceGeneration == pageGeneration
                    && trustedBridgeUrl.equals(scannerSourceUrl);
            scannerSource = null;
            scannerSourceUrl = null;
            if (!currentSource) {
                NativeLog.info(this, "scanner_result_discarded",
                        "La pantalla cambió durante el escaneo; el código no se aplicó.");
                return;
            }
            // A success hands the code and format to deliverScanToWeb. A non-OK result carrying an
            // error type becomes a reportError call, and anything else is treated as a user
            // cancel.
            if (resultCode == RESULT_OK && data != null) {
                String code = data.getStringExtra("cmn_code");
                String format = data.getStringExtra("cmn_format");
                deliverScanToWeb(code, format);
                return;
            }
            String type = data == null ? null : data.getStringExtra("cmn_error_type");
            String message = data == null ? null : data.getStringExtra("cmn_error_message");
            if (type != null && !type.isEmpty()) {
                reportNativeErrorToWeb(type, message == null ? "Error del escáner" : message,
                        "ScannerActivity");
            } else {
                evaluateJavascript("window.CMNNative&&window.CMNNative.onBarcodeScanCancelled&&window.CMNNative.onBarcodeScanCancelled();");
            }
        } else if (requestCode == FILE_REQUEST && fileCallback != null) {
            // The callback is always answered, with null when the page changed, so the WebView can
            // open another chooser later.
            Uri[] results = isCurrentTrustedDocument() && fileSource == webView
                    && fileSourceGeneration == pageGeneration
                    ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : null;
            fileCallback.onReceiveValue(results);
            fileCallback = null;
            fileSource = null;
        }
    }

    /**
     * A blank code becomes a scanner_empty_result error instead of a scan event. The JSON text of
     * the result is spliced in as a JavaScript object literal. The window.CMNNative&& chain makes
     * the call do nothing when the page defines no handler.
     */
    private void deliverScanToWeb(String code, String format) {
        if (code == null || code.trim().isEmpty()) {
            reportNativeErrorToWeb("scanner_empty_result", "ML Kit devolvió un código vacío", "MainActivity");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("code", code.trim());
            result.put("format", format == null ? "Unknown" : format);
            result.put("source", "android-camerax-mlkit");
            result.put("native_version", APP_VERSION);
            evaluateJavascript("window.CMNNative&&window.CMNNative.onBarcodeScanned&&window.CMNNative.onBarcodeScanned(" + result.toString() + ");");
        } catch (Throwable error) {
            NativeLog.error(this, "scanner_result_bridge_failed", error.getMessage(), error);
            reportNativeErrorToWeb("scanner_result_bridge_failed",
                    "El código fue leído pero no pudo entregarse a la web", error.getMessage());
        }
    }

    /**
     * Logs first, then forwards the code returned by NativeLog as native_error_code, so an error
     * shown in the page can be matched to the native log. JSONObject.quote turns type and message
     * into quoted JavaScript string literals. Failures are swallowed because the log entry already
     * exists.
     */
    private void reportNativeErrorToWeb(String type, String message, String detail) {
        String code = NativeLog.error(this, type, message + (detail == null ? "" : " · " + detail), null);
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("native_version", APP_VERSION);
            metadata.put("native_error_code", code);
            metadata.put("android_sdk", Build.VERSION.SDK_INT);
            metadata.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            metadata.put("component", detail == null ? "android" : detail);
            evaluateJavascript("window.CMNNative&&window.CMNNative.reportError&&window.CMNNative.reportError(" + JSONObject.quote(type) + "," + JSONObject.quote(message) + "," + metadata.toString() + ");");
        } catch (Throwable ignored) { }
    }

    /**
     * Tells the page which native version and scanner are present, both through an optional
     * CMNNative.nativeReady hook and through a cmn:native-ready event whose detail includes the
     * saved server URL.
     */
    private void dispatchNativeReady() {
        if (!hasTrustedAttentionPage()) return;
        try {
            JSONObject detail = new JSONObject();
            detail.put("version", APP_VERSION);
            detail.put("scanner", "camerax-mlkit");
            detail.put("server", prefs.getString(PREF_SERVER_URL, ""));
            evaluateJavascript("window.CMNNative&&window.CMNNative.nativeReady&&window.CMNNative.nativeReady();window.dispatchEvent(new CustomEvent('cmn:native-ready',{detail:" + detail.toString() + "}));");
        } catch (Throwable error) {
            NativeLog.error(this, "native_ready_bridge_failed", error.getMessage(), error);
        }
    }

    /**
     * Injects the mobile.css asset into app pages. The style element has a fixed id, so repeated
     * page finishes update one element instead of adding more. A ResizeObserver, installed once
     * per document through window.__cmnBarObserver, copies the .topbar height into the --topbar-h
     * CSS variable.
     */
    private void applyMobilePresentation(String url) {
        if (!isConfiguredAppUrl(url)) return;
        try (InputStream input = getAssets().open("mobile.css")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The whole asset is collected as bytes before being decoded as UTF-8, so a multibyte
            // character split across 4096-byte chunks still decodes correctly.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            String script = "(function(){var s=document.getElementById('cmn-android-style');"
                    + "if(!s){s=document.createElement('style');s.id='cmn-android-style';"
                    + "document.head.appendChild(s);}s.textContent=" + JSONObject.quote(output.toString("UTF-8"))
                    + ";var bar=document.querySelector('.topbar');"
                    + "if(bar&&!window.__cmnBarObserver&&window.ResizeObserver){"
                    + "window.__cmnBarObserver=new ResizeObserver(function(){document.documentElement.style.setProperty('--topbar-h',bar.offsetHeight+'px');});"
                    + "window.__cmnBarObserver.observe(bar);}})();";
            evaluateJavascript(script);
        } catch (Exception error) {
            NativeLog.error(this, "mobile_presentation_failed", error.getMessage(), error);
        }
    }

    /**
     * Posts to the main thread so bridge threads and worker threads can call it. The webView field
     * is read when the posted code runs, so after a rebuild the script goes to the new WebView.
     * Script results are ignored.
     */
    private void evaluateJavascript(String script) {
        if (webView == null || script == null) return;
        runOnUiThread(() -> {
            try {
                webView.evaluateJavascript(script, null);
            } catch (Throwable error) {
                NativeLog.error(this, "javascript_bridge_failed", error.getMessage(), error);
            }
        });
    }

    /**
     * Checks the permission request's origin against the saved server through
     * AttentionPolicy.sameOrigin; returns false when no server is saved.
     */
    private boolean sameServerOrigin(Uri uri) {
        String server = normalizeServerUrl(prefs.getString(PREF_SERVER_URL, ""));
        return server != null && uri != null && AttentionPolicy.sameOrigin(server, uri.toString());
    }

    /**
     * Back steps through WebView history first and leaves the activity only when there is none.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * onPause cancels all timers, so a load still in progress gets a new 30-second timeout here.
     * Otherwise the page is probed for blank content after 800 ms and told the app is active
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (webView != null) {
            webView.onResume();
            if (pageLoading) armLoadTimeout();
            else {
                recoveryHandler.postDelayed(this::checkPageContent, 800);
                dispatchAttentionResume();
            }
        }
    }

    /**
     * Writes cookies to storage and stops all timers and the keep-screen-on flag before the
     * WebView pauses.
     */
    @Override
    protected void onPause() {
        foreground = false;
        clearAttentionWindow();
        recoveryHandler.removeCallbacksAndMessages(null);
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    /**
     * Cancels every pending timer, then schedules a 30-second check tied to the current
     * generation. The check acts only if that same load is still running and the app is visible:
     * it stops the load and shows the connection problem.
     */
    private void armLoadTimeout() {
        recoveryHandler.removeCallbacksAndMessages(null);
        int generation = pageGeneration;
        recoveryHandler.postDelayed(() -> {
            if (foreground && generation == pageGeneration && pageLoading) {
                NativeLog.error(this, "webview_load_timeout", "La página no terminó de cargar en 30 segundos", null);
                if (webView != null) webView.stopLoading();
                showConnectionProblem("La conexión tardó demasiado. Reintentá cuando tengas señal.");
            }
        }, 30_000);
    }

    // Checks that the page actually shows something; rebuilds the WebView if it stays blank or unresponsive.
    private void checkPageContent() {
        // Skipped while the scanner or file chooser is open, since both leave this activity, and
        // while the recovery panel already covers the page.
        if (!foreground || pageLoading || scannerRunning || fileCallback != null || webView == null
                || recoveryPanel.getVisibility() == View.VISIBLE) return;
        String url = prefs.getString(PREF_SERVER_URL, "");
        if (url == null || url.isEmpty()) return;
        final WebView target = webView;
        final int generation = pageGeneration;
        // If the probe callback does not arrive within 8 seconds, the WebView is treated as
        // unresponsive.
        final Runnable timeout = () -> {
            if (foreground && target == webView && generation == pageGeneration) {
                recoverBlankPage("webview_unresponsive");
            }
        };
        recoveryHandler.postDelayed(timeout, 8_000);
        try {
            // The probe returns true only when the body has a non-zero size, is neither hidden nor
            // undisplayed, and shows text or at least one input, button, image or canvas.
            // evaluateJavascript serializes that boolean as the string true.
            target.evaluateJavascript(
                    "(function(){var b=document.body;if(!b)return false;var r=b.getBoundingClientRect();"
                            + "return r.width>0&&r.height>0&&getComputedStyle(b).visibility!=='hidden'&&getComputedStyle(b).display!=='none'&&(b.innerText.trim().length>0||!!b.querySelector('input,button,img,canvas'));})()",
                    result -> {
                        recoveryHandler.removeCallbacks(timeout);
                        if (!foreground || target != webView || generation != pageGeneration) return;
                        if (!"true".equals(result)) recoverBlankPage("webview_empty_page");
                        else {
                            recoveryAttempts = 0;
                            // A good page resets the failure counter and forces a redraw.
                            target.invalidate();
                        }
                    });
        } catch (RuntimeException error) {
            recoveryHandler.removeCallbacks(timeout);
            recoverBlankPage("webview_resume_failed");
        }
    }

    /**
     * Counts the attempt before acting. The first and second failures rebuild the WebView; the
     * third, with the count at 3, stops rebuilding and shows the recovery panel and dialog
     * instead.
     */
    private void recoverBlankPage(String reason) {
        NativeLog.error(this, reason, "Recuperación del visor al volver a la app", null);
        recoveryAttempts++;
        if (recoveryAttempts > 2) {
            showConnectionProblem("No se pudo recuperar el contenido de la app.");
            return;
        }
        rebuildWebView(reason);
    }

    /**
     * Order matters: the bridge URL and timers are dropped and pageGeneration is increased before
     * the old view is destroyed, so callbacks already queued see a changed generation and do
     * nothing. A pending file chooser is answered with null. The old WebView is detached and
     * destroyed, then a new view tree is built, configured and loaded through loadServer.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void rebuildWebView(String reason) {
        if (isFinishing() || isDestroyed()) return;
        clearAttentionWindow();
        trustedBridgeUrl = null;
        recoveryHandler.removeCallbacksAndMessages(null);
        pageGeneration++;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        fileSource = null;
        scannerSource = null;
        scannerSourceUrl = null;
        WebView old = webView;
        // Clearing the field first makes callbacks from the old view fail their view == webView
        // checks.
        webView = null;
        if (old != null) {
            if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
            old.destroy();
        }
        buildUi();
        configureWebView();
        connectionDialogVisible = false;
        NativeLog.info(this, "webview_recovered", reason);
        String url = prefs.getString(PREF_SERVER_URL, "");
        if (url == null || url.isEmpty()) showServerDialog(true);
        else loadServer(url);
    }

    /**
     * Answers any pending file chooser, cancels all timers so no posted work touches the destroyed
     * view, and removes the bridge before destroying the WebView.
     */
    @Override
    protected void onDestroy() {
        foreground = false;
        trustedBridgeUrl = null;
        clearAttentionWindow();
        recoveryHandler.removeCallbacksAndMessages(null);
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("CMNAndroid");
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Rounds dp to pixels using the screen density: dp(24) at density 2.75 gives 66.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Each callback first checks that the view is the current webView, so events from a replaced
     * or destroyed instance are ignored.
     */
    private final class CmnWebViewClient extends WebViewClient {
        /**
         * Returning true keeps the app process alive. A crashed view cannot be used again, so a
         * stale one is destroyed and the current one is replaced through rebuildWebView. The count
         * works as in recoverBlankPage, but the rebuild comes first: on the third crash, the new
         * WebView's load is stopped and the recovery panel is shown.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view != webView) {
                view.destroy();
                return true;
            }
            NativeLog.error(MainActivity.this, "webview_renderer_gone",
                    detail.didCrash() ? "El visor web se cerró inesperadamente"
                            : "Android liberó el visor por falta de memoria", null);
            recoveryAttempts++;
            rebuildWebView("webview_renderer_gone");
            if (recoveryAttempts > 2) {
                webView.stopLoading();
                showConnectionProblem("El visor se cerró varias veces. Reintentá abrir la app.");
            }
            return true;
        }

        /**
         * Frames inside the page may only navigate to app URLs, and any other subframe navigation
         * is cancelled. Main-frame navigations go through handleNavigation.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                return !isConfiguredAppUrl(request.getUrl().toString());
            }
            return handleNavigation(request.getUrl());
        }

        /**
         * Older entry point with no frame information, so every navigation is handled as
         * main-frame.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(Uri.parse(url));
        }

        // App pages stay in the WebView; everything else opens outside, other schemes only from a trusted page.
        private boolean handleNavigation(Uri uri) {
            // Returns false to let the WebView load app pages; true means the app handled the link
            // itself. App links to the Android download path or to an .apk are sent outside like
            // foreign links.
            String scheme = uri == null ? null : uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String path = uri.getPath() == null ? "" : uri.getPath();
                if (isConfiguredAppUrl(uri.toString())
                        && !path.endsWith("/download/android") && !path.endsWith(".apk")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Throwable error) {
                    NativeLog.error(MainActivity.this, "external_link_failed", String.valueOf(uri), error);
                }
                return true;
            } else if (isCurrentTrustedDocument() && scheme != null
                    && ("tel".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)
                    || "whatsapp".equalsIgnoreCase(scheme) || "market".equalsIgnoreCase(scheme))) {
                // Only tel, mailto, whatsapp and market links from a page passing
                // isCurrentTrustedDocument reach this point.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Throwable error) {
                    NativeLog.error(MainActivity.this, "external_scheme_failed", String.valueOf(uri), error);
                }
            }
            // Every other scheme, and those same schemes from any other page, is cancelled without
            // opening anything.
            return true;
        }

        // Plain HTTP is only allowed to local-network hosts.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if ("http".equalsIgnoreCase(uri.getScheme())
                    && !AttentionPolicy.isLocalHttpHost(uri.getHost())) {
                return new WebResourceResponse("text/plain", "UTF-8", 403, "HTTPS required",
                        new HashMap<String, String>(), new ByteArrayInputStream(
                                "Se requiere HTTPS.".getBytes(StandardCharsets.UTF_8)));
            }
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Each new document drops the bridge URL and keep-screen-on, advances the generation so
         * older asynchronous work is discarded, hides the recovery panel and starts the 30-second
         * timeout.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (view != webView) return;
            trustedBridgeUrl = null;
            clearAttentionWindow();
            pageGeneration++;
            pageLoading = true;
            recoveryPanel.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            armLoadTimeout();
        }

        /**
         * The bridge URL is set only when the finished URL is an app URL and still equals the
         * WebView's current URL; a redirect that changed the address leaves it null.
         * Keep-screen-on survives only on the sales page. The load timeout is replaced by a
         * content probe 500 ms later, then the mobile styles and the native-ready event are sent.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (view != webView) return;
            trustedBridgeUrl = isConfiguredAppUrl(url) && url.equals(view.getUrl()) ? url : null;
            pageLoading = false;
            if (!isSalesUrl(url)) clearAttentionWindow();
            recoveryHandler.removeCallbacksAndMessages(null);
            loading.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
            recoveryHandler.postDelayed(() -> checkPageContent(), 500);
            connectionDialogVisible = false;
            applyMobilePresentation(url);
            dispatchNativeReady();
        }

        /**
         * Only main-frame failures on the current view show the connection problem; failed
         * subresources are left to the page.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (view == webView && request.isForMainFrame()) {
                String message = error == null ? "Error de conexión" : String.valueOf(error.getDescription());
                NativeLog.error(MainActivity.this, "webview_main_frame_error", message, null);
                showConnectionProblem(message);
            }
        }

        /**
         * Only main-frame responses of 500 or above are reported, and only to the log and the
         * page. The error page still shows, and 4xx codes pass without a report.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (view == webView && request.isForMainFrame()) {
                int status = errorResponse == null ? 0 : errorResponse.getStatusCode();
                if (status >= 500) {
                    String message = "El servidor respondió HTTP " + status;
                    NativeLog.error(MainActivity.this, "webview_http_error", message, null);
                    reportNativeErrorToWeb("webview_http_error", message, request.getUrl().getPath());
                }
            }
        }

        /**
         * Certificate errors are always cancelled; for the current view, the user also sees the
         * invalid-certificate message.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (view != webView) {
                handler.cancel();
                return;
            }
            NativeLog.error(MainActivity.this, "webview_ssl_error", error == null ? "Error SSL" : error.toString(), null);
            handler.cancel();
            showConnectionProblem("El certificado HTTPS del servidor no es válido.");
        }
    }

    private final class CmnWebChromeClient extends WebChromeClient {
        /**
         * Hides the spinner at 95 percent instead of waiting for 100.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (view != webView) return;
            loading.setVisibility(progress >= 95 ? View.GONE : View.VISIBLE);
        }

        /**
         * Requests from a stale view or a page failing isCurrentTrustedPage are answered with null
         * and return true, which marks them as handled. A newer request replaces an open one after
         * answering the old callback with null. If no app can pick files, the stored callback is
         * dropped and false is returned.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (view != webView || !isCurrentTrustedPage()) {
                callback.onReceiveValue(null);
                return true;
            }
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = callback;
            fileSource = view;
            fileSourceGeneration = pageGeneration;
            try {
                Intent intent = params.createIntent();
                startActivityForResult(intent, FILE_REQUEST);
                return true;
            } catch (ActivityNotFoundException error) {
                fileCallback = null;
                NativeLog.error(MainActivity.this, "file_chooser_failed", error.getMessage(), error);
                Toast.makeText(MainActivity.this, "No encontré una aplicación para elegir el archivo", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Only camera capture is ever granted: the page must pass isCurrentTrustedPage, come from
         * the saved server's origin, and the app must already hold CAMERA. No runtime prompt is
         * raised here. A camera-plus-microphone request gets camera only, and a request without
         * camera is denied.
         */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (request == null) return;
            runOnUiThread(() -> {
                if (!isCurrentTrustedPage() || !sameServerOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }
                boolean camera = false;
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) camera = true;
                }
                if (!camera || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    request.deny();
                    return;
                }
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            });
        }

        /**
         * Copies page console errors, with line number and source, into the native log. Other
         * levels are ignored, and the default handling still runs.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            if (message != null && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                String detail = message.message() + " @" + message.lineNumber() + ":" + message.sourceId();
                NativeLog.error(MainActivity.this, "webview_console_error", detail, null);
            }
            return super.onConsoleMessage(message);
        }
    }

    /**
     * Exposed to page scripts as CMNAndroid. The WebView calls these methods on a background
     * thread, so any work on views or the window is posted with runOnUiThread. Every method except
     * getVersion and isNative checks the bridge URL first.
     */
    private final class AndroidBridge {
        private final Context context;

        AndroidBridge(Context context) { this.context = context; }

        @JavascriptInterface
        public String getVersion() { return APP_VERSION; }

        @JavascriptInterface
        public String getServerUrl() {
            // A page without a matching bridge URL gets an empty string instead of the saved
            // address.
            return hasTrustedAttentionPage() ? prefs.getString(PREF_SERVER_URL, "") : "";
        }

        @JavascriptInterface
        public String getDiagnostics() {
            // Returns the log tail, limited by the 30_000 argument, only when
            // hasTrustedAttentionPage passes.
            return hasTrustedAttentionPage() ? NativeLog.readTail(context, 30_000) : "";
        }

        /**
         * Only schedules the launch. The page checks and the busy check happen in launchScanner on
         * the main thread, and the page hears back through CMNNative callbacks, not a return
         * value.
         */
        @JavascriptInterface
        public void scanBarcode(String pageContext) {
            runOnUiThread(() -> launchScanner(pageContext));
        }

        /**
         * Always returns all three fields. When the page check fails or the stored scope fails
         * AttentionPolicy.isValidUserScope, they read as empty and false. The fixed fallback
         * string has the same shape.
         */
        @JavascriptInterface
        public String getAttentionSettings() {
            try {
                JSONObject result = new JSONObject();
                boolean trusted = hasTrustedAttentionPage();
                SharedPreferences attention = attentionPrefs();
                String scope = attention.getString("scope", "");
                boolean validScope = trusted && AttentionPolicy.isValidUserScope(scope);
                result.put("scope", validScope ? scope : "");
                result.put("startInSales", validScope && attention.getBoolean("startInSales", false));
                result.put("keepScreenOn", validScope && attention.getBoolean("keepScreenOn", false));
                return result.toString();
            } catch (JSONException error) {
                return "{\"scope\":\"\",\"startInSales\":false,\"keepScreenOn\":false}";
            }
        }

        /**
         * Input is capped at 512 characters and must hold a valid scope string and real JSON
         * booleans; a value such as the string "true" fails the instanceof checks and nothing is
         * stored. Keep-screen-on is turned off at once when the scope changes or the new value is
         * false. Only setKeepScreenOn turns it on again.
         */
        @JavascriptInterface
        public void setAttentionSettings(String value) {
            if (!hasTrustedAttentionPage() || value == null || value.length() > 512) return;
            try {
                JSONObject data = new JSONObject(value);
                Object rawScope = data.opt("scope");
                if (!(rawScope instanceof String)
                        || !AttentionPolicy.isValidUserScope((String) rawScope)
                        || !(data.opt("startInSales") instanceof Boolean)
                        || !(data.opt("keepScreenOn") instanceof Boolean)) {
                    NativeLog.error(MainActivity.this, "attention_settings_invalid",
                            "Las opciones de atención no tenían un ámbito de usuario y negocio válido", null);
                    return;
                }
                String scope = (String) rawScope;
                SharedPreferences attention = attentionPrefs();
                boolean sameScope = scope.equals(attention.getString("scope", ""));
                boolean keepScreenOn = data.getBoolean("keepScreenOn");
                attention.edit()
                        .putString("scope", scope)
                        .putBoolean("startInSales", data.getBoolean("startInSales"))
                        .putBoolean("keepScreenOn", keepScreenOn)
                        .apply();
                if (!sameScope || !keepScreenOn) runOnUiThread(() -> clearAttentionWindow());
            } catch (JSONException error) {
                NativeLog.error(MainActivity.this, "attention_settings_invalid",
                        "Las opciones de atención no tenían un formato válido", null);
            }
        }

        /**
         * The return value only reports whether pinning is supported, computed before the request
         * runs on the main thread; it does not mean the user accepted the shortcut.
         */
        @JavascriptInterface
        public boolean requestSalesShortcut() {
            if (!hasTrustedAttentionPage()) return false;
            boolean supported = supportsPinnedSalesShortcut();
            runOnUiThread(MainActivity.this::requestPinnedSalesShortcut);
            return supported;
        }

        /**
         * Every condition is checked again on the main thread. The flag is set only when keep is
         * true, the app is visible and idle, both the WebView URL and the bridge URL are sales
         * pages, and this server's settings hold a valid scope with keepScreenOn on. Any failed
         * check clears the flag.
         */
        @JavascriptInterface
        public void setKeepScreenOn(boolean keep) {
            runOnUiThread(() -> {
                String current = webView == null ? null : webView.getUrl();
                if (keep && foreground && !pageLoading && isSalesUrl(current)
                        && isSalesUrl(trustedBridgeUrl)
                        && AttentionPolicy.isValidUserScope(attentionPrefs().getString("scope", ""))
                        && attentionPrefs().getBoolean("keepScreenOn", false)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    clearAttentionWindow();
                }
            });
        }

        /**
         * Works in three steps: a page check on the main thread, decoding and writing on a named
         * worker thread, then a second main-thread check that the same view and generation are
         * still current before the share chooser opens. Every failure ends in
         * catalogPdfShareFailed, which shows a log code.
         */
        @JavascriptInterface
        public void shareCatalogPdf(String dataUrl, String fileName) {
            runOnUiThread(() -> {
                if (!isCurrentTrustedPage()) {
                    String code = NativeLog.error(MainActivity.this, "catalog_pdf_share_rejected",
                            "El PDF no se originó en el servidor configurado", null);
                    Toast.makeText(MainActivity.this,
                            "No se pudo compartir el PDF. Código: " + code, Toast.LENGTH_LONG).show();
                    return;
                }
                final WebView target = webView;
                final int generation = pageGeneration;
                new Thread(() -> {
                    try {
                        // The data URL is limited to 28 MiB of text before decoding.
                        if (dataUrl == null || !dataUrl.startsWith("data:application/pdf;base64,")
                                || dataUrl.length() > 28 * 1024 * 1024) {
                            throw new IllegalArgumentException("Formato o tamaño de PDF no válido");
                        }
                        // Skips the 28-character prefix data:application/pdf;base64, so only the
                        // payload is decoded; the decoded bytes are then limited to 20 MiB.
                        byte[] bytes = Base64.decode(dataUrl.substring(28), Base64.DEFAULT);
                        // Must start with the "%PDF-" signature.
                        if (bytes.length < 5 || bytes.length > 20 * 1024 * 1024
                                || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D'
                                || bytes[3] != 'F' || bytes[4] != '-') {
                            throw new IllegalArgumentException("Formato o tamaño de PDF no válido");
                        }
                        // Cleanup examples: Mi lista.PDF becomes Mi-lista.PDF, then Mi-lista once
                        // the case-insensitive extension is dropped. ..é.pdf becomes -.pdf after
                        // replacing and stripping leading dots, then - which is under three
                        // characters, so Lista-de-precios is used. The result is only a prefix,
                        // since createTempFile adds a unique part and .pdf.
                        String safeName = fileName == null ? "Lista-de-precios.pdf" : fileName;
                        safeName = safeName.replaceAll("[^A-Za-z0-9._-]", "-").replaceAll("^\\.+", "");
                        if (safeName.length() > 110) safeName = safeName.substring(0, 110);
                        if (safeName.isEmpty()) safeName = "Lista-de-precios.pdf";
                        if (safeName.toLowerCase(Locale.US).endsWith(".pdf")) {
                            safeName = safeName.substring(0, safeName.length() - 4);
                        }
                        if (safeName.length() < 3) safeName = "Lista-de-precios";

                        // Files go to a catalog-share folder in the cache directory and are
                        // exposed through the FileProvider authority of package name plus .share.
                        // The URI and ClipData, together with the read flag, grant the receiving
                        // app read access.
                        File directory = new File(getCacheDir(), "catalog-share");
                        if (!directory.exists() && !directory.mkdirs()) throw new IOException("No se pudo preparar el PDF");
                        File file = File.createTempFile(safeName + "-", ".pdf", directory);
                        try (FileOutputStream output = new FileOutputStream(file)) {
                            output.write(bytes);
                        }
                        Uri contentUri = FileProvider.getUriForFile(MainActivity.this,
                                getPackageName() + ".share", file);

                        runOnUiThread(() -> {
                            try {
                                if (!isCurrentTrustedPage() || target != webView || generation != pageGeneration) {
                                    throw new IllegalStateException("La pantalla cambió durante la exportación");
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("application/pdf");
                                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                intent.setClipData(ClipData.newRawUri("Lista de precios", contentUri));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, "Compartir lista de precios"));
                                NativeLog.info(MainActivity.this, "catalog_pdf_share_opened",
                                        "Se abrió el selector para compartir el PDF");
                            } catch (Exception error) {
                                catalogPdfShareFailed(error);
                            }
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> catalogPdfShareFailed(error));
                    }
                }, "cmn-catalog-pdf-share").start();
            });
        }

        /**
         * Logs only the exception class name, not its message, and shows the returned code so the
         * user can quote it.
         */
        private void catalogPdfShareFailed(Exception error) {
            String code = NativeLog.error(MainActivity.this, "catalog_pdf_share_failed",
                    "No se pudo compartir el PDF (" + error.getClass().getSimpleName() + ")", null);
            Toast.makeText(MainActivity.this,
                    "No se pudo compartir el PDF. Intentá nuevamente. Código: " + code,
                    Toast.LENGTH_LONG).show();
        }

        /**
         * Unlike the PDF path, everything here runs on the main thread. It returns without a
         * message when isCurrentTrustedPage fails, and the data URL is limited to 6,000,000
         * characters.
         */
        @JavascriptInterface
        public void shareProductImage(String dataUrl) {
            runOnUiThread(() -> {
                try {
                    if (!isCurrentTrustedPage()) return;
                    if (dataUrl == null || !dataUrl.startsWith("data:image/png;base64,")
                            || dataUrl.length() > 6_000_000) {
                        throw new IllegalArgumentException("Imagen no válida");
                    }

                    // Skips the 22-character prefix data:image/png;base64, before decoding.
                    byte[] bytes = Base64.decode(dataUrl.substring(22), Base64.DEFAULT);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Parses only the image header, which confirms the bytes are PNG and both
                    // sides are between 1 and 2048 pixels without allocating a bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (!"image/png".equals(options.outMimeType)
                            || options.outWidth < 1 || options.outWidth > 2048
                            || options.outHeight < 1 || options.outHeight > 2048) {
                        throw new IllegalArgumentException("Formato de imagen no válido");
                    }

                    File directory = new File(getCacheDir(), "product-share");
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw new IOException("No se pudo preparar la imagen");
                    }
                    File file = File.createTempFile("producto-", ".png", directory);
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }

                    Uri contentUri = FileProvider.getUriForFile(
                            MainActivity.this, getPackageName() + ".share", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent.setClipData(ClipData.newRawUri("Producto", contentUri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Compartir producto"));
                } catch (Exception error) {
                    NativeLog.error(MainActivity.this, "product_image_share_failed",
                            error.getMessage(), error);
                    Toast.makeText(MainActivity.this,
                            "No se pudo compartir la imagen. Intentá nuevamente.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Opens the non-required server dialog, so the user can still cancel it.
         */
        @JavascriptInterface
        public void openServerSettings() {
            runOnUiThread(() -> {
                if (isCurrentTrustedPage()) showServerDialog(false);
            });
        }

        /**
         * Reloads only from a page passing isCurrentTrustedPage; onPageStarted then drops the
         * bridge URL until the reload finishes.
         */
        @JavascriptInterface
        public void reload() {
            runOnUiThread(() -> {
                if (isCurrentTrustedPage()) webView.reload();
            });
        }

        /**
         * Always true, so page scripts can detect the native shell even when other bridge calls
         * are refused.
         */
        @JavascriptInterface
        public boolean isNative() { return true; }
    }
}
