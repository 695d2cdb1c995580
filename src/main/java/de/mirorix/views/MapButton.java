package de.mirorix.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A button laid over the map: white, slightly transparent, with rounded corners, unless the
 * layout gives it its own background.
 */
public class MapButton extends AppCompatButton
{
    public MapButton(Context context)
    {
        this(context, null);
    }

    public MapButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only a background from the layout's android:background replaces this one; a button built
        // in code (attrs null) always gets it.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null)
        {
            GradientDrawable background = new GradientDrawable();
            // Alpha 230 of 255 is about 90 % opaque, so the map shows faintly through.
            background.setColor(Color.argb(230, 255, 255, 255));
            // 4 dp in pixels for this screen, e.g. 8 px at density 2.
            background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
            setBackground(background);
        }
    }
}
