/*
 * Computes every moving element's state from elapsed time alone. sample clamps time to
 * Core.DURATION, derives camera distance and speed from a fixed speed profile, and converts them
 * to travelTime. From travelTime it computes smoothstep blends for launch, train arrival and final
 * arrival. sheep and horse then place each animal as a sum of sines around a baseline, blended
 * toward a fixed finish x, and overwrite the package-visible fields. The train methods read
 * private state left by the last sample call, so they give meaningful results only after it.
 */
package de.syrania.tablet;

/**
 * Deterministic snapshot of the journey at one elapsed time.  Sampling the
 * same timestamp always yields the same positions, speeds, animation frames
 * and arrival state without storing animation history.
 */
final class JourneyMotion {
    static final float TOTAL_DISTANCE = 8_960f;
    static final float CRUISE_SPEED = 80f;
    static final float BUFFER_WORLD = 9_720f;
    static final float FINISH_WORLD = 9_550f;
    static final float BUFFER_CLEARANCE = 28f;
    static final float BUFFER_SCREEN = 760f;
    static final float FINISH_SCREEN = 590f;
    static final float LEADER_FINISH_X = 820f;
    static final float FOLLOWER_FINISH_X = 660f;
    /**
     * Travel from Shaun's start position to the end, where camera distance 8,960 plus finish x 820
     * gives 9,780. The Bitzer value uses finish 660 and its lagged, offset start.
     */
    static final float SHAUN_TOTAL_TRAVEL = (float) (9_780d - sheepPosition(0));
    static final float BITZER_TOTAL_TRAVEL = (float) (9_620d
            - (sheepPosition(-0.95d) - 235d));
    static final float HORSE_STRIDE = 196f;

    private static final double TAU = Math.PI * 2d;
    private static final double ARRIVAL_START = 106d;
    private static final double ARRIVAL_LENGTH = 6d;
    /**
     * Rounding to whole cycles and dividing back gives strides that fit the run exactly, so the
     * gait phase is 0 both at the start and at the end.
     */
    static final int SHAUN_CYCLES = Math.round(SHAUN_TOTAL_TRAVEL / 88f);
    static final int BITZER_CYCLES = Math.round(BITZER_TOTAL_TRAVEL / 110f);
    static final float SHAUN_STRIDE = SHAUN_TOTAL_TRAVEL / SHAUN_CYCLES;
    static final float BITZER_STRIDE = BITZER_TOTAL_TRAVEL / BITZER_CYCLES;

    float cameraDistance;
    float cameraSpeed;
    float progress;
    float arrival;
    float bufferX;
    float finishX;
    float farDistance;
    float midDistance;
    boolean stopped;

    float shaunX;
    float shaunSpeed;
    float shaunDistance;
    float shaunPhase;
    int shaunFrame;
    float shaunHop;
    float shaunLean;
    float shaunLookBack;
    boolean shaunLooksBack;

    float bitzerX;
    float bitzerSpeed;
    float bitzerDistance;
    float bitzerPhase;
    int bitzerFrame;
    float bitzerHop;
    float bitzerLean;

    float horseX;
    float horseSpeed;
    float horseDistance;
    float horsePhase;
    int horseFrame;
    float horseHop;
    float secondHorseX;
    float secondHorseSpeed;
    float secondHorseDistance;
    float secondHorsePhase;
    int secondHorseFrame;
    float secondHorseHop;

    /**
     * Camera distance expressed in cruise-speed seconds. The motion curves below are functions of
     * it rather than of t.
     */
    private double travelTime;
    private double arrive;
    private double arriveDerivative;
    private double trainArrival;
    private double trainArrivalDerivative;
    private double launch;
    private double launchDerivative;

    void sample(long elapsed) {
        // The profile is a cosine ease-in over 0..4 s, cruise at 80 until 110 s, a cosine ease-out
        // until 118 s, then stopped. The pieces join: distance is 160 at 4 s and 8,640 at 110 s,
        // and 80 * 4 + 8,640 = 8,960 at 118 s, where speed reaches 0.
        double t = Math.max(0L, Math.min(Core.DURATION, elapsed)) / 1_000d;
        double distance;
        double speed;
        if (t < 4d) {
            double u = Math.PI * t / 4d;
            distance = CRUISE_SPEED * (t / 2d - Math.sin(u) * (2d / Math.PI));
            speed = CRUISE_SPEED * (1d - Math.cos(u)) / 2d;
        } else if (t < 110d) {
            distance = CRUISE_SPEED * (t - 2d);
            speed = CRUISE_SPEED;
        } else if (t < 118d) {
            double u = Math.PI * (t - 110d) / 8d;
            distance = CRUISE_SPEED * ((t - 110d) / 2d
                    + Math.sin(u) * (4d / Math.PI)) + 8_640d;
            speed = CRUISE_SPEED * (1d + Math.cos(u)) / 2d;
        } else {
            distance = TOTAL_DISTANCE;
            speed = 0d;
        }

        cameraDistance = (float) distance;
        cameraSpeed = (float) speed;
        progress = (float) (distance / TOTAL_DISTANCE);
        // These advance at 10% and 27% of the camera distance.
        farDistance = (float) (distance * 0.10d);
        midDistance = (float) (distance * 0.27d);
        // World positions minus camera distance. At the end these give 9,720 - 8,960 = 760 and
        // 9,550 - 8,960 = 590, matching BUFFER_SCREEN and FINISH_SCREEN.
        bufferX = (float) (BUFFER_WORLD - distance);
        finishX = (float) (FINISH_WORLD - distance);
        travelTime = distance / CRUISE_SPEED;

        // travelTime ends at 8,960 / 80 = 112, so arrive runs from travelTime 106 up to exactly 1
        // at the stop, and trainArrival (90..112) also finishes at 1. Each derivative is divided
        // by its window length so it is per travelTime second.
        double arriveLinear = (travelTime - ARRIVAL_START) / ARRIVAL_LENGTH;
        arrive = smoother(arriveLinear);
        arriveDerivative = smootherDerivative(arriveLinear) / ARRIVAL_LENGTH;
        arrival = (float) arrive;
        double trainLinear = (travelTime - 90d) / 22d;
        trainArrival = smoother(trainLinear);
        trainArrivalDerivative = smootherDerivative(trainLinear) / 22d;
        launch = smoother(travelTime / 8d);
        launchDerivative = smootherDerivative(travelTime / 8d) / 8d;
        // t <= 0 also counts as stopped, so the sheep show frame 0 before the start as well as
        // after the end.
        stopped = t <= 0d || t >= 118d;

        // These read travelTime, arrive and cameraSpeed, so they must follow the assignments
        // above.
        sheep(false);
        sheep(true);
        horse(false);
        horse(true);

        double cycle = travelTime % 14d;
        // Every 14 travel-seconds the look-back ramps up over 8..8.65, holds, and ramps down over
        // 10.6..11.25. It is scaled by 1 - arrive, so it fades out during arrival. E.g. cycle 9.5
        // before arrival gives 1.
        shaunLookBack = (float) (smoother((cycle - 8d) / 0.65d)
                * (1d - smoother((cycle - 10.6d) / 0.65d)) * (1d - arrive));
        shaunLooksBack = shaunLookBack >= 0.5f;
    }

    float trainLeft(float length) {
        // After launch the train sways around its cruise position, then eases
        // in so that its front ends at x = 732.
        double period = 38d;
        double clearance = Math.max(0f, length);
        double cruise = Math.sin(TAU * travelTime / period - 0.30d) * 35d + 290d;
        // Blends from x 160 toward the swaying cruise position as launch rises, then toward 732 -
        // length as trainArrival rises. At travelTime 0 it returns 160, which makes trainDistance
        // start at cameraDistance.
        double ready = launch * (cruise - 160d) + 160d;
        return (float) (ready + (732d - clearance - ready) * trainArrival);
    }

    float trainSpeed(float length) {
        double clearance = Math.max(0f, length);
        double angle = TAU * travelTime / 38d - 0.30d;
        double cruise = Math.sin(angle) * 35d + 290d;
        // 35 * TAU / 38
        double cruiseRate = Math.cos(angle) * 5.787144361875934;
        double lift = cruise - 160d;
        // This is the product-rule derivative of trainLeft with respect to travelTime. Multiplying
        // it by cameraSpeed / CRUISE_SPEED, the rate of travelTime, and adding the camera speed
        // gives the train's world speed.
        double rate = (launchDerivative * lift + launch * cruiseRate) * (1d - trainArrival)
                + (732d - clearance - (launch * lift + 160d)) * trainArrivalDerivative;
        return (float) (cameraSpeed * (rate / CRUISE_SPEED + 1d));
    }

    float trainDistance(float length) {
        return cameraDistance + trainLeft(length) - 160f;
    }

    float trainNose(float length) {
        return trainLeft(length) + Math.max(0f, length);
    }

    private static double sheepPosition(double t) {
        return 655d + 150d * Math.sin(TAU * t / 26d - 0.85d)
                + 28d * Math.sin(TAU * t / 41d + 0.6d);
    }

    private static double sheepDerivative(double t) {
        // 150 * TAU / 26 and 28 * TAU / 41
        return 36.24914600295915 * Math.cos(TAU * t / 26d - 0.85d)
                + 4.290955819537278 * Math.cos(TAU * t / 41d + 0.6d);
    }

    private void sheep(boolean bitzer) {
        double lag = bitzer ? 0.95d : 0d;
        double baseline = bitzer ? 235d : 0d;
        double finish = bitzer ? 660d : 820d;
        // Bitzer follows the same curve 0.95 travel-seconds behind and 235 further back.
        double goal = sheepPosition(travelTime - lag) - baseline;
        double velocity = sheepDerivative(travelTime - lag);
        // arrive blends the wandering position into the fixed finish x, and speed is the matching
        // derivative of that blend.
        double distance = goal + arrive * (finish - goal);
        double speed = velocity * (1d - arrive)
                + (finish - goal) * arriveDerivative;
        // By the chain rule, the on-screen rate times d(travelTime)/dt = cameraSpeed / 80, plus
        // the camera's own speed, gives the ground speed used for animation.
        double animationRate = cameraSpeed * (speed / CRUISE_SPEED + 1d);

        double sourceOrigin = sheepPosition(-lag) - baseline;
        // nose is 0 at the start and equals the total travel at the end, e.g. 8,960 + 820 -
        // sheepPosition(0) for Shaun, so phase is exactly 0 at both ends.
        float nose = (float) (cameraDistance + distance - sourceOrigin);
        int cycles = bitzer ? BITZER_CYCLES : SHAUN_CYCLES;
        float span = bitzer ? BITZER_TOTAL_TRAVEL : SHAUN_TOTAL_TRAVEL;
        double phase = unit(nose / span * cycles);
        int frame = stopped ? 0 : (int) Math.floor(phase * 8d) % 8;
        double contact = 0.5d - 0.5d * Math.cos(TAU * phase);
        // contact goes from 0 at phase 0 to 1 at phase 0.5. Hop amplitude follows the rate: e.g.
        // rate 80 gives 3.33, under Shaun's 3.6 cap.
        float hop = (float) (Math.min(bitzer ? 4.2d : 3.6d, animationRate / 24d)
                * contact);
        float lean = (float) (speed * 0.025d
                * Math.min(1d, animationRate / 25d));

        if (bitzer) {
            bitzerX = (float) distance;
            bitzerSpeed = (float) animationRate;
            bitzerDistance = nose;
            bitzerPhase = (float) phase;
            bitzerFrame = frame;
            bitzerHop = hop;
            bitzerLean = lean;
        } else {
            shaunX = (float) distance;
            shaunSpeed = (float) animationRate;
            shaunDistance = nose;
            shaunPhase = (float) phase;
            shaunFrame = frame;
            shaunHop = hop;
            shaunLean = lean;
        }
    }

    private static double horsePosition(double t, boolean follower) {
        return (follower ? 565d : 395d)
                + 53d * Math.sin(TAU * t / 32d - 0.60d
                - (follower ? 0.35d : 0d))
                + 16d * Math.sin(TAU * t / 49d + 0.4d);
    }

    private static double horseDerivative(double t, boolean follower) {
        // 53 * TAU / 32 and 16 * TAU / 49
        return 10.40652566501619 * Math.cos(TAU * t / 32d - 0.60d
                - (follower ? 0.35d : 0d))
                + 2.0516523452014974 * Math.cos(TAU * t / 49d + 0.4d);
    }

    private void horse(boolean follower) {
        double finish = follower ? LEADER_FINISH_X : FOLLOWER_FINISH_X;
        double goal = horsePosition(travelTime, follower);
        double velocity = horseDerivative(travelTime, follower);
        double distance = goal + arrive * (finish - goal);
        double speed = velocity * (1d - arrive)
                + (finish - goal) * arriveDerivative;
        double animationRate = cameraSpeed * (speed / CRUISE_SPEED + 1d);
        // As with the sheep, subtracting the start position makes nose 0 at travelTime 0.
        float nose = (float) (cameraDistance + distance
                - horsePosition(0d, follower));
        // The second horse runs 0.43 of a stride out of step with the first.
        double phase = unit(nose / HORSE_STRIDE
                + (follower ? 0.43d : 0d));
        // Below a rate of 0.8 the horse holds frame 0; otherwise the phase picks one of 4 frames.
        int frame = animationRate < 0.8d
                ? 0 : (int) Math.floor(phase * 4d) % 4;
        float hop = (float) ((0.5d - 0.5d * Math.cos(TAU * phase))
                * Math.min(4.5d, animationRate / 24d));

        if (follower) {
            secondHorseX = (float) distance;
            secondHorseSpeed = (float) animationRate;
            secondHorseDistance = nose;
            secondHorsePhase = (float) phase;
            secondHorseFrame = frame;
            secondHorseHop = hop;
        } else {
            horseX = (float) distance;
            horseSpeed = (float) animationRate;
            horseDistance = nose;
            horsePhase = (float) phase;
            horseFrame = frame;
            horseHop = hop;
        }
    }

    private static double unit(double v) {
        // Fractional part in 0..1, also for negative v; e.g. -0.25 becomes 0.75.
        return v - Math.floor(v);
    }

    private static double smoother(double value) {
        // Quintic smoothstep with zero slope and curvature at both ends. Inputs are clamped, so
        // values below 0 give 0 and values above 1 give 1, while 0.5 gives 0.5.
        value = Math.max(0d, Math.min(1d, value));
        return Math.max(0d, Math.min(1d,
                value * value * value * (value * (value * 6d - 15d) + 10d)));
    }

    private static double smootherDerivative(double value) {
        // Derivative of smoother. It is 0 outside the open interval because the clamp makes
        // smoother flat there, and 30 * 0.25 * 0.25 = 1.875 at 0.5.
        if (value <= 0d || value >= 1d) return 0d;
        return 30d * value * value * (value - 1d) * (value - 1d);
    }
}
