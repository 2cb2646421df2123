/*
 * Draws rotating detail marks over the wheels of a train bitmap for vehicle codes 0, 1, 2 and 6;
 * any other code gets no wheels. The constructor turns a per-vehicle table, given in a fixed
 * reference image size, into bitmap coordinates and a rolling scale. For each wheel, draw clips
 * the canvas to a ring and paints two arcs and a dot rotated by angle for the distance travelled.
 * The paint, path and oval are shared fields reused for every wheel and call instead of being
 * allocated per frame.
 */
package de.syrania.tablet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

final class TrainWheels {
    /**
     * Extra factor folded into the scale given to each Wheel, so it enlarges screenRadius and
     * slows the rolling.
     */
    static final float JOURNEY_SCALE = 1.18f;
    final int vehicle;
    final Wheel[] wheels;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path mask = new Path();
    final RectF oval = new RectF();

    TrainWheels(int vehicle, Bitmap train, Rect bounds, float vehicleW) {
        this.vehicle = vehicle;
        // Missing or empty input leaves zero wheels, so draw paints nothing and angle returns 0.
        if (train == null || bounds == null || bounds.width() <= 0 || vehicleW <= 0f) { wheels = new Wheel[0]; return; }
        float[][] d;
        float sw, sh;
        // Each row holds centre x and y, radii rx and ry, a hideBand half-height, and an offset
        // added to y that gives the top edge of the visible area, all in the reference size sw by
        // sh.
        if (vehicle == 0) {
            sw = 1774f; sh = 887f;
            d = new float[][]{{168,622,72,73,0,-70},{377,622,72,74,0,-70},{669,622,72,74,0,-70},{883,622,73,73,0,-70},{1166,615,86,86,13,-79},{1377,622,80,79,13,-73},{1553,623,79,79,13,-73}};
        } else if (vehicle == 1) {
            sw = 2163f; sh = 727f;
            d = new float[][]{{146,550,49,51,0,-48},{247,550,49,51,0,-48},{488,550,50,51,0,-48},{585,550,49,51,0,-48},{812,550,50,51,0,-48},{914,550,50,51,0,-48},{1156,550,50,51,0,-48},{1254,550,49,51,0,-48},{1508,530,77,78,13,-74},{1674,530,77,79,13,-74},{1815,566,43,44,0,-41},{1963,566,44,43,0,-41}};
        } else if (vehicle == 2) {
            sw = 2097f; sh = 750f;
            d = new float[][]{{131,514,45,45,0,2},{285,514,45,45,0,2},{714,514,44,45,0,2},{840,514,44,45,0,2},{1039,514,44,45,0,2},{1166,514,44,44,0,2},{1677,514,45,45,0,2},{1837,514,46,45,0,2}};
        } else if (vehicle == 6) {
            sw = 2029f; sh = 775f;
            d = new float[][]{{315,644,95,92,0,-52},{658,644,94,92,0,-52},{1354,644,94,92,0,-52},{1710,644,96,92,0,-52}};
        } else { wheels = new Wheel[0]; return; }
        // For example, a vehicle 0 bitmap 887 pixels wide gives ox 0.5, so the first centre x of
        // 168 becomes 84; vehicleW 500 over a bounds width of 1000 gives a scale of 0.5 × 1.18 =
        // 0.59.
        float ox = train.getWidth()/sw, oy = train.getHeight()/sh, scale = vehicleW/bounds.width()*JOURNEY_SCALE;
        wheels = new Wheel[d.length];
        // visibleTop is (y + offset) scaled: for vehicle 0 at oy 1 that is 622 − 70 = 552, about
        // one radius above the centre, while vehicle 2's +2 starts it just below the centre.
        for (int i = 0; i < wheels.length; i++) wheels[i] = new Wheel(d[i][0]*ox,d[i][1]*oy,d[i][2]*ox,d[i][3]*oy,scale,d[i][4]*oy,(d[i][1]+d[i][5])*oy);
    }

    // Abrollwinkel in Radiant: zurueckgelegte Strecke geteilt durch den Radius auf dem Bildschirm.
    double angle(int i, double distance) { if(i<0||i>=wheels.length||wheels[i].screenRadius<=0f)return 0; return Math.max(0,distance)/wheels[i].screenRadius; }

    void draw(Canvas c, double distance, boolean night) {
        for (int i = 0; i < wheels.length; i++) {
            // angle clamps negative distances to 0, so the marks only ever turn forward; the
            // modulo keeps deg within 0 to 360.
            Wheel w = wheels[i]; float deg = (float)(angle(i,distance)*180.0/Math.PI%360.0);
            // save and restore bracket every clip for one wheel, so the clipping never carries
            // over to the next wheel.
            c.save(); mask.rewind(); oval.set(w.x-w.rx*w.clipRadius,w.y-w.ry*w.clipRadius,w.x+w.rx*w.clipRadius,w.y+w.ry*w.clipRadius); mask.addOval(oval,Path.Direction.CW); c.clipPath(mask);
            // Limits drawing to the box from visibleTop to the wheel's bottom, then removes a
            // horizontal band of ±hideBand around the centre when hideBand is positive.
            c.clipRect(w.x-w.rx,w.visibleTop,w.x+w.rx,w.y+w.ry); if(w.hideBand>0)c.clipRect(w.x-w.rx,w.y-w.hideBand,w.x+w.rx,w.y+w.hideBand,Region.Op.DIFFERENCE);
            // Cuts out the hub at 0.28 of the radii, so the marks land in the ring between 0.28
            // and clipRadius 0.72.
            mask.rewind(); oval.set(w.x-w.rx*.28f,w.y-w.ry*.28f,w.x+w.rx*.28f,w.y+w.ry*.28f); mask.addOval(oval,Path.Direction.CW); c.clipPath(mask,Region.Op.DIFFERENCE);
            oval.set(w.x-w.rx*w.detailRadius,w.y-w.ry*w.detailRadius,w.x+w.rx*w.detailRadius,w.y+w.ry*w.detailRadius);
            // Stroke width follows rx, with a thinner factor for vehicle 1 and a floor of 1.2
            // pixels.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(Math.max(1.2f,w.rx*(vehicle==1?.033f:.046f)));
            paint.setColor(vehicle == 6 ? (night?0x888c9d94:0x9dbdc3a2) : vehicle == 2 ? (night?0x84839796:0x9fb9c4be) : (night?0x99bdb593:0xb4e0c685));
            // The second arc starts 177 degrees after the first, so the two marks sit roughly
            // opposite each other.
            c.drawArc(oval,deg,39,false,paint); paint.setColor(night?0x4c768b91:0x658fa4a4); c.drawArc(oval,deg+177,23,false,paint);
            // The dot sits 48 degrees ahead of the first arc's start, at 0.49 of the radii.
            double a=(deg+48f)*Math.PI/180.0; float px=w.x+(float)Math.cos(a)*w.rx*.49f, py=w.y+(float)Math.sin(a)*w.ry*.49f;
            paint.setStyle(Paint.Style.FILL); paint.setColor(night?0xabc8c5a9:0xc7e8dab4); c.drawCircle(px,py,Math.max(1.2f,w.rx*(vehicle==1?.026f:.040f)),paint); c.restore();
        }
    }

    /**
     * Fixed geometry of one wheel in bitmap pixels; detailRadius and clipRadius are the same
     * fractions for every wheel.
     */
    static final class Wheel {
        final float x,y,rx,ry,screenRadius,hideBand,visibleTop,detailRadius,clipRadius;
        /**
         * screenRadius is ry times scale and is the radius used for rolling. With ry 36 and a
         * scale of 1.18, a distance of 100 turns the wheel 100 / 42.48 ≈ 2.35 rad, about 135 degrees.
         */
        Wheel(float x,float y,float rx,float ry,float scale,float hideBand,float visibleTop){this.x=x; this.y=y; this.rx=rx; this.ry=ry; screenRadius=ry*scale; this.hideBand=hideBand; this.visibleTop=visibleTop; detailRadius=.55f; clipRadius=.72f;}
    }
}
