/*
 * Draws a fixed-size radar disc near the top-left corner. On every draw it reads the range, camera
 * location, items and label from ArRegistry again rather than keeping its own copy. Each item is
 * placed by its own distance and bearing, scaled so that the range reaches the edge of the disc.
 */
package de.mirorix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

/**
 * A north-up radar in the corner: the items within the visibility range around the position,
 * with the range as label.
 */
public class ArBackgroundView extends View {
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public ArBackgroundView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        areaPaint.setColor(Color.argb(125, 55, 55, 55));
        dotPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 45 * density;
        // With density 2 the radius is 90 px and the centre sits at 110,110, leaving a 10 dp
        // margin.
        float cx = radius + 10 * density;
        float cy = radius + 10 * density;
        canvas.drawCircle(cx, cy, radius, areaPaint);
        canvas.drawText("N", cx, cy - radius + textPaint.getTextSize(), textPaint);
        float range = ArRegistry.getRange();
        Location camera = ArRegistry.getCameraLocation();
        // A range of zero or less would divide by zero below, so the dots are left out.
        if (camera != null && range > 0) {
            for (ArOverlayItem item : ArRegistry.getItems()) {
                float distance = item.getDistance();
                if (distance <= range) {
                    double bearing = Math.toRadians(item.getBearing());
                    // Linear scale: an item at half the range lands halfway to the edge.
                    float r = radius * distance / range;
                    // Bearing 0 points straight up and 90 to the right; y is subtracted because
                    // screen y grows downward.
                    canvas.drawCircle(cx + (float) (r * Math.sin(bearing)), cy - (float) (r * Math.cos(bearing)),
                            2 * density, dotPaint);
                }
            }
        }
        String label = ArRegistry.getRangeLabel();
        if (label != null) {
            canvas.drawText(label, cx, cy + radius + textPaint.getTextSize() * 1.2f, textPaint);
        }
    }
}
