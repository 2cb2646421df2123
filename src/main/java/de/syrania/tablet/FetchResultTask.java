/*
 * Applies one finished weather fetch to the shared activity state. It clears the fetching and busy
 * flags, discards results from a superseded generation, stores either the data or the failure
 * text, and then redraws the board.
 */
package de.syrania.tablet;

import org.json.JSONObject;

class FetchResultTask implements Runnable {
    final FetchTask owner;
    final JSONObject value;
    final String failure;

    FetchResultTask(FetchTask owner, JSONObject value, String failure) {
        this.owner = owner;
        this.value = value;
        this.failure = failure;
    }

    @Override
    public void run() {
        // Once the activity is closed nothing is touched, not even the busy flags.
        if(owner.activity.closed) return;
        owner.activity.fetching = false;
        owner.activity.weather.busy = false;
        // A newer request was started meanwhile; drop this result and allow refetching.
        if(owner.reqGeneration != owner.activity.generation) {
            owner.activity.lastFetch = 0; return;
        }
        // If accept throws, the fetched JSON is still kept as data, with an error message beside
        // it so the board can show both.
        if(value != null) try {
            owner.activity.weather.accept(value);
        } catch(Exception e) {
            owner.activity.weather.data = value;
            owner.activity.weather.error = "Wetter geladen, Speicherung fehlgeschlagen.";
        } else
            owner.activity.weather.error = failure;
        owner.activity.board.invalidate();
    }
}
