package de.mirorix.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A one-line text that shrinks its text size until the text fits its width, down to half the
 * size it was given. If the text does not fit even then, it is shown on two lines at that size
 * and the {@link MultilineListener} is told, so the layout can make room.
 */
public class FontFitTextView extends AppCompatTextView
{
    public interface MultilineListener
    {
        void onMultiline();
    }

    private static final float MIN_SIZE_FACTOR = 0.5f;

    private float maxTextSize;
    private MultilineListener multilineListener;
    /**
     * True while fitting, so sizes set during fitting do not become the maximum and fitText does
     * not run inside itself.
     */
    private boolean fitting;

    public FontFitTextView(Context context)
    {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The size given in XML is the largest size tried.
        maxTextSize = getTextSize();
    }

    public void setMultilineListener(MultilineListener multilineListener)
    {
        this.multilineListener = multilineListener;
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        if (!fitting)
        {
            // Only sizes set from outside become the new maximum.
            maxTextSize = getTextSize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change refits; height changes, such as going to two lines, do not.
        if (w != oldw)
        {
            fitText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before layout the width is 0 and fitText returns at once; onSizeChanged fits the text
        // later.
        fitText(getWidth());
    }

    private void fitText(int viewWidth)
    {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || fitting)
        {
            return;
        }
        fitting = true;
        String text = getText().toString();
        float size = maxTextSize;
        float minSize = maxTextSize * MIN_SIZE_FACTOR;
        // A copy, so trial sizes do not change the drawn text.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        // Shrinks 1 px at a time down to half the maximum; for example, 40 px text stops at 20 px
        // at the smallest.
        while (size > minSize && paint.measureText(text) > available)
        {
            size -= 1f;
            paint.setTextSize(size);
        }
        // The super call keeps maxTextSize at the size given from outside.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Measured again at the applied size; this is true only when even the smallest size is too
        // wide.
        boolean multiline = getPaint().measureText(text) > available;
        setSingleLine(!multiline);
        setMaxLines(multiline ? 2 : 1);
        fitting = false;
        if (multiline && multilineListener != null)
        {
            multilineListener.onMultiline();
        }
    }
}
