package de.syrania.tablet;

import android.util.Log;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Runs one forecast request on the worker. Coordinates and generation are copied when the task is
 * made on the UI thread, so a reply for an old location can be recognised; the result goes back to
 * the UI thread as a FetchResultTask.
 */
class FetchTask implements Runnable {
    final MainActivity activity;
    final double lat, lon;
    final int reqGeneration;

    FetchTask(MainActivity activity) {
        this.activity = activity;
        lat = activity.lat;
        lon = activity.lon;
        reqGeneration = activity.generation;
    }

    @Override
    public void run() {
        JSONObject data = null; String error = "";
        try { data = activity.weather.fetch(lat, lon); }
        catch (Exception e) {
            Log.w("SyraniaTLS", "Weather fetch failed", e);
            error = e instanceof SSLException ? "Sichere Verbindung fehlgeschlagen. Datum und WLAN prüfen."
                : "Wetter nicht erreichbar. WLAN prüfen; wir versuchen es erneut.";
        }
        activity.ui.post(new FetchResultTask(this, data, error));
    }
}
