// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A section heading: small bold text above a thin line across the full width.
 */
public class Separator extends TextView {

    private final Paint linePaint = new Paint();
    private final float lineHeight;

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        lineHeight = Math.max(1f, density);
        linePaint.setColor(0xffcccccc);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setAllCaps(true);
        int padding = (int) (8 * density);
        setPadding(padding * 2, padding * 2, padding * 2, padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), linePaint);
    }
}
