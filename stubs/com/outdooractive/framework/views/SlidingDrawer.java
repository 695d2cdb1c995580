// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A panel at the bottom of a screen: a handle bar and, below it, the content, which a tap on the
 * handle opens and closes. Handle and content are built here; views declared inside the drawer in
 * a layout become its content. Open and close are reported to the
 * {@link android.widget.SlidingDrawer} listeners.
 */
@SuppressWarnings("deprecation")
public class SlidingDrawer extends LinearLayout {

    private final LinearLayout handle;
    private final RelativeLayout content;
    private final TextView grip;
    private boolean opened;
    private android.widget.SlidingDrawer.OnDrawerOpenListener openListener;
    private android.widget.SlidingDrawer.OnDrawerCloseListener closeListener;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        handle = new LinearLayout(context);
        handle.setOrientation(HORIZONTAL);
        handle.setGravity(Gravity.CENTER);
        handle.setMinimumHeight((int) (32 * density));
        handle.setBackgroundColor(0xffeeeeee);
        grip = new TextView(context);
        grip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        handle.addView(grip);
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        content = new RelativeLayout(context);
        FrameLayout body = new FrameLayout(context);
        content.addView(body, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        super.addView(handle, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(content, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOpened(false);
    }

    /** Views added to the drawer (from a layout) go into the content. */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        ((FrameLayout) content.getChildAt(0)).addView(child, params);
    }

    public View getHandle() {
        return handle;
    }

    public View getContent() {
        return content;
    }

    public void setOnDrawerOpenListener(android.widget.SlidingDrawer.OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(android.widget.SlidingDrawer.OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    private void toggle() {
        setOpened(!opened);
        if (opened && openListener != null) {
            openListener.onDrawerOpened();
        } else if (!opened && closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }

    private void setOpened(boolean open) {
        opened = open;
        content.setVisibility(open ? VISIBLE : GONE);
        grip.setText(open ? "\u25BC" : "\u25B2");
    }
}
