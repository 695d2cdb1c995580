/*
 * Draws a horizontal bar across the view's width at the Y position of the current altitude, with a
 * filled label box at its right end holding the formatted value. setDisplay must be called before
 * drawing or setting a value, because it creates the AltitudeFormatter and sizes the label.
 * setAltitudeValue then moves the bar and animates the change from the old position.
 */
package de.mirorix.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.outdooractive.framework.utils.DisplayHelper;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * A {@link View} which shows a bar inside a AltitudeScaleView.
 *
 */
public class AltitudeView extends View {

    private Paint barPaint;
    private Paint textPaint;
    private String label;

    private int width;
    private float altitudeY;

    private float labelHeight;
    private float labelWidth;
    private float textOffset;

    private AltitudeFormatter formatter;

    public AltitudeView(final Context context) {
        super(context);
        initPaints(context);
    }

    public AltitudeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The bar is 4 px tall and centred on altitudeY; the label box sits right-aligned just
        // above it.
        canvas.drawRect(0, altitudeY - 2, width, altitudeY + 2, barPaint);
        canvas.drawRect(width - labelWidth, altitudeY - labelHeight, width, altitudeY, barPaint);
        // With CENTER alignment the text is centred in the box, and textOffset raises its baseline
        // so it sits vertically centred.
        canvas.drawText(label, width - labelWidth / 2, altitudeY - textOffset, textPaint);
    }

    public void setDisplay(final DisplayHelper.DisplayInfo display) {
        formatter = new AltitudeFormatter(getContext(), display);
        width = display.getWidth();

        textPaint.setTextSize(display.dpToPx(30));
        Rect bounds = new Rect();
        // The box is sized from the first six characters of the formatter's widest label, plus 50
        // percent. For example, bounds of 100x20 px give a 150x30 box and a textOffset of 5.
        textPaint.getTextBounds(formatter.getMaxLabel(), 0, 6, bounds);
        labelHeight = (float) bounds.height() * 1.5f;
        labelWidth = (float) bounds.width() * 1.5f;
        textOffset = (labelHeight - bounds.height()) / 2;

        label = formatter.formatLabel(0.0F);
        altitudeY = formatter.getYPosition(0.0F);
    }

    public void setAltitudeValue(long altitude) {
        label = formatter.formatLabel(altitude);
        float oldAltitudeY = altitudeY;
        altitudeY = formatter.getYPosition(altitude);

        // The bar is already drawn at the new Y. The animation starts shifted by the old-minus-new
        // difference and slides back to zero, so the bar appears to travel from its old place;
        // fillAfter keeps the final zero shift.
        TranslateAnimation anim = new TranslateAnimation(0, 0, oldAltitudeY - altitudeY, 0);
        anim.setDuration(1200);
        anim.setFillAfter(true);
        anim.setStartOffset(10);
        startAnimation(anim);
    }

    private void initPaints(final Context context) {
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setFilterBitmap(true);
        barPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setColor(ContextCompat.getColor(context, R.color.oa_white));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
}
