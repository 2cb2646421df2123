/*
 * Checks the ride page by rendering the Board into a bitmap and finding figures by their colour.
 * The tests cover the timer's start, pause, finale and reset; where each vehicle's figure stands;
 * scene rotation between rounds; and the sky guests by time slot. ride() fixes the preview to
 * phase 2, so the sky colours do not depend on the time the test runs.
 */
package de.syrania.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RideTest extends AppHarness {
    /** The placeholder colours of the figures and the finale figures (src/main/assets). */
    static final int TRAIN = 0xffb5452f, HORSE = 0xff8b5a2b, SHAUN = 0xfff3ecd6, BITZER = 0xff6f5a44;
    /**
     * One colour per value of roundFinale, which indexes this array in the finale check.
     */
    static final int[] FINALE = {0xfff3ecd6, 0xffc8923c, 0xffe07b39};

    /** Left, right and mean x of the pixels in colour between y 250 and 520 (-1 with fewer than 400). */
    static float[] figure(Screen screen, int color) {
        // left starts at the right edge and right at 0, so the first matching pixel sets both.
        long sum = 0; int count = 0, left = 1024, right = 0;
        // Scans rows 250 to 519 and skips the columns left of 92, with a colour tolerance of 12.
        for (int y = 250; y < 520; y++) for (int x = 92; x < 1024; x++)
            if (near(screen.pixel(x, y), color, 12)) { sum += x; count++; left = Math.min(left, x); right = Math.max(right, x); }
        // With fewer than 400 matches the figure counts as absent, so a few stray pixels of a
        // similar colour cannot pass as a figure; the mean is sum over count, for example 400
        // pixels summing to 200000 give x = 500.
        return count < 400 ? new float[]{-1, -1, -1} : new float[]{left, right, sum / (float) count};
    }

    MainActivity ride() {
        start(); app.page = 1; app.preview = 2;      // a midday sky, whatever the clock says
        return app;
    }

    @Test public void timerRunsPausesEndsWithFinaleAndResets() {
        ride();
        assertTrue(screen().shows("Los!"));
        // The button at (362, 551) starts, pauses and continues the timer in turn.
        tap(362, 551);
        assertTrue(app.running);
        idle(30000);
        tap(362, 551);                               // "Pause"
        // elapsed stays frozen while paused: 10 s later it is unchanged.
        long paused = app.elapsed();
        idle(10000);
        assertEquals(paused, app.elapsed());
        assertTrue(screen().shows("Weiter"));
        tap(362, 551);
        // The 30 s before the pause plus the 93 s after it exceed the two-minute round, so the
        // timer has stopped by itself.
        idle(93000);
        Screen end = screen();
        assertFalse(app.running);
        assertTrue(end.shows("Nochmal") && end.shows("Geschafft!") && end.shows("0:00"));
        // All four station marks, 72 apart starting at x 484, are amber at the end of the round.
        for (int i = 0; i < 4; i++) assertEquals(app.board.amber, end.pixel(484 + i * 72, 551));
        assertTrue(near(end.pixel(650, 400), FINALE[app.roundFinale], 12));
        tap(890, 551);                               // "Neu"
        // Neu resets elapsed to 0, so the start button reads Los! again.
        assertEquals(0, app.elapsed());
        assertTrue(screen().shows("Los!"));
    }

    @Test public void eachKindOfRideDrawsItsFigureWhereItTravels() {
        ride();
        // Writing 40000 into accumulated gives 40 s of ride time without running the timer.
        app.accumulated = 40000;
        Screen train = screen();
        float[] body = figure(train, TRAIN);
        assertEquals(app.board.journeyX(40000), body[0], 8);
        // The train body's right edge lies 260 × 1.18 = 306.8 beyond its left edge, within 8
        // pixels.
        assertEquals(app.board.journeyX(40000) + 260 * 1.18f, body[1], 8);
        app.board.selectVehicle(3);
        Screen horses = screen();
        float horse = figure(horses, HORSE)[2];
        // With vehicle 3 the horses are drawn, and their mean x must lie between the two horse
        // positions, with 15 pixels of slack.
        assertTrue(horse > Math.min(app.board.chase.horseX, app.board.chase.secondHorseX) - 15);
        assertTrue(horse < Math.max(app.board.chase.horseX, app.board.chase.secondHorseX) + 15);
        app.board.selectVehicle(7);
        Screen chase = screen();
        // With vehicle 7, Shaun and Bitzer must each be within 25 pixels of their computed
        // positions.
        assertEquals(app.board.chase.shaunX, figure(chase, SHAUN)[2], 25);
        assertEquals(app.board.chase.bitzerX, figure(chase, BITZER)[2], 25);
    }

    @Test public void rotationMovesEachNewRoundToTheNextScene() {
        // The rotate preference is written before the activity starts, so the new activity picks
        // it up.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("rotate", true).commit();
        ride();
        // Each start followed by Neu advances the scene by one, and after scene 3 it wraps back to
        // 0.
        for (int expected : new int[]{1, 2, 3, 0}) {
            tap(362, 551); tap(890, 551);            // "Los!", then "Neu"
            assertEquals(expected, app.scene);
        }
        app.board.selectVehicle(3);
        // Selecting vehicle 3 moves to scene 4, and rotation then alternates between scenes 5 and
        // 4.
        assertEquals(4, app.scene);
        for (int expected : new int[]{5, 4}) {
            tap(362, 551); tap(890, 551);
            assertEquals(expected, app.scene);
        }
    }

    /** Pixels of the sky that differ when the guests are turned off. */
    int guestPixels(long elapsed) {
        app.accumulated = elapsed;
        // A surpriseOverride of -2 renders the sky without guests and -1 renders it with them; the
        // two renders are then compared.
        app.board.surpriseOverride = -2; Screen without = screen();
        app.board.surpriseOverride = -1; Screen with = screen();
        int differ = 0;
        // Samples every second pixel in both directions, over rows below 448 and columns from 92.
        for (int y = 0; y < 448; y += 2) for (int x = 92; x < 1024; x += 2)
            if (with.pixel(x, y) != without.pixel(x, y)) differ++;
        return differ;
    }

    @Test public void skyGuestsVisitInTheFirst24SecondsOfEachSlotAfterTheFirst() {
        ride();
        // 15 s falls in the first slot, which never has a guest.
        assertEquals(0, guestPixels(15000));
        for (long slot = 30000; slot < 120000; slot += 30000) {
            // Five seconds into each later slot, more than 50 sampled pixels differ; 25 s in, past
            // the 24 s window, none differ.
            assertTrue(guestPixels(slot + 5000) > 50);
            assertEquals(0, guestPixels(slot + 25000));
        }
    }
}
