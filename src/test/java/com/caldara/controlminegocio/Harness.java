package com.caldara.controlminegocio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and plays the page's part through its clients and bridge. */
final class Harness {
    static final String SERVER = "https://negocio.example/app/";
    static final String SALES = SERVER + "sales/new";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    static Harness of(ActivityController<MainActivity> controller) {
        return new Harness(controller);
    }

    private Harness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves server (none when null) and starts the activity with intent (a launch when null). */
    static Harness start(String server, Intent intent) {
        if (server != null) prefs().edit().putString("server_url", server).commit();
        return new Harness(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    static Harness start() {
        return start(SERVER, null);
    }

    /** Starts on SERVER with its app page finished, so the bridge is trusted. */
    static Harness trusted(String url) {
        Harness app = start();
        app.open(url);
        return app;
    }

    static android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("cmn_android", Context.MODE_PRIVATE);
    }

    static android.content.SharedPreferences attention(String server) {
        return context().getSharedPreferences("cmn_attention_" + AttentionPolicy.settingsScope(server),
                Context.MODE_PRIVATE);
    }

    WebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    ViewGroup recoveryPanel() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(2);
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
        if (!url.equals(webView().getUrl())) web().pushEntryToHistory(url);
        client().onPageStarted(webView(), url, null);
        client().onPageFinished(webView(), url);
        idle();
    }

    /** Page script calls CMNAndroid.name(args), as the WebView does, then the main thread runs. */
    Object bridge(String name, Object... args) {
        Object bridge = web().getJavascriptInterface("CMNAndroid");
        try {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, args);
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
        throw new AssertionError("no bridge method " + name);
    }

    String lastScript() {
        return web().getLastEvaluatedJavascript();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The address field of the server dialog. */
    static android.widget.EditText input(AlertDialog dialog) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no address field");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done holds, for work that a worker thread hands back. */
    static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        idle();
    }
}
