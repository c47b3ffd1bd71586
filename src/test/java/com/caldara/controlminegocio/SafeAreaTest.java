/*
 * Feeds each screen's root view hand-built WindowInsets and checks that the root's padding follows
 * them, for MainActivity started through Harness and for ScannerActivity built directly.
 */
package com.caldara.controlminegocio;

import static com.caldara.controlminegocio.Harness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: in both screens the insets that the window reports, the keyboard's too, become the root's padding. */
@RunWith(RobolectricTestRunner.class)
public class SafeAreaTest {
    @Test
    public void bothScreensKeepClearOfTheSystemBars() {
        Activity main = start().activity;
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class,
                new Intent(context(), ScannerActivity.class)).setup().get();
        for (Activity activity : new Activity[]{main, scanner}) {
            // The root is the first child of the content frame; it is the view that receives the
            // insets and whose padding is read.
            View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // Status bar 24 on top, navigation bar 48 at the bottom and a 30 px cutout on the left
            // give padding 30, 24, 0, 48: no two insets share a side, so each side equals its one
            // inset and the right stays 0.
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                    .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                    .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0)).build());
            assertEquals(30, root.getPaddingLeft());
            assertEquals(24, root.getPaddingTop());
            assertEquals(0, root.getPaddingRight());
            assertEquals(48, root.getPaddingBottom());
            // A second dispatch that carries only a 300 px keyboard inset must raise the bottom
            // padding from 48 to 300.
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
            assertEquals(300, root.getPaddingBottom());
        }
    }
}
