/*
 * Draws animated two-segment legs with shoes on an Android Canvas for two walking characters. For
 * each leg, sampleFoot turns a walk distance into a foot offset, a lift and a stance flag kept in
 * fields. placeKnee then writes knee coordinates into fields, and limb and shoe paint the shapes
 * with one shared Paint, Path and RectF. Because results pass through these mutable fields, each
 * leg must run sampleFoot, then placeKnee, then limb before the next leg starts. A bridgeAmount
 * clamped to 0..1 damps stride, lift, knee bend and shoe tilt toward a still pose.
 */
package de.syrania.tablet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class AnimalPuppet {
    /**
     * Walk distance for one full gait cycle; sampleFoot divides by it, so each stride of distance
     * wraps the phase once.
     */
    static final float SHAUN_STRIDE = 132f;
    static final float BITZER_STRIDE = 142f;

    /**
     * Fraction of the cycle with the foot planted: local phase 0..0.55 is stance and the rest is
     * swing.
     */
    static final float STANCE = 0.55f;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final RectF footRect = new RectF();

    /**
     * Written by each sampleFoot call and read at once by the caller, so the values hold only the
     * last sampled leg.
     */
    float footX;
    float footLift;
    /**
     * Output of placeKnee, overwritten per call and read directly by limb.
     */
    float kneeX;
    float kneeY;
    boolean stance;

    void drawShaunLegs(Canvas c, float center, float footY, float tailOffset, double walk,
                       float pitch, boolean wet, boolean walkingRight) {
        // Passes a bridgeAmount of zero, which keeps full stride and lift.
        drawShaunLegs(c, center, footY, tailOffset, walk, pitch, wet, walkingRight, 0f);
    }

    void drawShaunLegs(Canvas c, float center, float footY, float tailOffset, double walk,
                       float pitch, boolean wet, boolean walkingRight, float bridgeAmount) {
        // The hip sits 41 units above the foot line and rises further by tailOffset.
        float hipY = footY - 41f - tailOffset;
        // Phases 0 and 0.5 keep one leg planted while the other swings. Facing left swaps the
        // phases and draws both legs 1–2 units higher.
        if (walkingRight) {
            sheepLeg(c, center - 38f, hipY, footY, walk, 0f, pitch, wet, true, bridgeAmount);
            sheepLeg(c, center + 38f, hipY, footY, walk, 0.5f, pitch, wet, true, bridgeAmount);
        } else {
            sheepLeg(c, center - 38f, hipY - 1f, footY - 2f, walk, 0.5f, pitch, wet, false,
                    bridgeAmount);
            sheepLeg(c, center + 38f, hipY - 1f, footY - 2f, walk, 0f, pitch, wet, false,
                    bridgeAmount);
        }
    }

    void drawBitzerLegs(Canvas c, float center, float footY, float tailOffset, double walk,
                        float pitch, boolean wet, boolean walkingRight) {
        drawBitzerLegs(c, center, footY, tailOffset, walk, pitch, wet, walkingRight, 0f);
    }

    void drawBitzerLegs(Canvas c, float center, float footY, float tailOffset, double distance,
                        float pitch, boolean wet, boolean walkingRight, float bridgeAmount) {
        // Only one leg is drawn here, shifted 8 units toward the walking direction.
        float hipY = footY - 64f - tailOffset;
        float leftX = center + (walkingRight ? 8f : -8f);
        float leftPhase = walkingRight ? 0f : 0.5f;
        sampleFoot(distance, BITZER_STRIDE, leftPhase, bridgeAmount);
        float footLeftX = leftX + footX;
        float footLeftY = footY - (walkingRight ? 0f : 2f) - footLift;
        // The bend is 4 in stance. In swing it grows with lift, so a peak lift of 18 gives 5 + 7.2
        // = 12.2. A full bridge then cuts it to a quarter.
        float leftKick = stance ? 4f : 5f + footLift * 0.4f;
        leftKick *= 1f - clamp(bridgeAmount) * 0.75f;
        float leftAnkleY = footLeftY - 4f;
        int[] leftColors = bitzerLegColors(wet, walkingRight);
        placeKnee(leftX, hipY, footLeftX, leftAnkleY, leftKick);
        limb(c, leftX, hipY, kneeX, kneeY, footLeftX, leftAnkleY,
                walkingRight ? 14f : 12.5f, leftColors[0], leftColors[1], leftColors[2]);
        float shoeWidth = walkingRight ? 11f : 10f;
        // The tilt applies only in swing and scales with positive pitch up to 90. For example,
        // pitch 45 gives lean 0.5, and multiplied by 8 that is 4 degrees.
        float lean = stance ? 0f : Math.min(1f, Math.max(0f, pitch) / 90f)
                * (1f - clamp(bridgeAmount));
        shoe(c, footLeftX + 2f, footLeftY, shoeWidth, 5f, leftColors[0], leftColors[1],
                leftColors[2], lean * 8f);
    }

    private void sheepLeg(Canvas c, float hipX, float hipY, float footY, double walk,
                          float phase, float pitch, boolean wet, boolean walkingRight,
                          float bridgeAmount) {
        sampleFoot(walk, SHAUN_STRIDE, phase, bridgeAmount);
        float footXMark = hipX + footX;
        float footYMark = footY - footLift;
        // Same scheme as the single leg above, with a base of 3 or 4 and 0.34 per unit of lift.
        float kneeBend = stance ? 3f : 4f + footLift * 0.34f;
        kneeBend *= 1f - clamp(bridgeAmount) * 0.75f;
        float ankleY = footYMark - 3f;
        int[] colors = sheepColors(wet, walkingRight);
        placeKnee(hipX, hipY, footXMark, ankleY, kneeBend);
        limb(c, hipX, hipY, kneeX, kneeY, footXMark, ankleY,
                walkingRight ? 12f : 10.5f, colors[0], colors[1], colors[2]);
        float shoeWidth = walkingRight ? 8f : 7.5f;
        float turn = stance ? 0f : Math.min(1f, Math.max(0f, pitch) / 90f)
                * (1f - clamp(bridgeAmount));
        shoe(c, footXMark + 1f, footYMark, shoeWidth, 4f, colors[0], colors[1], colors[2],
                turn * 9f);
    }

    // Foot offset and lift for the given walk distance: planted during the stance part of
    // the stride, eased forward with a raised arc during the swing part.
    void sampleFoot(double distance, float stride, float phase, float bridgeAmount) {
        // Negative distances count as zero, and phase shifts this leg within the cycle.
        double progress = Math.max(0d, distance) / stride + phase;
        // Keeps only the fractional part, so local lies in [0, 1).
        float local = (float) (progress - Math.floor(progress));
        float amount = clamp(bridgeAmount);
        float stanceHalf = stride * STANCE * 0.5f;
        stance = local <= STANCE;
        if (stance) {
            // The foot slides back linearly across the stance. With stride 132, stanceHalf is
            // 36.3, so local 0 gives 36.3 and local 0.55 gives 36.3 − 72.6 = −36.3. That end point
            // is exactly where the swing begins.
            footX = stanceHalf - local * stride;
            footLift = 0f;
        } else {
            // Swing is renormalised to 0..1. The smoothstep curve then carries the foot from
            // −stanceHalf back to +stanceHalf with zero speed at both ends.
            float swing = (local - STANCE) / (1f - STANCE);
            float eased = swing * swing * (3f - 2f * swing);
            footX = -stanceHalf + stanceHalf * 2f * eased;
            // The lift is zero at both swing ends and peaks at 18 when swing is 0.5.
            footLift = (float) (1d - Math.cos(swing * Math.PI * 2d)) * 9f;
        }
        // A bridge of 1 zeroes both values, which holds the foot under the hip.
        footX *= 1f - amount;
        footLift *= 1f - amount;
    }

    void placeKnee(float hipX, float hipY, float footX, float footY, float bend) {
        float dx = footX - hipX;
        float dy = footY - hipY;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Hip and ankle coincide, so no direction exists; this also avoids dividing by zero.
        if (length < 0.0001f) {
            kneeX = hipX;
            kneeY = hipY;
            return;
        }
        // The bend is capped at 13 units and at 23% of the hip-to-ankle distance, and it is never
        // negative.
        float curve = Math.max(0f, Math.min(Math.min(13f, length * 0.23f), bend));
        // The knee sits 51% along the hip-to-ankle line, pushed sideways along the unit normal
        // (dy, −dx)/length. With the ankle 40 below the hip and a bend of 3, the knee lands at
        // (hipX + 3, hipY + 20.4).
        kneeX = hipX + dx * 0.51f + (dy / length) * curve;
        kneeY = hipY + dy * 0.51f - (dx / length) * curve;
    }

    private void limb(Canvas c, float hipX, float hipY, float kneeX, float kneeY,
                      float footX, float footY, float width, int dark, int mid, int light) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Each segment is stroked twice, first as a wider dark stroke and then as a mid stroke on
        // top, which leaves a dark outline. The lower segment uses 83% of the width.
        path.rewind();
        path.moveTo(hipX, hipY);
        path.quadTo((hipX + kneeX) * 0.5f - 1f, (hipY + kneeY) * 0.5f, kneeX, kneeY);
        paint.setColor(dark);
        paint.setStrokeWidth(width + 1.8f);
        c.drawPath(path, paint);
        paint.setColor(mid);
        paint.setStrokeWidth(width);
        c.drawPath(path, paint);

        path.rewind();
        path.moveTo(kneeX, kneeY);
        path.quadTo((kneeX + footX) * 0.5f + 1f, (kneeY + footY) * 0.5f, footX, footY);
        paint.setColor(dark);
        paint.setStrokeWidth(width * 0.83f + 1.5f);
        c.drawPath(path, paint);
        paint.setColor(mid);
        paint.setStrokeWidth(width * 0.83f);
        c.drawPath(path, paint);

        // A thin light stroke is offset up and left along the thigh as a highlight.
        path.rewind();
        path.moveTo(hipX - width * 0.12f, hipY + 3f);
        path.quadTo((hipX + kneeX) * 0.5f - width * 0.15f, (hipY + kneeY) * 0.5f,
                kneeX - width * 0.15f, kneeY - 2f);
        paint.setColor(light);
        paint.setStrokeWidth(width * 0.27f);
        c.drawPath(path, paint);

        // Filled circles cover the joint between the two segments and add a small highlight.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mid);
        c.drawCircle(kneeX, kneeY, width * 0.5f, paint);
        paint.setColor(light);
        c.drawCircle(kneeX - width * 0.17f, kneeY - width * 0.16f, width * 0.18f, paint);
    }

    private void shoe(Canvas c, float centerX, float bottomY, float halfWidth, float height,
                      int dark, int mid, int light, float rotation) {
        // save and restore keep the rotation, in degrees about a point 2 above the sole, from
        // affecting later drawing.
        c.save();
        c.rotate(rotation, centerX, bottomY - 2f);
        paint.setStyle(Paint.Style.FILL);
        // The three ovals are an outline, an inset body and a highlight, each 2 × height tall.
        footRect.set(centerX - halfWidth, bottomY - height * 2f,
                centerX + halfWidth, bottomY);
        paint.setColor(dark);
        c.drawOval(footRect, paint);
        footRect.set(centerX - halfWidth + 0.7f, bottomY - height * 2f + 0.5f,
                centerX + halfWidth - 0.7f, bottomY - 1f);
        paint.setColor(mid);
        c.drawOval(footRect, paint);
        footRect.set(centerX - halfWidth * 0.6f, bottomY - height * 1.55f,
                centerX + halfWidth * 0.35f, bottomY - height * 0.9f);
        paint.setColor(light);
        c.drawOval(footRect, paint);
        c.restore();
    }

    private static int[] sheepColors(boolean wet, boolean walkingRight) {
        // A fresh array each call, ordered dark, mid, light to match the limb and shoe parameters.
        int[] colors = new int[3];
        colors[0] = wet ? 0xFF192B37 : walkingRight ? 0xFF20262B : 0xFF192226;
        colors[1] = wet ? (walkingRight ? 0xFF354957 : 0xFF2A3A45)
                : walkingRight ? 0xFF414A4D : 0xFF303B3F;
        colors[2] = wet ? (walkingRight ? 0xFF536471 : 0xFF3A4D58)
                : walkingRight ? 0xFF687173 : 0xFF485356;
        return colors;
    }

    private static int[] bitzerLegColors(boolean wet, boolean walkingRight) {
        int[] colors = new int[3];
        colors[0] = wet ? 0xFF545944 : walkingRight ? 0xFF806335 : 0xFF675533;
        colors[1] = wet ? (walkingRight ? 0xFFB8AE71 : 0xFF848565)
                : walkingRight ? 0xFFD4AF60 : 0xFFA99256;
        colors[2] = wet ? (walkingRight ? 0xFFD2C484 : 0xFF9B9A72)
                : walkingRight ? 0xFFEBCB80 : 0xFFBCAA70;
        return colors;
    }

    /**
     * Limits bridgeAmount to 0..1, so values outside that range do not invert or overshoot the
     * motion.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
