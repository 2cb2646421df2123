/*
 * Runs the app against the process that standIn() starts before each test and that is destroyed
 * after it. The tests check that a fetch shows and stores the weather, and that a restart with the
 * process gone shows the cache. They also check that new coordinates drop the old data and fetch
 * again, that both the parents dialog and the remote control endpoint start a fetch, and that the
 * forecast and history pages draw from the stored data. Waits use await with a limit of 30.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WeatherTest extends AppHarness {
    /**
     * One test replaces this process midway, so down() destroys whichever one is current.
     */
    Process standIn;

    @Before public void up() throws Exception { standIn = standIn(); }
    @After public void down() { standIn.destroy(); }

    /**
     * Formats like the home page: German locale, no decimals and a degree sign, so 3.6 gives "4°".
     */
    String temperature() throws Exception {
        return String.format(Locale.GERMAN, "%.0f°", app.weather.data.getJSONObject("current").getDouble("temperature_2m"));
    }

    @Test public void fetchShowsAndStoresTheStandInsWeather() throws Exception {
        start();
        assertTrue(await(() -> app.weather.data != null, 30));
        JSONObject current = app.weather.data.getJSONObject("current");
        Screen home = screen();
        assertTrue(home.shows(temperature()));
        // Current time is in unix seconds, so it is multiplied by 1000 before app.clock formats it
        // as HH:mm.
        assertTrue(home.shows("Stand " + app.clock(current.getLong("time") * 1000, "HH:mm") + " · aktuell"));
        File files = app.getFilesDir();
        // A fetch is written to one of two slot files, so either file is enough here.
        assertTrue(new File(files, "weather-a.json").exists() || new File(files, "weather-b.json").exists());
        assertTrue(new File(files, "history.json").exists());
        // The first fetch adds exactly one hour to the history.
        assertEquals(1, app.weather.history.length());
    }

    @Test public void restartShowsTheCacheAndAMoveFetchesTheNewPlace() throws Exception {
        start();
        assertTrue(await(() -> app.weather.data != null, 30));
        String cached = temperature();
        // waitFor makes sure the process has exited before the restart, so the restart's fetch
        // fails and the cached reading must be shown.
        close(); standIn.destroy(); standIn.waitFor();
        start();
        assertTrue(await(() -> !app.fetching, 30));
        Screen home = screen();
        assertTrue(home.shows(cached));
        // This label marks cached data while a new fetch is pending.
        assertTrue(home.shows("Gespeichert · Verbindung wird erneuert"));
        standIn = standIn();
        AlertDialog dialog = parents();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, null);
        // Field 0 is the place, 1 the latitude and 2 the longitude, as in StartTest.
        fields.get(1).setText("-33.9");
        fields.get(2).setText("18.4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving new coordinates drops the old data at once, and the home page shows "—°" until
        // the new place's fetch arrives.
        assertNull(app.weather.data);
        assertTrue(screen().shows("—°"));
        assertTrue(await(() -> app.weather.data != null, 30));
        // The new data carries the new latitude, -33.9.
        assertEquals(-33.9, app.weather.data.getDouble("lat"), 0);
        assertTrue(screen().shows(temperature()));
    }

    @Test public void parentsAndRemoteEachStartAFetch() throws Exception {
        startWithRemote();
        assertTrue(await(() -> !app.fetching, 30));
        AlertDialog dialog = parents();
        // Clicking this item sets app.fetching before click returns.
        click(dialog, "Wetter jetzt aktualisieren");
        assertTrue(app.fetching);
        assertTrue(await(() -> !app.fetching, 30));
        dialog.dismiss();
        long before = app.lastFetch;
        // The POST carries the remote token and {"refresh":true}. Element 0 of the result is the
        // status, and lastFetch has already grown when http returns.
        assertEquals("200", http("POST", "/api/control", app.remote.token, "{\"refresh\":true}")[0]);
        assertTrue(app.lastFetch > before);
    }

    @Test public void forecastPageShowsThreeStoredDays() throws Exception {
        start();
        assertTrue(await(() -> app.weather.data != null, 30));
        // The tap lands on the first day tile and leads to page 3.
        tap(265, 514);                               // the first day tile
        assertEquals(3, app.page);
        Screen forecast = screen();
        JSONObject daily = app.weather.data.getJSONObject("daily");
        for (int d = 0; d < 3; d++) {
            // Each of the three days must show its weekday name (EEEE) and its "Tief" low, rounded
            // to whole degrees.
            assertTrue(forecast.shows(app.clock(daily.getJSONArray("time").getLong(d) * 1000, "EEEE")));
            assertTrue(forecast.shows(String.format(Locale.GERMAN, "Tief %.0f°", daily.getJSONArray("temperature_2m_min").getDouble(d))));
        }
    }

    @Test public void historyPageDrawsTheCurveFromTwoStoredHours() throws Exception {
        start();
        assertTrue(await(() -> app.weather.data != null, 30));
        tap(46, 457);                                // "Verlauf"
        assertEquals(4, app.page);
        assertTrue(screen().shows("Dein Wettertagebuch füllt sich stündlich."));
        // Parsing the string makes a separate copy, so the changes below do not touch
        // app.weather.data itself.
        JSONObject later = new JSONObject(app.weather.data.toString());
        JSONObject current = later.getJSONObject("current");
        // One hour later and 3 degrees warmer gives the history a second hour, so the empty-diary
        // message goes away.
        current.put("time", current.getLong("time") + 3600).put("temperature_2m", current.getDouble("temperature_2m") + 3);
        app.weather.accept(later);
        Screen history = screen();
        assertFalse(history.shows("Dein Wettertagebuch füllt sich stündlich."));
        // current now holds the second reading, so the expected label is 2 degrees above it, 5
        // above the first: a first reading of 10 gives 13 and then "15°".
        assertTrue(history.shows(String.format(Locale.GERMAN, "%.0f°", current.getDouble("temperature_2m") + 2)));
    }
}
