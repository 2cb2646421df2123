/*
 * Builds an emission overlay the same size as a source image, in which only listed window
 * rectangles can be coloured and everything else stays transparent. Rectangles are given in a
 * fixed 2172×724 reference space and scaled to the actual source size. PANES supplies explicit
 * rectangles. The OFFICE_X × OFFICE_Y grid adds a patterned subset of 4×8 windows. For each pixel
 * inside a rectangle, glass tests the source colour and returns either a tinted light colour or
 * transparent.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;
import android.graphics.Color;

final class LeipzigLighting {
    static final int SOURCE_WIDTH = 2172;
    static final int SOURCE_HEIGHT = 724;

    /**
     * Each entry holds x, y, width, height and a kind; glass treats kind 2 with its own colour
     * test and tint.
     */
    static final int[][] PANES = {
            {299, 562, 7, 59, 0}, {355, 562, 7, 59, 0}, {375, 562, 5, 59, 0},
            {744, 562, 8, 59, 0}, {763, 562, 6, 59, 0}, {796, 562, 5, 59, 0},
            {427, 578, 4, 14, 0}, {465, 578, 4, 14, 0}, {500, 578, 5, 14, 0},
            {538, 578, 5, 14, 0}, {574, 578, 5, 14, 0}, {610, 578, 5, 14, 0},
            {445, 605, 5, 15, 0}, {482, 605, 5, 15, 0}, {519, 605, 5, 15, 0},
            {558, 605, 4, 15, 0}, {594, 605, 4, 15, 0}, {990, 580, 8, 39, 0},
            {1393, 485, 19, 18, 2}, {1390, 581, 27, 52, 2},
            {1575, 548, 6, 17, 0}, {1603, 548, 3, 17, 0}, {1743, 549, 4, 16, 0},
            {1802, 548, 4, 17, 0}, {1828, 548, 4, 17, 0}, {1846, 548, 5, 17, 0},
            {1892, 549, 3, 17, 0}, {1918, 549, 4, 17, 0}, {1951, 550, 3, 16, 0},
            {1575, 583, 6, 16, 0}, {1603, 583, 3, 16, 0}, {1637, 583, 4, 16, 0},
            {1659, 583, 7, 16, 0}, {1683, 583, 6, 16, 0}, {1712, 583, 4, 16, 0},
            {1802, 583, 4, 16, 0}, {1828, 583, 4, 16, 0}, {1846, 583, 5, 16, 0},
            {1866, 583, 4, 16, 0}, {1892, 583, 4, 16, 0}, {1918, 583, 4, 16, 0}
    };
    static final int[] OFFICE_X = {1183, 1192, 1200, 1209, 1217, 1225, 1234, 1242, 1251};
    static final int[] OFFICE_Y = {231, 248, 264, 280, 297, 313, 330, 347,
            363, 380, 396, 411, 427, 443, 458, 474, 490, 506};

    static Bitmap cityEmission(Bitmap source) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // row must hold the widest scaled pane. The widest pane is 27 units, and 30 units plus 2
        // pixels covers floor/ceil rounding. For a source 1086 wide this gives ceil(15) + 2 = 17.
        int[] row = new int[Math.max(1, (int) Math.ceil(source.getWidth() * 30 / (float) SOURCE_WIDTH) + 2)];
        for (int i = 0; i < PANES.length; i++) {
            int[] p = PANES[i];
            pane(source, out, row, p[0], p[1], p[2], p[3], p[4], i);
        }
        int index = 0;
        for (int yi = 0; yi < OFFICE_Y.length; yi++) {
            for (int xi = 0; xi < OFFICE_X.length; xi++, index++) {
                // Light only a scattered subset of the office windows.
                if ((xi * 3 + yi * 5) % 11 < 4) pane(source, out, row, OFFICE_X[xi], OFFICE_Y[yi], 4, 8, 1, index);
            }
        }
        return out;
    }

    private static void pane(Bitmap source, Bitmap out, int[] row, int x, int y, int w, int h, int kind, int seed) {
        // floor and ceil widen the rectangle to whole pixels, and the result is clamped to the
        // image.
        int left = Math.max(0, (int) Math.floor(x * source.getWidth() / (float) SOURCE_WIDTH));
        int right = Math.min(source.getWidth(), (int) Math.ceil((x + w) * source.getWidth() / (float) SOURCE_WIDTH));
        int top = Math.max(0, (int) Math.floor(y * source.getHeight() / (float) SOURCE_HEIGHT));
        int bottom = Math.min(source.getHeight(), (int) Math.ceil((y + h) * source.getHeight() / (float) SOURCE_HEIGHT));
        int width = right - left;
        if (width <= 0) return;
        for (int yy = top; yy < bottom; yy++) {
            source.getPixels(row, 0, width, left, yy, width, 1);
            for (int xx = 0; xx < width; xx++) {
                // The pixel centre is mapped back to reference space. Edge pixels whose centre
                // falls outside the rectangle are written as 0.
                float sx = (left + xx + 0.5f) * SOURCE_WIDTH / source.getWidth();
                float sy = (yy + 0.5f) * SOURCE_HEIGHT / source.getHeight();
                row[xx] = sx >= x && sx < x + w && sy >= y && sy < y + h ? glass(row[xx], kind, seed) : 0;
            }
            out.setPixels(row, 0, width, left, yy, width, 1);
        }
    }

    private static int glass(int color, int kind, int seed) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Pixels that are not nearly opaque, or not bluish relative to green, never glow.
        if (Color.alpha(color) < 242 || b < 0.82f * g) return 0;
        if (kind == 1) {
            if (r > 130 || b < 1.15f * r || g < 1.05f * r) return 0;
            // kind 1 gives a warm tint, with alpha and green varying by seed % 3.
            return Color.argb(162 + seed % 3 * 8, 255, 210 + seed % 3 * 4, 143);
        }
        if (kind == 2) {
            if (r > 175 || b < 1.05f * r || g < 1.08f * r) return 0;
            return Color.argb(100, 168, 216, 225);
        }
        if (r < 22 || g < 22 || b < 20 || Math.max(r, Math.max(g, b)) > 165
                || r > 1.5f * g || g > 1.5f * r) return 0;
        // Example: seed 5 gives alpha 167, green 205 and blue 139.
        return Color.argb(158 + seed % 4 * 9, 255, 200 + seed % 4 * 5, 125 + seed % 3 * 7);
    }
}
