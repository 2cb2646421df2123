/*
 * Cuts an atlas bitmap into a grid of equal cells, 4×2 for the named factories and 1×1 for
 * single(). For each cell it stores the foot pivot, converted from original artwork units to
 * pixels inside that cell of the decoded bitmap. draw() wraps the frame index, and place() builds
 * the destination rectangle that puts the pivot on the given foot point, scaled so referenceHeight
 * original units become the requested height.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws whole-body sprite frames from an atlas, placed by their foot pivot and scaled to a given height.
 */
final class ChaseSprites {
    /**
     * Multiplies the channels by this colour for night; day passes a null filter.
     */
    private static final ColorFilter NIGHT = new LightingColorFilter(0xffa9bad6, 0);
    final Bitmap art;
    final int originalWidth, originalHeight; final float referenceHeight;
    final Rect[] frames; final float[] pivotX, baselineY; final RectF target = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Original artwork units per decoded atlas pixel; the atlas may be decoded smaller than the
     * artwork.
     */
    private final float sourceUnitsX, sourceUnitsY;

    ChaseSprites(Bitmap art, int originalWidth, int originalHeight, float[] pivotX, float[] baselineY, float referenceHeight) {
        this(art, originalWidth, originalHeight, 4, 2, pivotX, baselineY, referenceHeight);
    }

    private ChaseSprites(Bitmap art, int originalWidth, int originalHeight, int columns, int rows,
            float[] pivotX, float[] baselineY, float referenceHeight) {
        int count = columns * rows;
        // Every grid cell needs one pivot and one baseline, and every size must be positive.
        if (art == null || art.isRecycled() || originalWidth <= 0 || originalHeight <= 0 || referenceHeight <= 0
                || pivotX.length != count || baselineY.length != count)
            throw new IllegalArgumentException("Invalid whole-body sprite registration");
        if (art.getWidth() > 2048 || art.getHeight() > 2048)
            throw new IllegalArgumentException("Decode sprite atlases to at most 2048 pixels per side");
        this.art = art; this.originalWidth = originalWidth; this.originalHeight = originalHeight; this.referenceHeight = referenceHeight;
        // An atlas decoded at 887 px wide for a 1774-unit original gives sourceUnitsX = 2.
        sourceUnitsX = originalWidth / (float) art.getWidth(); sourceUnitsY = originalHeight / (float) art.getHeight();
        frames = new Rect[count]; this.pivotX = new float[count]; this.baselineY = new float[count];
        for (int index = 0; index < count; index++) {
            int column = index % columns, row = index / columns;
            // Multiplying before the integer division lets the cells tile with no gaps: 887 px
            // across 4 columns gives edges 0, 221, 443, 665, 887.
            frames[index] = new Rect(art.getWidth() * column / columns, art.getHeight() * row / rows,
                    art.getWidth() * (column + 1) / columns, art.getHeight() * (row + 1) / rows);
            // The given pivot is relative to the cell's origin in original units. For Shaun frame
            // 1 at 887 px: (443 + 225) / 2 - 221 = 113.
            this.pivotX[index] = (originalWidth * column / columns + pivotX[index]) / sourceUnitsX - frames[index].left;
            this.baselineY[index] = (originalHeight * row / rows + baselineY[index]) / sourceUnitsY - frames[index].top;
        }
    }

    static ChaseSprites shaun(Bitmap art) { return new ChaseSprites(art, 1774, 887,
            new float[] {224, 225, 220, 221, 223, 221, 224, 225}, new float[] {422, 422, 421, 422, 378, 379, 379, 379}, 306); }
    static ChaseSprites bitzer(Bitmap art) { return new ChaseSprites(art, 1774, 887,
            new float[] {225, 218, 200, 222, 229, 226, 212, 218}, new float[] {430, 430, 430, 429, 426, 426, 424, 425}, 423); }
    static ChaseSprites shaunLook(Bitmap art) { return new ChaseSprites(art, 1774, 887,
            new float[] {224, 225, 220, 221, 223, 221, 224, 225}, new float[] {424, 424, 423, 424, 380, 381, 381, 381}, 306); }

    /**
     * The whole bitmap becomes one frame, with width and height in original units.
     */
    static ChaseSprites single(Bitmap art, int width, int height, float footX, float footY, float referenceHeight) {
        return new ChaseSprites(art, width, height, 1, 1, new float[] {footX}, new float[] {footY}, referenceHeight);
    }

    void draw(Canvas canvas, int frame, float footX, float footY, float height, boolean night) {
        draw(canvas, frame, footX, footY, height, night ? NIGHT : null);
    }

    void draw(Canvas canvas, int frame, float footX, float footY, float height, ColorFilter filter) {
        // The index wraps both ways, so frame -1 draws the last cell; a bitmap recycled after
        // construction is skipped.
        if (art.isRecycled() || height <= 0) return; int index = frame % frames.length; if (index < 0) index += frames.length;
        // The shared target and paint are overwritten on every call, and alpha is reset to full.
        place(index, footX, footY, height); paint.setColorFilter(filter); paint.setAlpha(255);
        canvas.drawBitmap(art, frames[index], target, paint);
    }

    /**
     * The frame must already be in range. With height 153 and referenceHeight 306, scale = 0.5;
     * with sourceUnitsX 2 that gives scaleX 1, so left = footX - 113 for the frame above.
     */
    void place(int frame, float footX, float footY, float height) {
        Rect cell = frames[frame]; float scale = height / referenceHeight, scaleX = scale * sourceUnitsX,
                scaleY = scale * sourceUnitsY; float left = footX - pivotX[frame] * scaleX,
                top = footY - baselineY[frame] * scaleY; target.set(left, top,
                left + cell.width() * scaleX, top + cell.height() * scaleY);
    }
}
