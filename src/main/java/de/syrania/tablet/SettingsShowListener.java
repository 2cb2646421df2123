/*
 * Attaches the save handler to the parents' settings dialog once it is showing, and serves as the
 * holder through which SettingsSaveListener reaches the activity, the dialog and every input
 * field: place, coordinates, time zone, brightness, the three spinners and the three check boxes.
 */
package de.syrania.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

/**
 * Holds the parents' dialog and its fields. The positive button is wired once the dialog shows,
 * so invalid input keeps the dialog open.
 */
class SettingsShowListener implements DialogInterface.OnShowListener {
    /**
     * All fields are final and are set once in the constructor, so the save handler always reads
     * the same widgets that the dialog shows.
     */
    final MainActivity activity;
    final EditText place, latitude, longitude, tz;
    final SeekBar bright;
    final Spinner land, ride, phasesSpinner;
    final CheckBox rotate, boot, remoteBox;
    final AlertDialog dialog;

    SettingsShowListener(MainActivity activity, AlertDialog dialog, EditText place, EditText latitude,
            EditText longitude, EditText tz, SeekBar bright, Spinner land, Spinner ride,
            Spinner phasesSpinner, CheckBox rotate, CheckBox boot, CheckBox remoteBox) {
        this.activity = activity; this.dialog = dialog;
        this.place = place; this.latitude = latitude; this.longitude = longitude; this.tz = tz;
        this.bright = bright; this.land = land; this.ride = ride; this.phasesSpinner = phasesSpinner;
        this.rotate = rotate; this.boot = boot; this.remoteBox = remoteBox;
    }

    @Override
    public void onShow(DialogInterface d) {
        // Setting the listener directly on the button replaces the button's own click handling,
        // which is why this is done in onShow rather than through the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SettingsSaveListener(this));
    }
}
