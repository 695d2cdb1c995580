/*
 * Replaces a span of text with a badge whose width is the measured text plus padding on both
 * sides; getSize reserves that width in the line and draw fills exactly that width.
 */
package de.mirorix.actions;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as a badge: text colour on a rounded rectangle, with side padding given as a
 * fraction of the text size.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final float paddingFactor;
    private final float cornerRadius;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, float paddingFactor, float cornerRadius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.paddingFactor = paddingFactor;
        this.cornerRadius = cornerRadius;
    }

    private float getPadding(Paint paint) {
        return paint.getTextSize() * paddingFactor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Example: text size 40 and paddingFactor 0.25 give padding 10, so text 100 wide reserves
        // 120; fm is left untouched, so the line height does not change.
        return Math.round(paint.measureText(text, start, end) + 2 * getPadding(paint));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float padding = getPadding(paint);
        float width = paint.measureText(text, start, end) + 2 * padding;
        int oldColor = paint.getColor();
        paint.setColor(backgroundColor);
        // The rectangle spans the full line from top to bottom, while the text sits on baseline y,
        // shifted right by the padding.
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), cornerRadius, cornerRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + padding, y, paint);
        // The paint is shared with the rest of the layout, so its colour is put back.
        paint.setColor(oldColor);
    }
}
