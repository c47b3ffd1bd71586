/*
 * Starts MainActivity through Harness and checks the first-run server prompt, reopening with a
 * saved server, and the first page chosen from the server's stored settings, along with restoring
 * state after recreation. The URL entered in the dialog goes into the server_url preference and
 * becomes the WebView's first load.
 */
package com.caldara.controlminegocio;

import static com.caldara.controlminegocio.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start (jobs 1 and 2): Robolectric starts MainActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartAsksForTheServerUntilAValidOneIsGiven() {
        Harness app = start(null, null);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // A plain http address is refused: the input shows an error and the dialog stays open.
        connect("http://negocio.example/app");
        assertNotNull(input(dialog).getError());
        assertTrue(dialog.isShowing());

        // Surrounding spaces and an upper-case scheme and host are accepted and stored as SERVER,
        // the same value the WebView loads.
        connect("  HTTPS://Negocio.Example/app ");
        assertFalse(dialog.isShowing());
        assertEquals(SERVER, prefs().getString("server_url", null));
        assertEquals(SERVER, app.web().getLastLoadedUrl());

        // Clearing the preferences makes the next start a first start again; dismissing the dialog
        // with its negative button must finish that activity.
        prefs().edit().clear().commit();
        Harness other = start(null, null);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(other.activity.isFinishing());
    }

    @Test
    public void reopenLoadsTheSavedServer() {
        Harness app = start();
        assertEquals(SERVER, app.web().getLastLoadedUrl());
        assertEquals("true", app.web().getLastAdditionalHttpHeaders().get("ngrok-skip-browser-warning"));
    }

    @Test
    public void firstOpenGoesToSalesWhenTheServersSettingsSaySoAndRecreationRestores() {
        // Stored under attention(SERVER), a scope and startInSales set to true make the first open
        // load SALES instead of SERVER.
        attention(SERVER).edit().putString("scope", "ana:kiosco")
                .putBoolean("startInSales", true).commit();
        Harness app = start();
        assertEquals(SALES, app.web().getLastLoadedUrl());
        app.open(SERVER + "products");

        // Saving into a Bundle and setting up a new MainActivity from it must restore the page
        // last opened and the server URL that the getServerUrl bridge call returns.
        Bundle state = new Bundle();
        app.controller.saveInstanceState(state);
        Harness restored = new Harness(Robolectric.buildActivity(MainActivity.class).setup(state));
        assertEquals(SERVER + "products", restored.webView().getUrl());
        assertEquals(SERVER, restored.bridge("getServerUrl"));
    }
}
