/*
 * Draws a compass rose bitmap centred on a dimmed background, rotated by the angle last passed to
 * setCompassRotation. The bitmap is loaded and scaled on the first draw and kept afterwards. Until
 * the rotation is first set it stays NaN, and the rose is drawn unrotated.
 */
package de.mirorix.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.outdooractive.framework.util.BasketStore;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class CompassView extends View {

    private Bitmap compassBitmap;
    private Paint paint;
    private float rotation = Float.NaN;
    private float bitmapOffset;

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (compassBitmap == null) {
            float compassDiameter;
            // The size comes from the canvas at first draw: a 400 by 800 canvas gives a 280 pixel
            // rose, and an 800 by 400 canvas gives 240 pixels; later size changes keep the first
            // bitmap.
            if (width < height) {
                compassDiameter = 0.7f * width;
            } else {
                compassDiameter = 0.6f * height;
            }
            compassBitmap = BasketStore.loadScaledBitmap(getContext(), R.drawable.kompass,
                                                    (int) compassDiameter, (int) compassDiameter);

            // The offset is negative half the diameter, so drawing at it after the translate
            // centres the bitmap on the view.
            bitmapOffset = -compassDiameter / 2;
        }

        // move (0/0) to the center of the canvas
        canvas.translate(width / 2, height / 2);

        // draw a background
        canvas.drawARGB(70, 0, 0, 0);

        if (!Float.isNaN(rotation)) {
            canvas.rotate(rotation);
        }
        canvas.drawBitmap(compassBitmap, bitmapOffset, bitmapOffset, paint); // from the top-left corner - not from the center!
    }

    public void setCompassRotation(float direction) {
        // Does not redraw; the caller must invalidate the view.
        rotation = direction;
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

}
