package com.caldara.controlminegocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start (jobs 1 and 2): Robolectric starts MainActivity as Android does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartAsksForTheServerUntilAValidOneIsGiven() {
        Harness app = Harness.start(null, null);
        AlertDialog dialog = Harness.dialog();
        assertTrue(dialog.isShowing());
        EditText input = Harness.input(dialog);

        input.setText("http://negocio.example/app");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(input.getError());
        assertTrue(dialog.isShowing());

        input.setText("  HTTPS://Negocio.Example/app ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Harness.SERVER, Harness.prefs().getString("server_url", null));
        assertEquals(Harness.SERVER, app.web().getLastLoadedUrl());

        Harness.prefs().edit().clear().commit();
        Harness other = Harness.start(null, null);
        Harness.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        assertTrue(other.activity.isFinishing());
    }

    @Test
    public void reopenLoadsTheRootPageWithTheAppHeader() {
        Harness app = Harness.start();
        assertEquals(Harness.SERVER, app.web().getLastLoadedUrl());
        assertEquals("true", app.web().getLastAdditionalHttpHeaders().get("ngrok-skip-browser-warning"));
    }

    @Test
    public void firstOpenGoesToSalesWhenTheServersSettingsSaySoAndRecreationRestores() {
        Harness.attention(Harness.SERVER).edit().putString("scope", "ana:kiosco")
                .putBoolean("startInSales", true).commit();
        Harness app = Harness.start();
        assertEquals(Harness.SALES, app.web().getLastLoadedUrl());
        app.open(Harness.SERVER + "products");

        Bundle state = new Bundle();
        app.controller.saveInstanceState(state);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class)
                .setup(state);
        Harness restored = Harness.of(again);
        assertEquals(Harness.SERVER + "products", restored.webView().getUrl());
        assertEquals("https://negocio.example/app/", restored.bridge("getServerUrl"));
    }

}
