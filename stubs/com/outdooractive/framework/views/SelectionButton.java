// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row with a title and, below it, the current selection (sub text); without a
 * selection it shows the empty-selection hint, or nothing.
 */
public class SelectionButton extends LinearLayout {

    private final TextView titleView;
    private final TextView subTextView;
    private CharSequence subText;
    private CharSequence emptySelectionHint;

    public SelectionButton(Context context) {
        this(context, null);
    }

    public SelectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        setFocusable(true);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView);
        subTextView = new TextView(context);
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(subTextView);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
            titleView.setText(a.getText(0));
            a.recycle();
        }
        updateSubText();
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public void setSubText(CharSequence text) {
        subText = text;
        updateSubText();
    }

    public void setValueText(CharSequence text) {
        setSubText(text);
    }

    public void setEmptySelectionHint(CharSequence hint) {
        emptySelectionHint = hint;
        updateSubText();
    }

    private void updateSubText() {
        boolean empty = TextUtils.isEmpty(subText);
        subTextView.setText(empty ? emptySelectionHint : subText);
        subTextView.setAlpha(empty ? 0.5f : 1f);
        subTextView.setVisibility(empty && TextUtils.isEmpty(emptySelectionHint) ? View.GONE : View.VISIBLE);
    }
}
