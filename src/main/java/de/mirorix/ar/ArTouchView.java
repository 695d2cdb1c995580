package de.mirorix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws the items over the camera image and takes the touches; dragging shifts the overlay, so
 * the user can align it with the image.
 */
public class ArTouchView extends View {
    private float offsetX;
    private float offsetY;

    public ArTouchView(Context context) {
        super(context);
    }

    /**
     * Moves the overlay by the pixels dragged.
     */
    public void rotateBy(float dx, float dy) {
        // Offsets accumulate without bound. Every item is shifted by them on the next draw.
        offsetX += dx;
        offsetY += dy;
        // postInvalidate, so this may be called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the overlay always fills its parent
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a camera location, no direction is known yet.
        if (ArRegistry.getCameraLocation() == null) {
            return;
        }
        for (ArOverlayItem item : ArRegistry.getItems()) {
            item.draw(canvas, getWidth(), getHeight(), offsetX, offsetY);
        }
    }
}
