/*
 * Drives the app's screens through AppHarness. Each test first calls start(), then either taps
 * fixed screen coordinates or sets app.page directly, and checks the drawn text through
 * screen().shows(). The tests cover leaving the home page, picking a vehicle and scene on the
 * choice sheets, storing those picks in the "settings" preferences, the parents dialog's check of
 * its input, and the message shown when no weather arrives. The taps are tied to the layout, so
 * moving a control breaks the matching tap.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppHarness {
    @Test public void homePageDrawsAndRideStarts() {
        start();
        Screen home = screen();
        assertTrue(home.shows("Leipzig"));
        assertTrue(home.shows("Reise starten"));
        assertTrue(home.shows("Heute"));
        assertEquals(0, app.page);
        // Pages are plain ints on app, with 0 for home. A tap at this point must move to page 1,
        // whose screen draws "Los!".
        tap(230, 419);
        assertEquals(1, app.page);
        assertTrue(screen().shows("Los!"));
    }

    @Test public void choiceSheetsPickVehicleAndScene() {
        start();
        // Setting the page directly skips the ride start that the test above already covers.
        app.page = 1;
        tap(208, 164);                       // "Wählen"
        assertTrue(screen().shows("Wer kommt mit?"));
        tap(760, 113);                       // tab "Tiere"
        assertTrue(screen().shows("Braunes Pferd"));
        tap(338, 252);                       // first picture: the brown horse
        // One pick sets two values: the horse gives vehicle 3 and also scene 4, and
        // app.board.sheet falls back to 0.
        assertEquals(3, app.vehicle);
        assertEquals(4, app.scene);
        assertEquals(0, app.board.sheet);
        tap(364, 164);                       // "Wohin?"
        assertTrue(screen().shows("Rennbahn"));
        // The second picture on the "Wohin?" sheet replaces the scene that the horse set, so 4
        // becomes 5 while vehicle stays 3.
        tap(768, 252);                       // second picture: scene 5
        assertEquals(5, app.scene);
        Context context = RuntimeEnvironment.getApplication();
        // Both picks are written to the "settings" preferences. The default of -1 makes a missing
        // key fail the check instead of reading as 0.
        assertEquals(3, context.getSharedPreferences("settings", 0).getInt("vehicle", -1));
        assertEquals(5, context.getSharedPreferences("settings", 0).getInt("scene", -1));
    }

    @Test public void parentsSavePlaceAndRefuseBadLatitude() {
        start();
        tap(46, 550);
        // A plain tap at this spot must not open any dialog; parents() is the harness's way of
        // opening it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        AlertDialog dialog = parents();
        assertTrue(dialog.isShowing());
        EditText place = views(dialog.getWindow().getDecorView(), EditText.class, null).get(0);
        EditText latitude = views(dialog.getWindow().getDecorView(), EditText.class, null).get(1);
        // Latitude 95 lies outside ±90, so the positive button shows the toast and leaves the
        // dialog open. Leipzig and 51.3397 stay in place even though the place field already says
        // Halle.
        latitude.setText("95");
        place.setText("Halle");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Bitte gültigen Ort, Koordinaten und Zeitzone eingeben.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Leipzig", app.city);
        assertEquals(51.3397, app.lat, 0);
        // A decimal comma is accepted, so "51,3397" passes, the same click closes the dialog, and
        // Halle lands in app.prefs and on screen.
        latitude.setText("51,3397");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Halle", app.prefs.getString("city", ""));
        assertTrue(screen().shows("Halle"));
    }

    @Test public void fetchWithoutServerSaysSo() throws Exception {
        start();
        // Nothing here calls standIn(), so once fetching ends, the forecast page (page 3) shows
        // the unreachable-weather message instead of data.
        assertTrue(await(() -> !app.fetching, 30));
        app.page = 3;
        assertTrue(screen().shows("Wetter nicht erreichbar. WLAN prüfen; wir versuchen es erneut."));
    }
}
