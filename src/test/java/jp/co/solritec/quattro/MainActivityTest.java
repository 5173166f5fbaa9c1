/*
 * Checks the activity's start and end under Robolectric. Starting it loads the bundled index.html
 * into a WebView with JavaScript on, and store() and qui() are then non-null. Destroying it
 * unbinds a service and leaves billing answering only failures. The back key shows a quit dialog
 * in the default locale's language: Cancel keeps the activity, while OK finishes it and logs a
 * stop status.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startRegistersTheBridgesAndLoadsThePageAndDestroyEndsBillingAndTheDriver() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(store());
        assertNotNull(qui());

        // After destroy at least one service connection must be unbound, and the billing
        // connection must be ended.
        controller.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        // An ended billing connection answers nothing but failures.
        store().restore();
        // Runs the restore's posted answers, so the failure toast exists before it is read.
        idle();
        assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses back and runs queued main-thread work so the dialog is shown. It returns the latest
     * dialog Robolectric recorded, cast to the platform AlertDialog.
     */
    private AlertDialog backKey() {
        activity.onBackPressed();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void backKeyAsksInEnglishAndCancelKeepsTheApp() {
        AlertDialog dialog = backKey();
        assertEquals("Are you sure you want to quit Quattro?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyAsksInJapaneseAndOkLogsStopAndFinishes() {
        Locale locale = Locale.getDefault();
        // The dialog's texts follow the default locale at the moment back is pressed. The finally
        // block restores the old locale so that later tests see English.
        Locale.setDefault(Locale.JAPAN);
        try {
            AlertDialog dialog = backKey();
            assertEquals("Quattroを終了しますか？", shadowOf(dialog).getMessage().toString());
            assertEquals("キャンセル", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(activity.isFinishing());
        // Reads the log back through the page bridge's dbRequestAllLogs call for task t; the log
        // text doubles as the failure message.
        String logs = call("dbRequestAllLogs", "{taskId: 't'}");
        assertTrue(logs, logs.contains("\"status\":\"stop\""));
    }
}
