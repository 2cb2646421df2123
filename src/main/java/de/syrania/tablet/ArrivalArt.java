/*
 * Draws a small scene piece in two layers at a horizontal offset x, with a day or night palette
 * chosen for every shape. The buffer variant is static. The animal variant has a checkered band, a
 * back post with a string of flags, and a front post holding a ribbon. Controlled by t, the ribbon
 * parts into two swinging halves and throws coloured bits that fade out. drawBack and drawFront
 * share the clip and translation, so their layers line up at the same x. Every primitive helper
 * reuses one Paint, Path and RectF and overwrites their state before drawing.
 */
package de.syrania.tablet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Holds the drawing objects as fields so that no Paint, Path or RectF is allocated per frame. Each
 * helper rewrites the colour, style, path or rectangle it needs before it draws.
 */
final class ArrivalArt {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final RectF rect = new RectF();

    /**
     * Returns early when x falls outside -95..1120. The shapes span only about local x -65..83, so
     * far-off positions need no canvas work. The t parameter has no effect on the back layer.
     */
    void drawBack(Canvas canvas, float x, boolean animal, boolean night, float t) {
        if (x < -95 || x > 1120) return;
        canvas.save();
        // The clip is set before translate, so it stays fixed in canvas coordinates while the art
        // slides with x. restore() undoes both the clip and the translation.
        canvas.clipRect(92, 248, 1024, 518);
        canvas.translate(x, 0);
        if (animal) animalBack(canvas, night); else bufferBack(canvas, night);
        canvas.restore();
    }

    void drawFront(Canvas canvas, float x, boolean animal, boolean night, float t) {
        if (x < -95 || x > 1120) return;
        canvas.save();
        canvas.clipRect(92, 248, 1024, 518);
        canvas.translate(x, 0);
        // t is clamped to 0..1, so a negative t shows the closed ribbon and any t above 1 shows
        // the final open pose.
        if (animal) animalFront(canvas, night, clamp(t)); else bufferFront(canvas, night);
        canvas.restore();
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * Smoothstep, 3u² − 2u³ on the clamped value. For example 0.25 gives 0.0625·2.5 = 0.15625, and
     * 0.5 stays 0.5.
     */
    private static float smooth(float value) {
        float u = clamp(value);
        return u * u * (3 - 2 * u);
    }

    /**
     * Resets the style to FILL on every call, but stroke width and cap set by earlier lines stay
     * on the paint.
     */
    private void fill(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Canvas.drawLine strokes with the paint's width even when the style is FILL, so no style
     * change is needed here.
     */
    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        fill(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void oval(Canvas canvas, float left, float top, float right, float bottom, int color) {
        fill(color);
        rect.set(left, top, right, bottom);
        canvas.drawOval(rect, paint);
    }

    private void round(Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
        fill(color);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void dot(Canvas canvas, float x, float y, float radius, int color) {
        fill(color);
        canvas.drawCircle(x, y, radius, paint);
    }

    private void quad(Canvas canvas, float ax, float ay, float bx, float by,
                      float cx, float cy, float dx, float dy, int color) {
        // The shared path is rewound so that outlines from earlier shapes are not added to this
        // one.
        path.rewind();
        path.moveTo(ax, ay);
        path.lineTo(bx, by);
        path.lineTo(cx, cy);
        path.lineTo(dx, dy);
        path.close();
        fill(color);
        canvas.drawPath(path, paint);
    }

    private void curve(Canvas canvas, float startX, float startY, float controlX, float controlY,
                       float endX, float endY, int color, float width) {
        path.rewind();
        path.moveTo(startX, startY);
        path.quadTo(controlX, controlY, endX, endY);
        fill(color);
        // Switches to STROKE only for this draw and then restores FILL, so later quad, oval and
        // dot calls still fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void bufferBack(Canvas c, boolean night) {
        // The first shapes drawn sit lowest. This translucent oval goes under everything else in
        // the back layer.
        oval(c, -6, 481, 75, 503, night ? 0x69040e18 : 0x3c22302a);
        quad(c, 6, 475, 62, 475, 68, 481, 10, 481, night ? 0xff38413e : 0xff735e45);
        line(c, 13, 438, 56, 474, night ? 0xff293d4b : 0xff405966, 8);
        line(c, 13, 438, 56, 474, night ? 0xff48616a : 0xff80928f, 2);
        line(c, 11, 438, 10, 474, night ? 0xff33444b : 0xff506673, 7);
        line(c, 12, 456, 55, 474, night ? 0xff29383f : 0xff455963, 4);
        round(c, 3, 470, 22, 477, 1.4f, night ? 0xff2c3f49 : 0xff657779);
        round(c, 48, 470, 64, 477, 1.4f, night ? 0xff2c3f49 : 0xff657779);
        dot(c, 12, 473, 1.5f, night ? 0xff738179 : 0xffbec2ad);
        dot(c, 55, 473, 1.5f, night ? 0xff738179 : 0xffbec2ad);
        quad(c, -3, 431, 14, 433, 21, 440, 4, 438, night ? 0xff88744f : 0xffd4b57c);
        quad(c, 14, 433, 21, 440, 21, 460, 14, 453, night ? 0xff675940 : 0xff9e7d50);
        line(c, 17, 441, 19, 443, night ? 0xff3d3b34 : 0xff735b3c, 1);
        line(c, 17, 448, 20, 452, night ? 0xff3d3b34 : 0xff735b3c, 1);
    }

    private void bufferFront(Canvas c, boolean night) {
        quad(c, -6, 490, 57, 490, 68, 499, 1, 499, night ? 0xff343b37 : 0xff826849);
        line(c, 4, 451, 56, 491, night ? 0xff3c4e55 : 0xff526c78, 9);
        line(c, 5, 449, 4, 491, night ? 0xff415761 : 0xff617d88, 8);
        line(c, 5, 470, 47, 490, night ? 0xff34444b : 0xff425b67, 4);
        line(c, 8, 453, 56, 490, night ? 0xff71817a : 0xffa7b8b0, 1.4f);
        round(c, -5, 488, 16, 496, 1.5f, night ? 0xff4d5b60 : 0xff829396);
        round(c, 49, 488, 66, 496, 1.5f, night ? 0xff4d5b60 : 0xff829396);
        dot(c, 4, 491, 1.7f, night ? 0xffa5a389 : 0xffd8d8c1);
        dot(c, 57, 491, 1.7f, night ? 0xffa5a389 : 0xffd8d8c1);
        quad(c, -5, 437, 15, 441, 15, 463, -5, 459, night ? 0xffa54439 : 0xffd65545);
        quad(c, -5, 440, 3, 442, 3, 449, -5, 447, night ? 0xffd4c9a9 : 0xfff5e8bd);
        quad(c, 7, 451, 15, 453, 15, 460, 7, 458, night ? 0xffd4c9a9 : 0xfff5e8bd);
        line(c, -4, 437, 14, 441, night ? 0xffd49063 : 0xfff5b482, 1.3f);
        line(c, -4, 459, 14, 463, night ? 0xff69332e : 0xff914039, 1.5f);
        dot(c, -1, 453, 1.5f, night ? 0xff4c4d44 : 0xff706b56);
        dot(c, 11, 445, 1.5f, night ? 0xff4c4d44 : 0xff706b56);
        round(c, -10, 445, -3, 457, 2, night ? 0xff323f43 : 0xff465963);
        line(c, -9, 447, -9, 453, night ? 0xff828777 : 0xffb0b6a2, 1);
        line(c, 12, 432, 12, 420, night ? 0xff5a6662 : 0xff7b8580, 3);
        round(c, 5, 414, 20, 426, 2.5f, night ? 0xff384342 : 0xff596762);
        // The night glow uses three translucent circles, largest and faintest first, so the
        // brighter small ones stack toward the centre before the lamp face is drawn.
        if (night) {
            dot(c, 12.5f, 420, 17, 0x0effc766);
            dot(c, 12.5f, 420, 10, 0x26ffd27d);
            dot(c, 12.5f, 420, 5.5f, 0x50ffe3a0);
        }
        round(c, 8, 417, 17, 423, 1.5f, night ? 0xffffe5ab : 0xffeec990);
        line(c, 8, 416, 17, 416, night ? 0xffa9a88d : 0xffd3d3bf, 1);
    }

    private void animalBack(Canvas c, boolean night) {
        // A translucent quad beneath the checkered band.
        quad(c, 44, 439, 67, 442, -24, 505, -60, 502, night ? 0x3807141a : 0x262a392f);
        // Six segments along the band, each split into two checkered halves.
        for (int i = 0; i < 6; i++) {
            // Interpolates the band from y 441 to 502. Its centre moves from x 54 to -42 and its
            // half-width grows from 10 to 16. For i = 0 this gives y 441→451.17, centre 54→38 and
            // half-width 10→11.
            float t0 = i / 6f, t1 = (i + 1) / 6f;
            float y0 = 441 + 61 * t0, y1 = 441 + 61 * t1;
            float c0 = 54 - 96 * t0, c1 = 54 - 96 * t1;
            float w0 = 10 + 6 * t0, w1 = 10 + 6 * t1;
            for (int side = 0; side < 2; side++) {
                // sgn is -1 for side 0 and 0 for side 1, so side 0 spans centre−w to centre and
                // side 1 spans centre to centre+w. The parity (i+side)&1 alternates the colours
                // like a checkerboard.
                float sgn = side - 1;
                quad(c, c0 + sgn * w0, y0, c0 + side * w0, y0, c1 + side * w1, y1, c1 + sgn * w1, y1,
                        ((i + side) & 1) == 0 ? (night ? 0xffc2c7b6 : 0xfff5ebce) : (night ? 0xff344755 : 0xff4b655f));
            }
        }
        // Two thin lines run along the band's outer edges, near centre ± half-width at each end.
        line(c, 43, 441, -59, 502, night ? 0xff889a91 : 0xfff2e5b7, 1.3f);
        line(c, 65, 441, -27, 503, night ? 0xff889a91 : 0xfff2e5b7, 1.3f);
        oval(c, 38, 436, 77, 447, night ? 0x5209121a : 0x36233428);
        // Passes false for front, so the back post gets only its body, without stripes or lamp.
        post(c, 54, 442, 282, 9, night, false);
        // The flag string is a quadratic curve that ends at the back post's top near x 54.
        curve(c, -45, 324, 7, 307, 54, 276, night ? 0xff807e6a : 0xffd4c394, 2.1f);
        for (int i = 0; i < 6; i++) {
            // The 0.45 offset keeps each flag off the string's ends. y uses the same Bézier
            // formula as the string, while x is linear between the endpoints. For i = 0, t =
            // 0.075, x ≈ -37.6, y ≈ 321.4 and size s = 16.7.
            float t = (i + 0.45f) / 6f;
            float x = -45 + 99 * t;
            float y = (1 - t) * (1 - t) * 324 + 2 * (1 - t) * t * 307 + t * t * 276;
            float s = 17 - 4 * t;
            // The colours cycle every three flags.
            int color = i % 3 == 0 ? (night ? 0xffba7560 : 0xffde8064)
                    : i % 3 == 1 ? (night ? 0xffb8a671 : 0xffefc773) : (night ? 0xff619691 : 0xff7bbca9);
            path.rewind();
            path.moveTo(x - 0.46f * s, y + 3);
            path.quadTo(x, y + 3.5f, x + 0.46f * s, y - 3);
            path.lineTo(x + 0.15f * s, y + s);
            path.close();
            fill(color);
            c.drawPath(path, paint);
            line(c, x - 0.35f * s, y + 4, x + 0.13f * s, y + s - 3, night ? 0x809dc3b5 : 0x90fff0cd, 0.7f);
            // Each flag gets a three-circle glow at its right tip at night.
            if (night) {
                dot(c, x + 0.53f * s, y - 2, 9, 0x15ffcf7b);
                dot(c, x + 0.53f * s, y - 2, 4.5f, 0x31ffe3a5);
                dot(c, x + 0.53f * s, y - 2, 1.8f, 0xffffe9b6);
            }
        }
        // A notched pennant sits right of the post at x 54, with its notch point at (74, 294).
        path.rewind();
        path.moveTo(54, 286);
        path.quadTo(70, 280, 83, 288);
        path.lineTo(74, 294);
        path.lineTo(81, 301);
        path.quadTo(68, 294, 54, 302);
        path.close();
        fill(night ? 0xff609187 : 0xff79b59a);
        c.drawPath(path, paint);
    }

    /**
     * root is the post's centre x, foot its bottom y and top its top y. Example: root -42 and
     * width 12 give a body from -48 to -36.
     */
    private void post(Canvas c, float root, float foot,
                      float top, float width, boolean night, boolean front) {
        int side = night ? 0xff324740 : 0xff755842;
        float half = width * 0.5f;
        float left = root - half;
        float right = root + half;
        // The bottom corners sit 2 right and 1 right of the top ones, so the base leans slightly
        // rightward.
        float footRight = right + 2;
        quad(c, left, top, right, top - 1, footRight, foot, left + 1, foot,
                night ? 0xff4d5c58 : 0xff9d7c51);
        // The right part, from 22% of the width past the centre, is repainted in the side colour
        // as shading.
        float shadeLeft = root + width * 0.22f;
        quad(c, shadeLeft, top, right, top - 1, footRight, foot, shadeLeft + 1, foot, side);
        line(c, root - width * 0.28f, top + 9, root - width * 0.15f + 1, foot - 8,
                night ? 0xff7b8170 : 0xffcfb482, 1);
        float crackX = root - 1;
        // midY is reused as the centre of the lamp glow, matching the lamp box at top+35..42.
        float midY = top + 38;
        float crackMid = root + 0.5f;
        line(c, crackX, midY, crackMid, top + 62,
                night ? 0xff475951 : 0xff826244, 0.8f);
        line(c, crackMid, top + 95, crackX, top + 114,
                night ? 0xff475951 : 0xff826244, 0.8f);
        oval(c, root - width * 0.68f, top - 5,
                root + width * 0.58f, top + 3,
                night ? 0xff9c9b7a : 0xffd4ba80);
        round(c, root - width * 0.61f, foot - 13,
                root + width * 0.69f + 1, foot - 7, 1, night ? 0xff586b65 : 0xffa8aaa0);
        dot(c, root, foot - 10, 1.15f, night ? 0xffa8b5a2 : 0xffe0dbc1);
        // The back post stops here. Only the front post gets stripes, bracket and lamp.
        if (!front) return;
        for (int i = 0; i < 3; i++) {
            float offset = i * 3;
            line(c, root - 5, top + 16 + offset, root + 5, top + 15 + offset, night ? 0xff95927a : 0xffdac999, 1.5f);
        }
        line(c, root + 4, top + 31, root + 13, top + 34, night ? 0xff536760 : 0xff6d7f71, 2);
        round(c, root + 7, top + 32, root + 18, top + 45, 2, night ? 0xff617068 : 0xff708074);
        if (night) {
            dot(c, root + 12.5f, midY, 18, 0x13ffd67e);
            dot(c, root + 12.5f, midY, 9, 0x38ffdea0);
        }
        round(c, root + 9, top + 35, root + 16, top + 42, 1, night ? 0xffffe7a8 : 0xffdec709);
    }

    private void animalFront(Canvas c, boolean night, float t) {
        // At t ≤ 0 the ribbon is one closed band from the front post at x -42 to x 54.
        if (t <= 0) {
            path.rewind();
            path.moveTo(-42, 397);
            path.quadTo(8, 397, 54, 363);
            path.lineTo(54, 374);
            path.quadTo(7, 408, -42, 408);
            path.close();
            fill(night ? 0xffce7661 : 0xffe28364);
            c.drawPath(path, paint);
            curve(c, -41, 399, 8, 400, 54, 366, night ? 0xffedb88a : 0xffffd9a5, 1);
        } else {
            // Because of t·3, u reaches 1 at t = 1/3 and stays there, so the halves swing open in
            // the first third. Example: t = 1/6 gives u = 0.5, upperRimX 24 and lowerRimX -15.
            float u = smooth(t * 3);
            // The wobble has amplitude 5·(1−t), which fades to zero at t = 1. It moves the two
            // rims in opposite vertical directions.
            float flap = (float) Math.sin(t * 21) * (1 - t) * 5;
            float upperRimX = 6 + 36 * u;
            float upperRimY = 391 + 23 * u - flap;
            float lowerRimX = 2 - 34 * u;
            float lowerRimY = 392 + 42 * u + flap;
            // The lower half stays anchored at the front post, and its free end has a notched tip.
            path.rewind();
            path.moveTo(-42, 397);
            path.quadTo(-12 - 18 * u, 400 + 15 * u, lowerRimX, lowerRimY);
            path.lineTo(lowerRimX - 5, lowerRimY + 5);
            path.lineTo(lowerRimX + 1, lowerRimY + 11);
            path.quadTo(-15 - 13 * u, 411 + 15 * u, -42, 408);
            path.close();
            fill(night ? 0xffce7661 : 0xffe28364);
            c.drawPath(path, paint);
            curve(c, -41, 399, -12 - 18 * u, 403 + 15 * u,
                    lowerRimX - 2, lowerRimY + 3, night ? 0xffedb88a : 0xffffd9a5, 1);
            // The upper half stays anchored at x 54, between y 363 and 374.
            path.rewind();
            path.moveTo(54, 363);
            path.quadTo(32 + 15 * u, 386 + 10 * u,
                    upperRimX, upperRimY);
            path.lineTo(upperRimX + 5, upperRimY + 4);
            path.lineTo(upperRimX - 1, upperRimY + 10);
            path.quadTo(34 + 15 * u, 397 + 10 * u,
                    54, 374);
            path.close();
            fill(night ? 0xffa95f51 : 0xffcc725a);
            c.drawPath(path, paint);
            // The paper bits are drawn only while t < 1; at t = 1 their alpha would be 0.
            if (t < 1) paper(c, t, night);
        }
        // The shadow, front post and the pieces after it are drawn after the ribbon, so they cover
        // the ribbon's anchored end at x -42.
        oval(c, -65, 496, -18, 508, night ? 0x65091019 : 0x42233428);
        post(c, -42, 503, 332, 12, night, true);
        oval(c, -48, 397, -35, 405, night ? 0xff9d6554 : 0xffba7654);
        quad(c, -43, 404, -38, 404, -33, 424, -40, 421, night ? 0xffb57a61 : 0xffd79a6d);
        quad(c, -43, 404, -38, 407, -43, 428, -49, 423, night ? 0xffd29a74 : 0xffedb883);
    }

    private void paper(Canvas c, float t, boolean night) {
        // Alpha falls linearly from 220 to 0, for example 110 at t = 0.5. It is shifted into the
        // top byte of colours whose alpha byte is zero.
        int alpha = (int) ((1 - t) * 220);
        for (int i = 0; i < 13; i++) {
            // All 13 bits start at x 7 and fan out with t. At t = 1 they span -32 to 46.
            float x = (i - 6) * 6.5f * t + 7;
            // Each bit rises on a sine arc that peaks at t = 0.5, with heights 28/40/52/64 by i%4,
            // while 52·t pulls it down. Example: i = 1 at t = 0.5 gives y = 366.
            float y = 380 - (float) Math.sin(t * Math.PI) * (28 + (i % 4) * 12) + 52 * t;
            // drift moves only the right corners, so each piece tilts and flutters.
            float drift = (float) Math.sin(t * 19 + i * 1.7f) * 3;
            int c0 = i % 3 == 0 ? 0x00efc773 : i % 3 == 1 ? 0x0065b5aa : 0x00e69675;
            if (night) c0 = i % 3 == 0 ? 0x00f6d695 : i % 3 == 1 ? 0x008bd6bf : 0x00eaa68d;
            quad(c, x - 2, y, x + 3, y + drift, x + 2, y + 5 + drift, x - 3, y + 5,
                    (alpha << 24) | c0);
        }
    }
}
