/*
 * Schedules three short "surprise" visits per cycle and decides which visitor appears. reshuffle
 * builds a seeded random order of the day and night pools, and choice uses slot and progress to
 * pick that order's entry for the elapsed time. visitX and smooth give the horizontal position of
 * a visit as it progresses.
 */
package de.syrania.tablet;

import java.util.Random;

final class Surprises {
    static final long INTERVAL = 30000;
    static final long DURATION = 24000;
    static final int BALLOON = 0;
    static final int PLANE = 1;
    static final int BIRDS = 2;
    static final int KITE = 3;
    static final int UFO = 4;
    static final int SANDMAN = 5;
    static final int FIREFLIES = 6;
    static final int METEOR = 7;
    static final int BEE = 8;
    static final int BUTTERFLIES = 9;
    static final int OWL = 10;
    static final int ROCKET = 11;
    static final int COW = 12;
    static final int BATHTUB = 13;
    static final int DUCK_ALIEN = 14;
    static final int TOASTER = 15;
    static final int[] DAY_POOL = {BALLOON, PLANE, BIRDS, KITE, BEE, BUTTERFLIES, COW, BATHTUB};
    static final int[] NIGHT_POOL = {UFO, SANDMAN, FIREFLIES, METEOR, OWL, ROCKET, DUCK_ALIEN, TOASTER};
    final int[] day = new int[DAY_POOL.length];
    final int[] night = new int[NIGHT_POOL.length];

    Surprises(long seed) { reshuffle(seed); }

    void reshuffle(long seed) {
        Random random = new Random(seed);
        System.arraycopy(DAY_POOL, 0, day, 0, day.length);
        System.arraycopy(NIGHT_POOL, 0, night, 0, night.length);
        shuffle(day, random);
        shuffle(night, random);
        // Runs after both shuffles so that one seed always gives the same two orders.
        ensureOddVisitor(day, random);
        ensureOddVisitor(night, random);
    }

    // Makes sure one of the first three slots holds an odd visitor (COW and above)
    private static void ensureOddVisitor(int[] values, Random random) {
        for (int index = 0; index < 3; index++) {
            if (values[index] >= COW) return;
        }
        // Each pool holds two values at or above COW, so when none is in the first three slots
        // this scan always finds one at index 3 or later.
        int oddIndex = 3;
        while (values[oddIndex] < COW) oddIndex++;
        int replacement = random.nextInt(3);
        int value = values[replacement];
        values[replacement] = values[oddIndex];
        values[oddIndex] = value;
    }

    static boolean nightType(int type) {
        for (int value : NIGHT_POOL) if (value == type) return true;
        return false;
    }

    static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        // Smoothstep on the clamped input, for example 0.5 gives 0.25 × 2 = 0.5.
        return value * value * (3f - 2f * value);
    }

    static float visitX(float progress) {
        // Moves in from -160 to 600 during the first quarter, stays at 600 until 0.72, then leaves
        // to 1180 at progress 1.
        if (progress < .25f) return -160f + 760f * smooth(progress / .25f);
        if (progress < .72f) return 600f;
        return 600f + 580f * smooth((progress - .72f) / .28f);
    }

    private static void shuffle(int[] values, Random random) {
        // Fisher–Yates shuffle; each swap index is drawn from 0..index.
        for (int index = values.length - 1; index > 0; --index) {
            int swap = random.nextInt(index + 1);
            int value = values[index];
            values[index] = values[swap];
            values[swap] = value;
        }
    }

    // Three visits, one per interval after the first one
    static int slot(long elapsed) {
        // For example, 45000 ms gives 45000 / 30000 − 1 = 0. Anything under 30000 or from 120000
        // on gives -1.
        return elapsed < INTERVAL || elapsed >= 4 * INTERVAL ? -1 : (int) (elapsed / INTERVAL) - 1;
    }

    static float progress(long elapsed) {
        int slot = slot(elapsed);
        if (slot < 0) return -1f;
        // At 45000 ms, local is 15000, so progress is 0.625. At 56000 ms, local is 26000, which is
        // past DURATION, so it gives -1.
        long local = elapsed - (slot + 1) * INTERVAL;
        return local < DURATION ? local / (float) DURATION : -1f;
    }

    int choice(boolean nightSky, long elapsed) {
        int slot = slot(elapsed);
        // Also returns -1 in the gap after each 24-second visit.
        if (slot < 0 || progress(elapsed) < 0f) return -1;
        return (nightSky ? night : day)[slot];
    }
}
