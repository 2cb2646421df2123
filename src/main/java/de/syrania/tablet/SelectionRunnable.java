/*
 * Applies a pick from the board's selection sheet after haptic feedback.
 */
package de.syrania.tablet;

import android.view.HapticFeedbackConstants;

class SelectionRunnable implements Runnable {
    final MainActivity.Board board;
    final int selection;

    SelectionRunnable(MainActivity.Board board, int selection) {
        this.board = board;
        this.selection = selection;
    }

    @Override
    public void run() {
        board.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // On sheet 1 the pick is a vehicle. Otherwise it is stored as the scene under "scene", and
        // the sheet and settings are closed before wake.
        if(board.sheet == 1) board.selectVehicle(selection);
        else {
            board.activity.scene = selection;
            board.activity.prefs.edit().putInt("scene", board.activity.scene).apply();
            board.sheet = 0; board.activity.settingsOpen = false; board.activity.wake();
        }
    }
}
