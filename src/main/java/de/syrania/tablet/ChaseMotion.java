/*
 * Computes the chase poses from the time alone, with nothing carried over between calls. sample()
 * clamps the time, evaluates a fixed sum of sines for the leader, and evaluates the same curve
 * FOLLOW_DELAY earlier, shifted back by GAP, for the follower. From the distance each has covered
 * it then derives the walk-cycle frame, the hop height and the lean, overwriting every output
 * field.
 */
package de.syrania.tablet;

/** 120 s closed-form chase: Shaun at 665±175 px, Bitzer trailing by 245 px and following with 0.95 s of lag. */
final class ChaseMotion {
    static final float CAMERA_SPEED = 80f;
    static final float GAP = 245f;
    static final float FOLLOW_DELAY = 0.95f;
    private static final double TAU = Math.PI * 2.0;
    float shaunX, bitzerX, shaunSpeed, bitzerSpeed;
    float shaunHop, bitzerHop, shaunLean, bitzerLean;
    int shaunFrame, bitzerFrame;

    private static double position(double s) {
        double p = TAU * s;
        return 665.0 + 175.0 * Math.sin(p / 26.0 - 0.95)
                + 25.0 * Math.sin(p / 43.0 + 0.5);
    }
    /**
     * Exact derivative of position(), in px per second; its size never exceeds about 46, below
     * CAMERA_SPEED.
     */
    private static double velocity(double s) {
        double p = TAU * s;
        return TAU * 175.0 / 26.0 * Math.cos(p / 26.0 - 0.95)
                + TAU * 25.0 / 43.0 * Math.cos(p / 43.0 + 0.5);
    }

    void sample(long time) {
        double seconds = Math.max(0L, Math.min(Core.DURATION, time)) / 1000.0;
        shaunX = (float) position(seconds);
        bitzerX = (float) position(seconds - FOLLOW_DELAY) - GAP;
        shaunSpeed = (float) velocity(seconds) + CAMERA_SPEED;
        bitzerSpeed = (float) velocity(seconds - FOLLOW_DELAY) + CAMERA_SPEED;
        // The cycle counts distance covered, camera travel included, at 76 px per step;
        // subtracting position(0) makes it 0 at time 0.
        double shaunCycle = (CAMERA_SPEED * seconds + position(seconds) - position(0.0)) / 76.0;
        double bitzerCycle = (CAMERA_SPEED * seconds + position(seconds - FOLLOW_DELAY)
                - position(-FOLLOW_DELAY)) / 94.0 + 0.2;
        // The speed is always positive, so both cycles grow from 0 (0.2 for the follower) and the
        // frames stay within 0..3.
        shaunFrame = (int) (shaunCycle * 4.0) % 4;
        bitzerFrame = (int) (bitzerCycle * 4.0) % 4;
        shaunHop = (float) Math.abs(Math.sin(TAU * shaunCycle)) * (1.2f + shaunSpeed / 32f);
        bitzerHop = (float) Math.abs(Math.sin(TAU * bitzerCycle)) * (1.5f + bitzerSpeed / 29f);
        shaunLean = (shaunSpeed - CAMERA_SPEED) / 28f;
        bitzerLean = 2f + (bitzerSpeed - CAMERA_SPEED) / 17f;
    }
}
