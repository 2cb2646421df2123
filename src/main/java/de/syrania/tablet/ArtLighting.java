/*
 * Draws lighting over the scene art: window panes tinted for day or night, and a headlamp with a
 * beam, a ground glow and a lens. windows() builds one path of rounded panes in a layout's design
 * coordinates and scales it to the target size. glazing() takes that path, clips to it, fills a
 * backing colour and redraws the source bitmap through a day or night colour filter. Headlamp
 * works out all of its geometry and shaders once in its constructor, so beam() and lens() only
 * replay saved paths and paints.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/** Window glazing and headlamp lighting for the scene art, with day and night variants. */
final class ArtLighting {
    /**
     * The backing is filled inside the panes before the filtered bitmap is drawn, so wherever the
     * source is translucent this colour shows through.
     */
    static final Paint DAY_BACKING = paint(0xffb6c7c6);
    static final Paint NIGHT_BACKING = paint(0xffffd493);

    /**
     * LightingColorFilter multiplies each RGB channel by the matching channel of the first colour
     * and adds nothing, so the day glass can only darken or tint the source.
     */
    static final Paint DAY_GLASS = glass(new LightingColorFilter(0xffb7c7cd, 0));
    /**
     * Row-major 4×5 colour matrix: each output channel mixes the source R, G and B and adds the
     * fifth-column offset in 0–255 units, so dark source pixels are lifted too; the identity alpha
     * row keeps transparency unchanged.
     */
    static final Paint NIGHT_GLASS = glass(new ColorMatrixColorFilter(new float[] {
            0.50f, 0.55f, 0.20f, 0f, 112f,
            0.35f, 0.43f, 0.14f, 0f, 72f,
            0.18f, 0.20f, 0.08f, 0f, 28f,
            0f, 0f, 0f, 1f, 0f }));

    /**
     * Every paint in this class comes from here, with antialiased edges and bilinear sampling for
     * scaled bitmaps.
     */
    static Paint paint(int color) { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setColor(color); return p; }
    /**
     * The paint is opaque white so the bitmap keeps its own alpha and the colour filter alone sets
     * the tint.
     */
    static Paint glass(ColorFilter filter) { Paint p = paint(0xffffffff); p.setColorFilter(filter); return p; }


    /** Headlamp with a light beam, a ground glow and a lens, placed per scene layout. */
    static final class Headlamp {
        /**
         * Both paths are closed quadrilaterals in canvas coordinates, built once in the
         * constructor.
         */
        final Path beam = new Path(), core = new Path();
        /**
         * Paints that later get a shader stay white, so the gradient alone sets their colour and
         * alpha.
         */
        final Paint beamPaint = paint(0xffffffff), corePaint = paint(0xffffffff), haloPaint = paint(0xffffffff),
                groundPaint = paint(0xffffffff), rimPaint = paint(0xff555449), dayLens = paint(0xffffebba),
                nightLens = paint(0xfffff5db), hotspot = paint(0xffffffff);
        /**
         * x and y are the lamp centre in canvas pixels, rx and ry the lens radii, angle the lens
         * rotation in degrees, and halo the glow radius.
         */
        final float x, y, rx, ry, angle, halo;
        /**
         * lens and bezel are centred on the origin and drawn after translating to (x, y); ground
         * is in canvas coordinates.
         */
        final RectF lens, bezel, ground;
        /**
         * Layouts 0, 1, 2 and 6 have their own placements and any other value takes the fallback.
         * Both radii scale with width only, so for layout 0 at width 1000 the lens is 6.2 by 27.06
         * px whatever the height.
         */
        Headlamp(int layout, int width, int height, Rect bounds, float scale) {
            angle = layout == 2 ? 30f : 0f;
            float lx, ly;
            if (layout == 0) { lx = .95941377f; ly = .48816234f; rx = width * .00620068f; ry = width * .02705750f; }
            else if (layout == 1) { lx = .95145630f; ly = .32874830f; rx = width * .00416089f; ry = width * .03026135f; }
            else if (layout == 2) { lx = .95708156f; ly = .56266665f; rx = width * .00619933f; ry = width * .00800000f; }
            else if (layout == 6) { lx = .97683590f; ly = .47483870f; rx = width * .00591424f; ry = width * .03096774f; }
            else { lx = .96f; ly = .48f; rx = width * .006f; ry = width * .02f; }
            x = lx * width; y = ly * height; lens = new RectF(-rx, -ry, rx, ry);
            bezel = new RectF(-rx * 1.3f, -ry * 1.22f, rx * 1.3f, ry * 1.22f);
            // by sits 11 u below bounds.bottom, so the far ends of the beam, the core and the
            // ground glow follow the bottom edge of bounds rather than the lamp height.
            float u = bounds.width() / scale, bx = x + u * 145f, by = bounds.bottom + u * 11f;
            // Beam is a trapezoid from ±0.55 ry at the lamp to a far edge 145 u to the right; u is
            // bounds width over scale, so 290 px at scale 200 gives u = 1.45 and bx = x + 210.25.
            beam.moveTo(x, y - ry * .55f); beam.lineTo(bx, y - u * 12f); beam.lineTo(bx, by + u * 8f); beam.lineTo(x, y + ry * .55f); beam.close();
            // The core is narrower than the beam at the lamp (±0.30 ry against ±0.55 ry) and its
            // far edge, from by - 8u to by + 4u, lies inside the beam's far edge.
            core.moveTo(x, y - ry * .30f); core.lineTo(bx, by - u * 8f); core.lineTo(bx, by + u * 4f); core.lineTo(x, y + ry * .30f); core.close();
            // Both gradients run horizontally from the lamp to bx; CLAMP holds the last, fully
            // transparent stop beyond bx.
            beamPaint.setShader(new LinearGradient(x, y, bx, y, new int[] {0x38FFF0C8, 0x10FFE3A8, 0x00FFE3A8}, new float[] {0f, .6f, 1f}, Shader.TileMode.CLAMP));
            corePaint.setShader(new LinearGradient(x, y, bx, y, 0x30FFF0CD, 0x00FFF0CD, Shader.TileMode.CLAMP));
            // For layout 0 at width 1000 the larger radius is 27.06, so halo = 94.7 px.
            halo = Math.max(rx, ry) * 3.5f;
            int[] colors = {0x99FFEDB5, 0x36FFDF8A, 0x00FFDF8A};
            // Centred on the origin because lens() draws the halo after translating to (x, y).
            haloPaint.setShader(new RadialGradient(0, 0, halo, colors, new float[] {0f, .26f, 1f}, Shader.TileMode.CLAMP));
            // The glow covers 5% to 95% of the beam length and is 14 u tall, centred on by.
            ground = new RectF(x + .05f * (u * 145f), by - u * 7f, x + u * 145f * .95f, by + u * 7f);
            // Gradient of unit radius: beam() scales the canvas by half the width and half the
            // height of ground, so the unit circle becomes an ellipse filling ground.
            groundPaint.setShader(new RadialGradient(0, 0, 1f, 0x30FFE8A3, 0x00FFE8A3, Shader.TileMode.CLAMP));
        }
        /**
         * Draws whatever lightsOn says; the caller decides whether to call it at all.
         */
        void beam(Canvas canvas) {
            canvas.drawPath(beam, beamPaint); canvas.drawPath(core, corePaint);
            canvas.save(); canvas.translate(ground.centerX(), ground.centerY());
            canvas.scale(ground.width() / 2f, ground.height() / 2f);
            canvas.drawCircle(0, 0, 1f, groundPaint); canvas.restore();
        }
        /**
         * The halo is drawn before the rotation because a circle looks the same at any angle. Next
         * come the bezel as a rim, the lens, and a hotspot at 55% by 65% of the lens size; the
         * inner save keeps that scale from reaching the outer restore.
         */
        void lens(Canvas canvas, boolean lightsOn) {
            canvas.save(); canvas.translate(x, y); if (lightsOn) canvas.drawCircle(0, 0, halo, haloPaint);
            canvas.rotate(angle); canvas.drawOval(bezel, rimPaint); canvas.drawOval(lens, lightsOn ? nightLens : dayLens);
            canvas.save(); canvas.scale(.55f, .65f); canvas.drawOval(lens, hotspot); canvas.restore(); canvas.restore();
        }
    }


    /** Rounded window panes of the given layout, scaled from its design size to width × height. */
    static Path windows(int layout, int width, int height) {
        // For a layout not listed here the path stays empty, and glazing() then draws nothing.
        Path windows = new Path();
        // Each pane row is left, top, right, bottom and corner radius, in design pixels.
        float[][] panes; float designWidth, designHeight;
        if (layout == 0) { designWidth = 1774; designHeight = 887;
            panes = new float[][] {{139,376,235,448,13},{319,376,415,448,13},{636,375,734,447,13},
                    {817,375,916,447,13},{1151,311,1245,395,12}}; }
        else if (layout == 1) { designWidth = 2163; designHeight = 727;
            panes = new float[][] {{141,303,184,374,12},{238,303,282,373,12},{337,303,381,374,12},{437,302,481,373,12},
                    {537,303,581,373,12},{806,303,848,374,12},{903,302,947,374,12},{1003,303,1047,374,12},
                    {1103,303,1147,373,12},{1203,303,1246,373,12},{1412,261,1444,343,11},{1489,260,1521,343,11}}; }
        else if (layout == 2) { designWidth = 2097; designHeight = 750;
            panes = new float[][] {{112,304,139,378,5},{196,304,300,376,8},{337,304,476,376,8},{497,304,639,376,8},
                    {662,304,791,376,8},{827,304,870,376,8},{1003,304,1091,376,8},{1125,304,1264,376,8},
                    {1294,304,1465,376,8},{1499,304,1616,376,8},{1652,304,1698,376,8},{1752,304,1778,378,5}}; }
        else if (layout == 6) { designWidth = 2029; designHeight = 775;
            panes = new float[][] {{213,198,234,306,5},{302,198,322,307,5},{419,196,550,307,10},{623,196,755,307,10},
                    {828,196,964,307,10},{1042,196,1180,307,10},{1254,196,1390,307,10},{1463,196,1600,307,10},
                    {1703,198,1724,307,5},{1792,198,1814,307,5}}; }
        else return windows;
        for (float[] p : panes) pane(windows, p[0], p[1], p[2], p[3], p[4]);
        // Scaling is separate per axis, so the corner radii stretch too. Layout 0 at 887 × 443.5
        // scales by 0.5 both ways, and its first pane becomes 69.5, 188 to 117.5, 224 with radius
        // 6.5.
        Matrix matrix = new Matrix(); matrix.setScale(width / designWidth, height / designHeight); windows.transform(matrix); return windows;
    }
    static void pane(Path windows, float left, float top, float right, float bottom, float radius) {
        windows.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
    }

    /**
     * The empty check returns before save(), so no save is left unbalanced. The bitmap is drawn at
     * the origin with no destination rectangle, so the panes line up only if windows() was given
     * the bitmap's drawn size.
     */
    static void glazing(Canvas canvas, Bitmap source, Path windows, boolean lightsOn) {
        if (windows.isEmpty()) return;
        canvas.save(); canvas.clipPath(windows);
        // The backing must come before the bitmap, because drawing it afterwards would hide the
        // filtered glass.
        canvas.drawPath(windows, lightsOn ? NIGHT_BACKING : DAY_BACKING);
        canvas.drawBitmap(source, 0, 0, lightsOn ? NIGHT_GLASS : DAY_GLASS);
        canvas.restore();
    }
}
