package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The danger triangle of the avalanche report. In {@link TriangleMode#SINGLE} the whole triangle
 * shows one danger level (main colour and text). In the split modes the triangle is cut at half
 * its height: the lower part shows the main level (below the elevation limit), the upper part the
 * secondary level; {@link TriangleMode#SPLIT_TEXT_LEFT} writes the additional text (the elevation
 * limit) left of the cut.
 */
public class AvalancheWarningTriangleView extends View
{
    public enum TriangleMode
    {
        SINGLE, SPLIT, SPLIT_TEXT_LEFT
    }

    /**
     * The triangle is 0.6 times as tall as it is wide; for example, 200 px wide gives 120 px tall.
     */
    private static final float HEIGHT_TO_WIDTH = 0.6f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private TriangleMode mode = TriangleMode.SINGLE;
    private boolean useHalfViewWidth;
    private String mainText;
    private String secondaryText;
    private String additionalText;
    private int mainColor = Color.LTGRAY;
    private int secondaryColor = Color.LTGRAY;

    public AvalancheWarningTriangleView(Context context)
    {
        this(context, null);
    }

    public AvalancheWarningTriangleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(dp(1));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        textPaint.setFakeBoldText(true);
    }

    private float dp(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public TriangleMode getMode()
    {
        return mode;
    }

    public void setMode(TriangleMode mode)
    {
        // Only a redraw is needed, because the measured height does not depend on the mode.
        this.mode = mode;
        invalidate();
    }

    /** Draws the triangle only half as wide as the view (e.g. a single triangle beside a split one). */
    public void setUseHalfViewWidth(boolean useHalfViewWidth)
    {
        this.useHalfViewWidth = useHalfViewWidth;
        // requestLayout is needed because the measured height follows the triangle width.
        requestLayout();
        invalidate();
    }

    public void setMainText(String mainText)
    {
        this.mainText = mainText;
        invalidate();
    }

    public void setMainColor(int mainColor)
    {
        this.mainColor = mainColor;
        invalidate();
    }

    public void setSecondaryText(String secondaryText)
    {
        this.secondaryText = secondaryText;
        invalidate();
    }

    public void setSecondaryColor(int secondaryColor)
    {
        this.secondaryColor = secondaryColor;
        invalidate();
    }

    public void setAdditionalText(String additionalText)
    {
        this.additionalText = additionalText;
        invalidate();
    }

    private float triangleWidth(int viewWidth)
    {
        return useHalfViewWidth ? viewWidth / 2f : viewWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken as offered and the height follows the triangle width plus vertical
        // padding. For example, 300 px in half-width mode gives 150 × 0.6 = 90 px plus padding.
        // resolveSize lets an exact or smaller at-most height win.
        int height = (int) (triangleWidth(width) * HEIGHT_TO_WIDTH) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The width is also limited by the height actually given, since resolveSize may have given
        // less than asked, so the triangle always fits both ways.
        float width = Math.min(triangleWidth((int) availableWidth), height / HEIGHT_TO_WIDTH);
        float left = getPaddingLeft() + (availableWidth - width) / 2f;
        // Centred horizontally and resting on the bottom padding; any spare height stays above the
        // apex.
        float top = getPaddingTop() + (height - width * HEIGHT_TO_WIDTH);
        float bottom = getPaddingTop() + height;
        float apexX = left + width / 2f;

        if (mode == TriangleMode.SINGLE)
        {
            drawPart(canvas, mainColor, left, bottom, apexX, top, left + width, bottom, null);
            // At two thirds down, the text sits in the wide lower part of the triangle.
            drawCentered(canvas, mainText, apexX, top + (bottom - top) * 2f / 3f);
        }
        else
        {
            // At half the height the triangle is half as wide, so the cut edge spans apexX ±
            // width/4.
            float cutY = top + (bottom - top) / 2f;
            float halfCutWidth = width / 4f;
            // lower part below the elevation limit
            drawPart(canvas, mainColor, left, bottom, apexX - halfCutWidth, cutY, left + width, bottom, apexX + halfCutWidth);
            // upper part above the elevation limit
            drawPart(canvas, secondaryColor, apexX - halfCutWidth, cutY, apexX, top, apexX + halfCutWidth, cutY, null);
            // Main text goes 60% of the way down the trapezoid. Secondary text goes a quarter of
            // the upper triangle's height above the cut, where that triangle is widest.
            drawCentered(canvas, mainText, apexX, cutY + (bottom - cutY) * 0.6f);
            drawCentered(canvas, secondaryText, apexX, cutY - (cutY - top) * 0.25f);
            if (mode == TriangleMode.SPLIT_TEXT_LEFT && additionalText != null)
            {
                // Right-aligned so the text ends 4 dp left of the cut's left corner, joined to it
                // by a 2 dp tick. drawCentered sets CENTER itself before every use.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(additionalText, apexX - halfCutWidth - dp(4), cutY + textPaint.getTextSize() / 3f, textPaint);
                canvas.drawLine(apexX - halfCutWidth - dp(2), cutY, apexX - halfCutWidth, cutY, linePaint);
            }
        }
    }

    /**
     * Fills and outlines a triangle (x1,y1 x2,y2 x3,y3) or, with x4 set, the trapezoid whose top
     * edge runs from x2 to x4 at height y2.
     */
    private void drawPart(Canvas canvas, int color, float x1, float y1, float x2, float y2, float x3, float y3, Float x4)
    {
        // The one Path is shared by every part, so it is reset before each.
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        if (x4 != null)
        {
            path.lineTo(x4, y2);
        }
        path.lineTo(x3, y3);
        path.close();
        fillPaint.setColor(color);
        canvas.drawPath(path, fillPaint);
        // The outline is drawn after the fill so the border stays on top.
        canvas.drawPath(path, linePaint);
    }

    private void drawCentered(Canvas canvas, String text, float x, float y)
    {
        if (text != null)
        {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Adding a third of the text size lowers the baseline so the text is roughly centred
            // on y.
            canvas.drawText(text, x, y + textPaint.getTextSize() / 3f, textPaint);
        }
    }
}
