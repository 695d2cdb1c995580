package de.mirorix.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.util.DisplayUtils;

/**
 * A square button of the icon grid layout: an icon in the middle and the label of the text
 * button at the bottom.
 */
public class ADACIconButton extends ADACTextButton
{
    protected ImageView iconView;
    protected TextView labelView;

    public ADACIconButton(Context context)
    {
        this(context, null);
    }

    public ADACIconButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ADACIconButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        int padding = DisplayUtils.dpToPx(context, 5.0F);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The bottom padding is four times the others (5 dp gives 20 dp), which keeps the icon
        // clear of the label pinned to the bottom edge.
        iconView.setPadding(padding, padding, padding, padding * 4);
        addView(iconView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // the label of the text button moves below the icon
        labelView = label;
        // Full width and wrap height, with BOTTOM gravity, keep the label to a strip at the lower
        // edge while the icon fills the frame.
        labelView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /** Shows the (coloured) icon. */
    public void setColoredImage(Drawable image)
    {
        iconView.setImageDrawable(image);
    }

    public ImageView getIconImageView()
    {
        return iconView;
    }
}
