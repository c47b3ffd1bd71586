/*
 * Test fixture that builds MainActivity through Robolectric's full lifecycle and then acts as the
 * web page: it calls the WebViewClient and WebChromeClient callbacks directly, pushes history
 * entries, and invokes the "CMNAndroid" bridge by reflection. The server address is shared with
 * the activity through the "cmn_android" preferences under "server_url", and attention settings
 * through a preferences file named from AttentionPolicy.settingsScope, so tests can read what the
 * activity saved. Most helpers end by running the main looper, because the activity answers by
 * posting work; results a worker thread hands back need idleUntil instead. The nested classes are
 * minimal platform objects that tests hand to the activity's callbacks.
 */
package com.caldara.controlminegocio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and plays the page's part through its clients and bridge. */
final class Harness {
    static final String SERVER = "https://negocio.example/app/";
    static final String SALES = SERVER + "sales/new";
    static final String OTHER = "https://otro.example/";
    static final String QUICK_SALE = "com.caldara.controlminegocio.QUICK_SALE";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Harness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves server (none when null) and starts the activity with intent (a launch when null). */
    static Harness start(String server, Intent intent) {
        // commit writes synchronously, so the address is in place before setup runs the activity's
        // create, start and resume.
        if (server != null) prefs().edit().putString("server_url", server).commit();
        return new Harness(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    static Harness start() {
        return start(SERVER, null);
    }

    /** Starts on SERVER and finishes that page, so the bridge trusts it. */
    static Harness trusted() {
        Harness app = start();
        app.open(SERVER);
        return app;
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("cmn_android", Context.MODE_PRIVATE);
    }

    static SharedPreferences attention(String server) {
        return context().getSharedPreferences("cmn_attention_" + AttentionPolicy.settingsScope(server),
                Context.MODE_PRIVATE);
    }

    /** Child i of the root: 0 the WebView, 1 the spinner, 2 the recovery panel. */
    View part(int i) {
        // The content view's first child is the activity's root layout; tests reach its parts by
        // position, so the order of children is relied on.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    WebView webView() {
        return (WebView) part(0);
    }

    ViewGroup recoveryPanel() {
        return (ViewGroup) part(2);
    }

    ShadowWebView web() {
        return shadowOf(webView());
    }

    WebViewClient client() {
        return web().getWebViewClient();
    }

    WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    /** The page navigates to url and finishes loading it. */
    void open(String url) {
        // A history entry is pushed only when the shown URL differs, so reopening the shown page
        // adds no entry; the quick-sale test counts entries on that basis.
        WebHistoryItem shown = webView().copyBackForwardList().getCurrentItem();
        if (shown == null || !url.equals(shown.getUrl())) web().pushEntryToHistory(url);
        // Robolectric's WebView loads nothing, so the start and finish callbacks are played by
        // hand; the main looper then runs what the activity posted from them.
        client().onPageStarted(webView(), url, null);
        client().onPageFinished(webView(), url);
        idle();
    }

    /** Page script calls CMNAndroid.name(args), as the WebView does; then the main thread runs. */
    Object bridge(String name, Object... args) {
        // The interface object is looked up by the name the activity registered it under; a null
        // here means it was never added.
        Object bridge = web().getJavascriptInterface("CMNAndroid");
        try {
            for (Method method : bridge.getClass().getMethods()) {
                // Matching is by name and argument count only, so among same-count overloads the
                // first that getMethods returns is used.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Needed when the bridge's class is not public, where invoke would otherwise
                    // throw IllegalAccessException.
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, args);
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException error) {
            // An exception thrown inside the bridge method arrives wrapped and fails the test
            // here.
            throw new AssertionError(error);
        }
        throw new AssertionError("no bridge method " + name);
    }

    String lastScript() {
        return web().getLastEvaluatedJavascript();
    }

    Intent nextStarted() {
        // Takes the next intent off the shadow's queue, so each call sees a different one, and
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The address field of the server dialog. */
    static EditText input(AlertDialog dialog) {
        // The custom area holds a container whose first child is the address field; a change to
        // the dialog's layout breaks this lookup.
        ViewGroup holder = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        return (EditText) holder.getChildAt(0);
    }

    /** Types address into the dialog and presses Conectar. */
    static void connect(String address) {
        // The first idle lets the activity show the dialog it posted; the second runs the load
        // that pressing Conectar triggers.
        idle();
        input(dialog()).setText(address);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A user-initiated GET that is not a redirect, with no headers; only the URL and the
        // main-frame flag vary between tests.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done holds, for work that a worker thread hands back. */
    static void idleUntil(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds, in which a worker thread can finish;
        // running out does not fail here, so the test's next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        // Runs once more so work posted during the last round, or before done already held, has
        // been run.
        idle();
    }

    // What a loaded page hands the app: file-input parameters, errors, permission requests, data.

    /** "%PDF-1.4\n%%EOF\n" */
    static final String PDF = "data:application/pdf;base64,JVBERi0xLjQKJSVFT0YK";
    /**
     * Bare base64 bodies without a data: prefix; tests add the prefix with whichever MIME type
     * they want to test.
     */
    static final String PNG_2X2 = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAAAAABX3VL4AAAAC0lEQVR4nGNgAAEAAAYAAf6MZ8gAAAAASUVORK5CYII=";
    static final String PNG_2049X1 = "iVBORw0KGgoAAAANSUhEUgAACAEAAAABCAAAAACAvXoQAAAAF0lEQVR4nGNgGAWjYBSMglEwCkbByAMACAIAAQqhQioAAAAASUVORK5CYII=";

    /** Robolectric's WebView has no provider for parseResult: this does what the WebView does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only the single data URI is read, so a result with several files would give none of
            // them; a cancelled or empty result gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    /** A page's plain file input. */
    static final class Params extends WebChromeClient.FileChooserParams {
        /**
         * A single-file input accepting any type, whose chooser intent is the ACTION_GET_CONTENT
         * that the file tests expect.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** The file input's answer. */
    static final class Picked implements ValueCallback<Uri[]> {
        Uri[] value;
        /**
         * Counts calls, so a test can tell a null answer from no answer at all.
         */
        int answers;

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
            answers++;
        }
    }

    static final class LoadError extends WebResourceError {
        /**
         * A host-lookup failure, the kind of main-frame error that the tests expect to bring up
         * the recovery panel.
         */
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    }

    static final class RendererGone extends RenderProcessGoneDetail {
        /**
         * Reports a crash rather than a kill; the priority value is not read by the tests.
         */
        @Override public boolean didCrash() { return true; }
        @Override public int rendererPriorityAtExit() { return 0; }
    }

    static final class Permission extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * granted and denied record the activity's answer so a test can check which resources it
         * let through or whether it refused.
         */
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
