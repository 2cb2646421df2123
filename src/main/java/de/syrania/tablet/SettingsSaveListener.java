/*
 * Validates the settings dialog and commits it to the activity, then persists it to preferences. A
 * change in coordinates triggers a weather reload and fetch. Afterwards it refreshes brightness,
 * remote state and the board, and closes the dialog. A parse or validation failure throws before
 * any field is assigned, shows a toast and leaves the dialog open.
 */
package de.syrania.tablet;

import android.view.View;
import android.widget.Toast;

import java.util.Arrays;
import java.util.TimeZone;

class SettingsSaveListener implements View.OnClickListener {
    final SettingsShowListener owner;

    SettingsSaveListener(SettingsShowListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            // A comma is accepted as the decimal separator; for example, "51,34" parses as 51.34.
            double lat = Double.parseDouble(owner.latitude.getText().toString().replace(',', '.'));
            double lon = Double.parseDouble(owner.longitude.getText().toString().replace(',', '.'));
            String place = owner.place.getText().toString().trim();
            String zone = owner.tz.getText().toString().trim();
            // The place must be 1 to 80 characters after trimming, and the zone must exactly match
            // an available TimeZone ID.
            if (!Core.coordinates(lat, lon) || place.length() == 0 || place.length() > 80
                    || !Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) throw new IllegalArgumentException();
            // This is an exact double comparison, made against the old values before they are
            // overwritten.
            boolean moved = lat != owner.activity.lat || lon != owner.activity.lon;
            owner.activity.city = place;
            owner.activity.lat = lat;
            owner.activity.lon = lon;
            owner.activity.zone = zone;
            // The stored brightness is the slider progress plus 5, so progress 0 gives 5.
            owner.activity.brightness = owner.bright.getProgress() + 5;
            owner.activity.scene = owner.land.getSelectedItemPosition();
            owner.activity.vehicle = owner.ride.getSelectedItemPosition();
            owner.activity.rotateScene = owner.rotate.isChecked();
            owner.activity.preview = owner.phasesSpinner.getSelectedItemPosition() - 1;
            // Coordinates are stored as strings. The boot and remote choices go only to
            // preferences, not to activity fields.
            owner.activity.prefs.edit().putString("city", owner.activity.city)
                    .putString("lat", "" + owner.activity.lat)
                    .putString("lon", "" + owner.activity.lon)
                    .putString("zone", owner.activity.zone)
                    .putInt("brightness", owner.activity.brightness)
                    .putInt("scene", owner.activity.scene)
                    .putInt("vehicle", owner.activity.vehicle)
                    .putBoolean("rotate", owner.activity.rotateScene)
                    .putBoolean("boot", owner.boot.isChecked())
                    .putBoolean("remote", owner.remoteBox.isChecked()).apply();
            if (moved) {
                // Bumping generation makes any fetch still in flight discard its result when it
                // arrives. Resetting lastFetch lets fetch start again.
                owner.activity.generation++;
                owner.activity.weather.load(owner.activity.lat, owner.activity.lon);
                owner.activity.lastFetch = 0;
                owner.activity.fetch();
            }
            if (owner.activity.preview >= 0) owner.activity.page = 2;
            owner.activity.applyBrightness();
            owner.activity.updateRemote();
            owner.activity.board.invalidate();
            owner.dialog.dismiss();
        } catch (Exception e) {
            Toast.makeText(owner.activity, "Bitte gültigen Ort, Koordinaten und Zeitzone eingeben.", Toast.LENGTH_LONG).show();
        }
    }
}
