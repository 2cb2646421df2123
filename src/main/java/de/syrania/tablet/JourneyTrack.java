/*
 * Renders a horizontally scrolling track band from 92 to 1024 wide and from TOP to 514 high. On
 * first use, ensure paints one seamless tile: a wavy gravel bed, thousands of seeded pebbles,
 * slanted planks with small fittings. It paints this into a bitmap at DETAIL times resolution and
 * wraps it in a repeating BitmapShader on the fill paint. Each draw then scrolls that shader by
 * cameraX and fills an outline ending just past bufferX. Layered lines are stroked over it. After
 * release frees the bitmap, the next draw rebuilds everything.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

final class JourneyTrack {
    /**
     * The band spans TOP to 514, which is 64 units and matches TILE_HEIGHT.
     */
    static final int TOP = 450;
    static final int TILE_WIDTH = 688;
    static final int TILE_HEIGHT = 64;
    /**
     * The tile is painted at twice the size, and draw scales it back down by 1/DETAIL so edges
     * stay sharp.
     */
    static final int DETAIL = 2;

    /**
     * A null or recycled texture makes ensure rebuild the tile and the shader.
     */
    Bitmap texture;
    private BitmapShader shader;
    /**
     * This is the field fill that carries the shader. ensure declares a local fill that shadows
     * it.
     */
    private final Paint fill = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint rail = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path outline = new Path();

    void draw(Canvas canvas, float cameraX, float bufferX, boolean night) {
        ensure();
        float offset = cameraX % TILE_WIDTH;
        // Java's remainder keeps the sign, so a negative cameraX is wrapped into 0..687. For
        // example, -100 gives -100, which becomes 588.
        if (offset < 0) {
            offset += TILE_WIDTH;
        }
        matrix.setScale(1f / DETAIL, 1f / DETAIL);
        // Texture x 0 lands at screen x 92 - offset, so a growing cameraX moves the texture left.
        matrix.postTranslate(92f - offset, TOP);
        shader.setLocalMatrix(matrix);
        // The band reaches 75 units past bufferX, capped at the right clip edge; e.g. bufferX 10
        // gives end 85, left of 92, so nothing is drawn.
        float end = Math.min(1024f, bufferX + 75f);
        if (end <= 92f) {
            return;
        }
        // The outline is a rectangle from 92 to end whose right side bulges outward, up to 24
        // units past end, through two cubics that meet at y 482.
        outline.rewind();
        outline.moveTo(92f, TOP);
        outline.lineTo(end, TOP);
        outline.cubicTo(end + 17f, 455f, end + 24f, 472f, end + 22f, 482f);
        outline.cubicTo(end + 20f, 497f, end + 13f, 509f, end, 514f);
        outline.lineTo(92f, 514f);
        outline.close();

        canvas.save();
        // The clip keeps the bulge and the rails inside 92..1024 even when end is near 1024.
        canvas.clipRect(92, TOP, 1024, 514);
        canvas.drawPath(outline, fill);
        // Each group of lines paints a shadow, then a body, then a highlight. Later lines cover
        // earlier ones, so the order sets the look.
        rail.setStrokeCap(Paint.Cap.BUTT);
        stroke(canvas, 92f, 475.1f, end, 475.1f, 2.4f, 0xFF45483F);
        stroke(canvas, 92f, 474f, end, 474f, 2.0f, 0xFF8B948D);
        stroke(canvas, 92f, 473.35f, end, 473.35f, 0.75f, 0xFFD1D5C9);
        stroke(canvas, 92f, 493f, end, 493f, 2.2f, 0x902C3029);
        stroke(canvas, 92f, 491.9f, end, 491.9f, 3.0f, 0xFF444C46);
        stroke(canvas, 92f, 490.9f, end, 490.9f, 2.1f, 0xFF9AA69C);
        stroke(canvas, 92f, 490.15f, end, 490.15f, 0.85f, 0xFFE0E2CE);
        canvas.restore();
    }

    /**
     * All strokes share the rail paint, so each call overwrites its colour and width.
     */
    private void stroke(Canvas canvas, float x1, float y1, float x2, float y2, float width, int color) {
        rail.setColor(color);
        rail.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, rail);
    }

    private void ensure() {
        if (texture != null && !texture.isRecycled()) return;
        texture = Bitmap.createBitmap(TILE_WIDTH * DETAIL, TILE_HEIGHT * DETAIL, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(texture);
        c.scale(DETAIL, DETAIL);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        RectF ellipse = new RectF();
        // A fixed seed makes every rebuild produce the same pebble layout.
        Random rand = new Random(0x57465438L);

        // The path runs along the upper edge from left to right in steps of 2, then back along the
        // lower edge. Both edges are sine sums with whole periods over TILE_WIDTH, so x 0 and x
        // 688 match and the tile repeats without a seam.
        path.moveTo(0, upper(0));
        for (int x = 2; x <= TILE_WIDTH; x += 2) path.lineTo(x, upper(x));
        for (int x = TILE_WIDTH; x >= 0; x -= 2) path.lineTo(x, lower(x));
        path.close();

        fill.setShader(new LinearGradient(0, 8, 0, 61,
                new int[]{0xFF716A5A, 0xFFAEA28B, 0xFF948773, 0xFF635E50},
                new float[]{0f, 0.35f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        c.drawPath(path, fill);
        // The gradient is removed so later solid colours are not overridden.
        fill.setShader(null);

        int[] pebbleColors = {0xFFA89F8B, 0xFF817C6C, 0xFFC2B49A,
                0xFF706E62, 0xFF928F7E, 0xFFB7B5A0,
                0xFF8A806B, 0xFFD0C5AC};
        for (int i = 0; i < 5400; i++) {
            float px = rand.nextFloat() * TILE_WIDTH;
            float py = 3 + rand.nextFloat() * 60;
            // inside is the depth within the bed plus a 2-unit margin. For example, py 9 against
            // an upper edge of 8.3 gives 2.7, so alpha is 229. A negative value skips the pebble.
            // Pebbles fade over the outer 3 units.
            float inside = Math.min(py - upper(px) + 2, lower(px) - py + 2);
            if (inside <= 0) continue;
            int alpha = (int) (255 * Math.min(1f, inside / 3f));
            float width = 0.55f + rand.nextFloat() * 1.65f;
            float height = 0.30f + rand.nextFloat() * 1.0f;
            int color = pebbleColors[rand.nextInt(pebbleColors.length)];
            pebble(c, fill, path, px, py, width, height, color, alpha);
            // Repeat pebbles that cross the tile edge on the opposite side so the texture tiles seamlessly.
            if (px < width + 1) pebble(c, fill, path, px + TILE_WIDTH, py, width, height, color, alpha);
            if (px > TILE_WIDTH - width - 1) pebble(c, fill, path, px - TILE_WIDTH, py, width, height, color, alpha);
        }

        // The planks are spaced 43 apart, and 16 of them span exactly 688. The extra i = -1 and i
        // = 16 draw the planks that cross the left and right tile edges.
        for (int i = -1; i <= 16; i++) {
            float left = 12 + i * 43;
            // The double modulo keeps variant in 0..2 for negative i; for example, i = -1 gives 2.
            int variant = ((i % 3) + 3) % 3;
            path.rewind();
            path.moveTo(left - 1f, 13.5f);
            path.lineTo(left + 13f, 12.6f);
            path.lineTo(left + 19f, 54.1f);
            path.lineTo(left + 4f, 55.2f);
            path.close();
            fill.setColor(0x70332C22);
            // The shadow copy is drawn shifted by (1.25, 1.45) before the plank itself covers most
            // of it.
            c.save();
            c.translate(1.25f, 1.45f);
            c.drawPath(path, fill);
            c.restore();
            fill.setShader(new LinearGradient(left, 0, left + 19f, 0,
                    new int[]{0xFF887452, 0xFF645139,
                            0xFF4D4030, 0xFF6F5D41},
                    null, Shader.TileMode.CLAMP));
            c.drawPath(path, fill);
            fill.setShader(null);

            fill.setStrokeWidth(0.75f);
            fill.setColor(0xFFA18B65);
            c.drawLine(left - 0.1f, 14.4f, left + 4.8f, 53.5f, fill);
            fill.setColor(0xFF392F25);
            fill.setStrokeWidth(0.75f);
            c.drawLine(left + 13f, 13.8f, left + 18.7f, 53.8f, fill);
            for (int lamella = 0; lamella < 6; lamella++) {
                float x = left + 1.4f + lamella * 2.05f;
                fill.setColor(lamella % 2 == 0 ? 0x80513E2B : 0x658F7753);
                fill.setStrokeWidth(lamella % 3 == 0 ? 0.55f : 0.35f);
                path.rewind();
                path.moveTo(x, 14.0f + variant * 0.4f);
                path.cubicTo(x + 1f, 24f, x + 5f, 39f, x + 5.8f, 53.1f);
                c.drawPath(path, strokePaint(fill));
                fill.setStyle(Paint.Style.FILL);
            }
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(0.6f);
            fill.setColor(0x8A312C21);
            ellipse.set(left + 6.1f, 29 + 2 * variant, left + 9.4f, 35 + 2 * variant);
            c.drawOval(ellipse, fill);
            fill.setStyle(Paint.Style.FILL);

            fill.setStrokeWidth(0.65f);
            fill.setColor(0xFF382E23);
            c.drawLine(left + 4.5f, 53.2f, left + 17.7f, 52.5f, fill);

            chair(c, fill, path, left + 8.5f, 24f);
            chair(c, fill, path, left + 11.2f, 41f);
        }

        // The shader repeats horizontally and clamps vertically. It is set on the field fill, not
        // on the local paint.
        shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        this.fill.setShader(shader);
    }

    /**
     * strokePaint changes the given paint and returns that same paint.
     */
    private static Paint strokePaint(Paint p) {
        p.setStyle(Paint.Style.STROKE);
        return p;
    }

    /**
     * The top edge stays within about 8.3 ± 2.45, that is 5.85 to 10.75.
     */
    private static float upper(float x) {
        double u = x * Math.PI * 2 / TILE_WIDTH;
        return 8.3f + 1.3f * (float) Math.sin(u * 16) + 1.15f * (float) Math.sin(u * 5);
    }

    /**
     * The bottom edge stays within about 58.4 ± 2.8, that is 55.6 to 61.2.
     */
    private static float lower(float x) {
        double u = x * Math.PI * 2 / TILE_WIDTH;
        return 58.4f + 1.6f * (float) Math.sin(u * 11 + 0.8) + 1.2f * (float) Math.sin(u * 3);
    }

    /**
     * pebble draws an irregular five-point shape three times: an offset shadow, a body and a
     * highlight line. It reuses the caller's path and overwrites whatever that path held.
     */
    private static void pebble(Canvas c, Paint p, Path path, float x, float y, float rx, float ry, int color, int alpha) {
        path.rewind();
        path.moveTo(x - rx, y - ry * 0.45f);
        path.lineTo(x - rx * 0.2f, y - ry);
        path.lineTo(x + rx * 0.9f, y - ry * 0.4f);
        path.lineTo(x + rx, y + ry * 0.4f);
        path.lineTo(x - rx * 0.3f, y + ry);
        path.close();
        // The shadow's opacity is one third of alpha; for example, 255 gives 85.
        p.setColor(Color.argb(alpha * 85 / 255, 42, 39, 32));
        path.offset(0.48f, 0.6f);
        c.drawPath(path, p);
        path.offset(-0.48f, -0.6f);
        // alpha replaces the colour's own alpha byte, which keeps the palette's RGB.
        p.setColor((alpha << 24) | (color & 0x00FFFFFF));
        c.drawPath(path, p);
        p.setColor(Color.argb(alpha * 110 / 255, 235, 223, 196));
        p.setStrokeWidth(0.33f);
        c.drawLine(x - rx * 0.55f, y - ry * 0.35f, x + rx * 0.2f, y - ry * 0.65f, p);
    }

    /**
     * chair draws a dark quad with a light top edge and four two-tone dots at x ± 4.5 and y ± 2.
     */
    private static void chair(Canvas c, Paint p, Path path, float x, float y) {
        path.rewind();
        path.moveTo(x - 7f, y - 3f);
        path.lineTo(x + 6f, y - 3.3f);
        path.lineTo(x + 7f, y + 3.1f);
        path.lineTo(x - 6f, y + 3.5f);
        path.close();
        p.setColor(0xFF3C4038);
        c.drawPath(path, p);
        p.setStrokeWidth(0.55f);
        p.setColor(0xFF99947D);
        c.drawLine(x - 6.2f, y - 2.5f, x + 5.7f, y - 2.8f, p);
        for (int side = -1; side <= 1; side += 2) {
            float rx = x + side * 4.5f;
            for (float ry : new float[]{y - 2f, y + 2f}) {
                p.setColor(0xFF262B26);
                c.drawCircle(rx, ry, 1.05f, p);
                p.setColor(0xFFA19D86);
                c.drawCircle(rx - 0.2f, ry - 0.25f, 0.48f, p);
            }
        }
    }

    /**
     * After this, the next draw calls ensure, which rebuilds the texture and shader.
     */
    void release() {
        if (texture != null && !texture.isRecycled()) texture.recycle();
        texture = null;
        shader = null;
        fill.setShader(null);
    }
}
