/*
 * Builds light-emission bitmaps from a scenery mask. City emission is delegated to
 * LeipzigLighting. Meadow emission scales each source-space pane box in MEADOW_PANES to the mask's
 * size and lights only qualifying mask pixels inside those boxes. The result has the mask's
 * dimensions, and only pixels within the scaled pane boxes are written.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Emitted-light layers for the journey scenery. */
final class JourneyLighting {
    static final int SOURCE_WIDTH = 2_172;
    static final int SOURCE_HEIGHT = 724;

    /** Pane boxes {x, y, width, height, tone} in 2,172 x 724 source pixels. */
    static final int[][] MEADOW_PANES = {
            {675, 407, 10, 15, 3},
            {2_056, 405, 3, 10, 3},
    };

    static Bitmap cityEmission(Bitmap mask) {
        return LeipzigLighting.cityEmission(mask);
    }

    /** Emission layer for the meadow panes. */
    static Bitmap meadowEmission(Bitmap mask) {
        return registeredEmission(mask, MEADOW_PANES);
    }

    private static Bitmap registeredEmission(Bitmap mask, int[][] paneBoxes) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        Bitmap emission = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The shared row buffer must hold the widest scaled pane. Flooring the left edge and
        // ceiling the right can each add a pixel, hence the +2. E.g. a pane 10 wide on a
        // 1,086-wide mask needs 5 + 2 = 7.
        int maxColumns = 1;
        for (int[] pane : paneBoxes) {
            maxColumns = Math.max(maxColumns,
                    (int) Math.ceil(pane[2] * width / (float) SOURCE_WIDTH) + 2);
        }
        int[] row = new int[maxColumns];
        for (int paneIndex = 0; paneIndex < paneBoxes.length; paneIndex++) {
            int[] pane = paneBoxes[paneIndex];
            // Boxes are widened outward and clipped to the bitmap. Pixels added by this widening
            // are rejected below unless their centre maps back inside the box.
            int left = Math.max(0, (int) Math.floor(pane[0] * width / (float) SOURCE_WIDTH));
            int right = Math.min(width, (int) Math.ceil((pane[0] + pane[2]) * width / (float) SOURCE_WIDTH));
            int top = Math.max(0, (int) Math.floor(pane[1] * height / (float) SOURCE_HEIGHT));
            int bottom = Math.min(height, (int) Math.ceil((pane[1] + pane[3]) * height / (float) SOURCE_HEIGHT));
            int columns = right - left;
            if (columns <= 0) continue;
            for (int sy = top; sy < bottom; sy++) {
                mask.getPixels(row, 0, columns, left, sy, columns, 1);
                for (int dx = 0; dx < columns; dx++) {
                    int sx = left + dx;
                    // Pixel centres are mapped back into source coordinates to test membership in
                    // the unscaled pane box.
                    float sampleX = (sx + 0.5f) * SOURCE_WIDTH / width;
                    float sampleY = (sy + 0.5f) * SOURCE_HEIGHT / height;
                    row[dx] = sampleX >= pane[0] && sampleX < pane[0] + pane[2]
                            && sampleY >= pane[1] && sampleY < pane[1] + pane[3]
                            ? emission(row[dx], sampleX, sampleY, pane[4], paneIndex) : 0;
                }
                // Pixels outside the box or failing the colour test are written as 0, which is
                // fully transparent.
                emission.setPixels(row, 0, columns, left, sy, columns, 1);
            }
        }
        return emission;
    }

    private static int emission(int mask, float sx, float sy, int tone, int paneIndex) {
        int red = Color.red(mask);
        int green = Color.green(mask);
        int blue = Color.blue(mask);
        // Only nearly opaque mask pixels, alpha 242 or more, can emit, and tone 3 is the only tone
        // that produces light.
        if (Color.alpha(mask) < 242) return 0;
        if (tone == 3) {
            // Only warm, mid-bright opaque pixels light up.
            boolean interior = red >= 20 && green >= 17 && blue >= 12
                    && Math.max(red, Math.max(green, blue)) <= 135;
            // E.g. mask colour (100, 90, 60) passes: its maximum of 100 is within 135, and green
            // 90 is within both 116 and 138, so it gets the fixed translucent warm colour.
            boolean warm = green <= red * 1.16f && green <= blue * 2.3f;
            if (!interior || !warm) return 0;
            return Color.argb(174, 255, 204, 125);
        }
        return 0;
    }

}
