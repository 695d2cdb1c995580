/*
 * Draws a tick line and an altitude label every 500 m from 0 to 5000 m. Positions and texts come
 * from an AltitudeFormatter built from the display info, so nothing is drawn until setDisplay has
 * supplied that info.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.outdooractive.framework.utils.DisplayHelper;

/**
 * The altimeter's scale: a line every 500 m with its altitude.
 */
public class AltitudeScaleView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until setDisplay runs, and onDraw skips drawing while it is null.
     */
    private AltitudeFormatter formatter;

    public AltitudeScaleView(Context context) {
        this(context, null);
    }

    public AltitudeScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);
        textPaint.setColor(Color.WHITE);
    }

    public void setDisplay(DisplayHelper.DisplayInfo display) {
        formatter = new AltitudeFormatter(getContext(), display);
        textPaint.setTextSize(display.spToPx(14));
        // Redraws so the scale appears with the new sizes.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (formatter == null) {
            return;
        }
        // Ticks take a sixth of the view width, e.g. 100 px on a 600 px wide view, and labels
        // start at 120 px.
        float lineLength = getWidth() / 6f;
        // The altitudes 0, 500, …, 5000 give 11 ticks.
        for (int altitude = 0; altitude <= AltitudeFormatter.MAX_ALTITUDE; altitude += AltitudeFormatter.STEP) {
            float y = formatter.getYPosition(altitude);
            canvas.drawLine(0, y, lineLength, y, linePaint);
            // drawText places text by its baseline, so shifting it down by a third of the text
            // size roughly centres the label on its tick.
            canvas.drawText(formatter.formatLabel(altitude), lineLength * 1.2f, y + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
