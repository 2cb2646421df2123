/*
 * Drives MainActivity with simulated taps at design coordinates and checks three areas: the day
 * page with its phase preview, the idle mode that dims the window after two untouched minutes, and
 * the remote control reached over HTTP. Each test starts a fresh activity through the harness,
 * then checks MainActivity's state fields together with a render of the Board.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PagesTest extends AppHarness {
    /**
     * Reads the window's brightness attribute, which the idle mode and the remote's brightness
     * command set; these tests expect 0.65 awake and 0.12 idle.
     */
    float brightness() { return app.getWindow().getAttributes().screenBrightness; }

    @Test public void dayPagePreviewsPhasesAndReturnsToNow() {
        start();
        tap(46, 375);                                // "Tag"
        assertEquals(2, app.page);
        assertTrue(screen().shows("Dein Tag"));
        tap(699, 541);                               // "Nacht"
        Screen night = screen();
        assertEquals(5, app.phase());
        assertTrue(night.shows("Nacht") && app.board.dark);
        // The sky pixel at (1000, 2) must be within a summed RGB difference of 30 of the expected
        // colour, so previewing a phase repaints the sky and not only the label.
        assertTrue(near(night.pixel(1000, 2), 0xff10213b, 30));
        tap(207, 541);                               // "Morgen"
        Screen morning = screen();
        assertEquals(1, app.phase());
        assertTrue(morning.shows("Morgen") && !app.board.dark);
        assertTrue(near(morning.pixel(1000, 2), 0xff8ac7e3, 30));
        tap(892, 541);                               // "Jetzt"
        // A preview of -1 means no phase is previewed, so the page follows the clock again.
        assertEquals(-1, app.preview);
        assertTrue(screen().shows("Dein Tag"));
    }

    @Test public void idleAfterTwoMinutesUntouchedExceptWhileBusyAndWakingAgain() {
        start();
        // After 119 s without a touch the app is still awake; 2 s more crosses the two-minute
        // mark.
        idle(119000);
        assertFalse(app.idle);
        idle(2000);
        assertTrue(app.idle);
        assertTrue(screen().shows("Antippen zum Aufwachen"));
        assertEquals(0.12f, brightness(), 0.001f);
        // This tap lands on the ride's start, yet a tap while idle only wakes the app, so the page
        // stays at home (0).
        tap(230, 419);                               // wakes without starting the ride
        assertFalse(app.idle);
        assertEquals(0, app.page);
        assertEquals(0.65f, brightness(), 0.001f);
        app.page = 1;
        // While a sheet is open, 130 s pass without the app going idle.
        tap(208, 164);                               // a sheet is open
        idle(130000);
        assertFalse(app.idle);
        app.onBackPressed();                         // Back closes the sheet
        assertEquals(0, app.board.sheet);
        app.timer("start");
        // Moving lastTouch 130 s back simulates a long untouched span without waiting; a running
        // timer still keeps the app awake.
        app.lastTouch -= 130000;                     // the timer runs, untouched for long
        idle(100);
        assertFalse(app.idle);
        app.timer("reset");
        idle(121000);
        assertTrue(app.idle);
        // Back while idle only wakes the app and stays on page 1; a second Back goes home.
        app.onBackPressed();                         // Back wakes
        assertFalse(app.idle);
        assertEquals(1, app.page);
        app.onBackPressed();                         // then goes home
        assertEquals(0, app.page);
    }

    @Test public void remoteControlServesThePageAndObeysOnlyTheKey() throws Exception {
        startWithRemote();
        String key = app.remote.token;
        String[] page = http("GET", "/", null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("Syrania Fernbedienung"));
        assertEquals("401", http("GET", "/api/status", null, null)[0]);
        // Both a missing key and a key with one extra leading character are answered with 401.
        assertEquals("401", http("GET", "/api/status", "x" + key, null)[0]);
        JSONObject status = new JSONObject(http("GET", "/api/status", key, null)[1]);
        assertEquals("Leipzig", status.getString("city"));
        assertEquals(0, status.getInt("page"));
        // One POST can set the page and the phase together, and the reply carries the new phase.
        JSONObject day = new JSONObject(http("POST", "/api/control", key, "{\"page\":2,\"phase\":5}")[1]);
        assertEquals(2, app.page);
        assertEquals(5, day.getInt("phase"));
        http("POST", "/api/control", key, "{\"timer\":\"start\"}");
        assertTrue(app.running);
        http("POST", "/api/control", key, "{\"vehicle\":7}");
        assertEquals(7, app.vehicle);
        // Choosing vehicle 7 also switches the scene to 4.
        assertEquals(4, app.scene);
        http("POST", "/api/control", key, "{\"brightness\":30}");
        assertEquals(30, app.prefs.getInt("brightness", 0));
        assertEquals(0.30f, brightness(), 0.001f);
        http("POST", "/api/control", key, "{\"idle\":true}");
        assertTrue(app.idle);
        assertEquals(0.12f, brightness(), 0.001f);
        // A declared length of 4097 bytes is answered with 400 even though no body is sent, so the
        // length alone is refused.
        assertEquals("400", raw("POST /api/control HTTP/1.1\r\nAuthorization: Bearer " + key + "\r\nContent-Length: 4097\r\n\r\n")[0]);
    }
}
