/*
 * Checks the parents' side of MainActivity: the kiosk return after the activity is paused, the
 * boot receiver obeying the dialog's check box, the export of weather and history to a file, and
 * the idle-view and remote-info buttons. Started activities are read from Robolectric's queue of
 * started intents. Each dialog is taken as the latest AlertDialog shown.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ParentsTest extends AppHarness {
    /**
     * Takes the next intent the application started, or null when none is queued; each call
     * consumes one intent.
     */
    static Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    static boolean opensMainActivity(Intent intent) {
        // True only for a non-null intent whose component is MainActivity.
        return intent != null && MainActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test public void kioskHomeReturnsAfterOneSecondUnlessReleasedForFiveMinutes() {
        start();
        assertTrue(app.isKioskHome());
        // While the app is the kiosk home, pausing it brings it back: there is nothing after 900
        // ms and a restart after 1100 ms.
        controller.pause();
        idle(900);
        assertNull(nextStarted());
        idle(200);
        assertTrue(opensMainActivity(nextStarted()));
        controller.resume();
        // Opening the WLAN settings needs a confirming click on a second dialog. After that, a
        // pause is tolerated for five minutes: nothing happens after 4 min 55 s, and MainActivity
        // starts again after 5 min 5 s.
        click(parents(), "Android-WLAN öffnen");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        controller.pause();
        idle(4 * 60000 + 55000);
        assertNull(nextStarted());
        idle(10000);
        assertTrue(opensMainActivity(nextStarted()));
    }

    @Test public void bootOpensTheAppOnlyWhileTheParentsLeaveItSet() {
        start();
        Application context = RuntimeEnvironment.getApplication();
        // The receiver treats a missing boot flag as set, so this first broadcast starts
        // MainActivity.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertTrue(opensMainActivity(nextStarted()));
        AlertDialog dialog = parents();
        views(dialog.getWindow().getDecorView(), CheckBox.class, "Nach Tablet-Neustart öffnen").get(0).setChecked(false);
        // Saving through the positive button stores the cleared flag that the receiver reads, so
        // the next boot broadcast starts nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(nextStarted());
    }

    @Test public void exportWritesWeatherAndHistory() throws Exception {
        // The weather fetch is served by the process from standIn(). That process is destroyed
        // once data has arrived, so the export below can only use data already held in memory.
        Process standIn = standIn();
        try {
            start();
            assertTrue(await(() -> app.weather.data != null, 30));
        } finally { standIn.destroy(); }
        click(parents(), "Wetterdaten exportieren");
        File file = new File(app.getExternalFilesDir(null), "syrania-export.json");
        assertEquals("Gespeichert: " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        JSONObject export = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // The exported weather must equal the in-memory data exactly, and the history must hold
        // exactly one entry.
        assertEquals(app.weather.data.toString(), export.getJSONObject("weather").toString());
        assertEquals(1, export.getJSONArray("history").length());
    }

    @Test public void idleViewAndRemoteInfo() throws Exception {
        start();
        click(parents(), "Fernbedienung: Adresse und Schlüssel");
        // Without the remote enabled, the info button only shows a toast, and the latest dialog is
        // still the parents' one for the next click.
        assertEquals("Fernbedienung zuerst aktivieren und speichern", ShadowToast.getTextOfLatestToast());
        click(ShadowAlertDialog.getLatestAlertDialog(), "Ruheansicht anzeigen");
        assertTrue(app.idle);
        assertTrue(screen().shows("Antippen zum Aufwachen"));
        // Ends this activity so that a second one can start with the remote turned on.
        close();
        startWithRemote();
        AlertDialog parents = parents();
        click(parents, "Fernbedienung: Adresse und Schlüssel");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The info must appear in a new dialog, not in the parents' dialog.
        assertFalse(info == parents);
        // Joins the text of every TextView in the info dialog, so the token and the port can be
        // found wherever they are placed.
        String text = views(info.getWindow().getDecorView(), TextView.class, null).stream()
            .map(view -> view.getText().toString()).reduce("", String::concat);
        assertTrue(text.contains(app.remote.token));
        assertTrue(text.contains(":8787"));
    }
}
