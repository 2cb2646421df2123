/*
 * Maps horse vehicle numbers 3..5 to per-kind sprite data and turns distance travelled into an
 * animation frame. kind validates the number, and run and rest hand fixed per-kind constants to
 * ChaseSprites. frame divides distance by stride, which scales each kind's source stride to the
 * drawn body height.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;

/** Sprite sheets and gait timing for the three horse vehicles. */
final class HorseSprites {
    static final int FRAME_COUNT = 8;
    // Body height and stride per horse kind, in source pixels.
    private static final float[] HEIGHT = {344f, 326f, 322f};
    private static final float[] SOURCE_STRIDE = {184f, 174f, 180f};

    /**
     * Numbers outside 3..5 throw, and run, rest, stride and frame all pass through here, so each
     * of them rejects other vehicles.
     */
    private static int kind(int vehicle) {
        if (vehicle < 3 || vehicle > 5) {
            throw new IllegalArgumentException("Not a horse vehicle: " + vehicle);
        }
        return vehicle - 3;
    }

    static ChaseSprites run(int vehicle, Bitmap sheet) {
        switch (kind(vehicle)) {
            case 0:
                return new ChaseSprites(sheet, 1774, 887,
                        new float[]{238, 241, 238, 232, 240, 239, 234, 230},
                        new float[]{422, 422, 422, 423, 402, 402, 402, 402},
                        HEIGHT[0]);
            case 1:
                return new ChaseSprites(sheet, 1774, 887,
                        new float[]{232, 232, 230, 232, 233, 236, 227, 233},
                        new float[]{422, 423, 423, 423, 395, 394, 393, 396},
                        HEIGHT[1]);
            default:
                return new ChaseSprites(sheet, 1774, 887,
                        new float[]{239, 238, 236, 235, 241, 239, 238, 239},
                        new float[]{418, 418, 418, 419, 384, 385, 384, 385},
                        HEIGHT[2]);
        }
    }

    static ChaseSprites rest(int vehicle, Bitmap sheet) {
        switch (kind(vehicle)) {
            case 0:
                return ChaseSprites.single(sheet, 1536, 1024, 790f, 952f, 872f);
            case 1:
                return ChaseSprites.single(sheet, 1536, 1024, 800f, 937f, 779f);
            default:
                return ChaseSprites.single(sheet, 1536, 1024, 800f, 926f, 772f);
        }
    }

    /** Distance covered by one gallop cycle at the given body height. */
    static float stride(int vehicle, float bodyHeight) {
        int kind = kind(vehicle);
        // Scales proportionally and treats heights below 1 as 1. E.g. kind 0 drawn 172 high gets
        // 184 * 172 / 344 = 92.
        return SOURCE_STRIDE[kind] * Math.max(1f, bodyHeight) / HEIGHT[kind];
    }

    /** Sprite frame for the distance travelled; a cycle starts at frame 2. */
    static int frame(int vehicle, float distance, float bodyHeight) {
        double cycle = distance / stride(vehicle, bodyHeight);
        // The fractional part stays in 0..1 even for negative distance, because floor rounds down.
        double phase = cycle - Math.floor(cycle);
        int since = (int) Math.floor(phase * FRAME_COUNT);
        // With stride 92, distance 46 is half a cycle, giving since 4 and frame 6. since 6 and 7
        // wrap to frames 0 and 1.
        return (2 + since) % FRAME_COUNT;
    }
}
