/*
 * Tests WeatherStore on Robolectric, mostly through its static helpers. forecast() builds a
 * forecast that passes validation, and each case changes one value so that invalid() can assert
 * that validate throws IOException. The other tests check the checksum wrapper in decode, the byte
 * limit of read, the hourly history that accept keeps, and how load picks between the two slot
 * files for one place.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherStoreTest {
    /**
     * The place every forecast claims. validate compares the forecast's lat and lon with the place
     * it is given.
     */
    static final double LAT = 51.3397, LON = 12.3731;
    /**
     * This is in milliseconds, unlike the unix-second times passed as time.
     */
    static final long FETCHED = 1_800_000_000_000L;
    final WeatherStore store = new WeatherStore(RuntimeEnvironment.getApplication());

    /**
     * Each daily column holds three entries, one per day, so all columns have equal length.
     */
    static JSONArray three(Object value) { return new JSONArray().put(value).put(value).put(value); }

    /** A valid forecast of the kind that fetch() returns, read at the unix time given. */
    static JSONObject forecast(long fetched, long time, double temperature) throws Exception {
        // Every day has a low of -3 below a high of 4 and a rain chance of 20, all inside the
        // ranges that validate checks.
        JSONObject daily = new JSONObject().put("time", three(time)).put("sunrise", three(time)).put("sunset", three(time))
            .put("temperature_2m_min", three(-3.0)).put("temperature_2m_max", three(4.0))
            .put("precipitation_probability_max", three(20)).put("weather_code", three(3));
        JSONObject current = new JSONObject().put("time", time).put("temperature_2m", temperature)
            .put("weather_code", 3).put("relative_humidity_2m", 80);
        return new JSONObject().put("lat", LAT).put("lon", LON).put("fetched", fetched).put("current", current).put("daily", daily);
    }

    static void invalid(JSONObject o) {
        assertThrows(IOException.class, () -> WeatherStore.validate(o, LAT, LON));
    }

    @Test public void validateChecksPlaceTimeAndRanges() throws Exception {
        // A current temperature of 65 is accepted, while 65.1 below is refused, so 65 is the
        // inclusive upper edge.
        WeatherStore.validate(forecast(FETCHED, 1_800_000_000L, 65), LAT, LON);
        // A longitude off by only 0.0001 is refused, so the forecast must match the requested
        // place at least to that precision.
        invalid(forecast(FETCHED, 0, 1).put("lon", LON + 0.0001));
        // FETCHED / 1000 gives 1,800,000,000, a seconds-sized value, and validate refuses it.
        invalid(forecast(FETCHED / 1000, 0, 1));
        invalid(forecast(FETCHED, 0, 65.1));
        invalid(forecast(FETCHED, 0, -90.1));
        // Each copy breaks one rule: weather code 100, humidity 101, a sunset column one entry
        // short, day 1's low of 5 above its high of 4, and rain chance 101.
        JSONObject o = forecast(FETCHED, 0, 1);
        o.getJSONObject("current").put("weather_code", 100); invalid(o);
        o = forecast(FETCHED, 0, 1);
        o.getJSONObject("current").put("relative_humidity_2m", 101); invalid(o);
        o = forecast(FETCHED, 0, 1);
        o.getJSONObject("daily").getJSONArray("sunset").remove(2); invalid(o);
        o = forecast(FETCHED, 0, 1);
        o.getJSONObject("daily").getJSONArray("temperature_2m_min").put(1, 5.0); invalid(o);
        o = forecast(FETCHED, 0, 1);
        o.getJSONObject("daily").getJSONArray("precipitation_probability_max").put(2, 101); invalid(o);
    }

    @Test public void decodeRefusesAPayloadThatDoesNotMatchItsChecksum() throws Exception {
        String payload = "{\"a\":1}";
        // The stored document wraps the payload as a string beside its sha256 from hash(). decode
        // parses the payload only when that hash matches.
        JSONObject doc = new JSONObject().put("payload", payload).put("sha256", WeatherStore.hash(payload));
        assertEquals(1, WeatherStore.decode(doc.toString()).getInt("a"));
        // Changing the payload after hashing must make decode throw.
        assertThrows(IOException.class, () -> WeatherStore.decode(doc.put("payload", "{\"a\":2}").toString()));
    }

    @Test public void readStopsPastItsLimitAndClosesTheStream() throws Exception {
        // 10000 bytes read with a limit of 10000 come back whole, so the limit itself is allowed.
        byte[] data = new byte[10000];
        assertEquals(10000, WeatherStore.read(new ByteArrayInputStream(data), 10000).length());
        boolean[] closed = {false};
        ByteArrayInputStream input = new ByteArrayInputStream(data) {
            @Override public void close() { closed[0] = true; }
        };
        // One byte over the limit throws, and the stream is still closed on that failing path.
        assertThrows(IOException.class, () -> WeatherStore.read(input, 9999));
        assertTrue(closed[0]);
    }

    @Test public void acceptKeepsTheFirstReadingOfEachHourForAWeekAtMost168() throws Exception {
        // 1,800,000,000 is already a multiple of 3600, so t equals it; the subtraction only
        // guarantees an hour boundary.
        long t = 1_800_000_000L - 1_800_000_000L % 3600;
        store.accept(forecast(FETCHED, t, 1));
        // Half an hour later falls in the same hour, so it is dropped and the first reading,
        // temperature 1, stays.
        store.accept(forecast(FETCHED, t + 1800, 2));
        assertEquals(1, store.history.length());
        assertEquals(1.0, store.history.getJSONObject(0).getDouble("temperature"), 0);
        // Hours 0 to 200 make 201 entries. The oldest 33 are dropped to reach 168, so index 0
        // holds hour 33 and index 167 holds hour 200.
        for (int h = 1; h <= 200; h++) store.accept(forecast(FETCHED, t + h * 3600L, h));
        assertEquals(168, store.history.length());
        assertEquals(t + 200 * 3600L, store.history.getJSONObject(167).getLong("time"));
        assertEquals(t + 33 * 3600L, store.history.getJSONObject(0).getLong("time"));
        // Hour 400 is 200 hours after the newest entry. Hours 33 to 200 all lie more than 168
        // hours back, so only the new reading remains.
        store.accept(forecast(FETCHED, t + 400 * 3600L, 9));
        assertEquals(1, store.history.length());
    }

    @Test public void loadTakesTheNewestValidSlotForThisPlaceOnly() throws Exception {
        // Two accepts, 60000 ms apart, produce two slots and two history hours. load must take the
        // newer one.
        store.accept(forecast(FETCHED, 1_800_000_000L, 1));
        store.accept(forecast(FETCHED + 60000, 1_800_003_600L, 2));
        store.load(LAT, LON);
        assertEquals(FETCHED + 60000, store.data.getLong("fetched"));
        assertEquals(2, store.history.length());
        // Overwriting weather-a.json with a mismatching checksum makes load fall back to FETCHED,
        // so the newer accept had gone to slot a.
        File newest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "weather-a.json");
        Files.write(newest.toPath(), "{\"payload\":\"{}\",\"sha256\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        store.load(LAT, LON);
        assertEquals(FETCHED, store.data.getLong("fetched"));
        // For another latitude, neither slot matches, and the history is cleared as well.
        store.load(LAT + 1, LON);
        assertNull(store.data);
        assertEquals(0, store.history.length());
    }
}
