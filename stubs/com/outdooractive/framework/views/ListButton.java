// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * A list row used as a button: an optional image on the left and a text. In a selection mode it
 * also shows a check mark: {@link SelectionMode#Multiple} toggles it on each click,
 * {@link SelectionMode#Single} only checks it (a {@link Group} unchecks the others).
 */
public class ListButton extends LinearLayout {

    /** How a click changes the check state. */
    public enum SelectionMode {
        None, Single, Multiple
    }

    private final ImageView leftImage;
    private final TextView textView;
    private final CheckBox checkBox;
    private SelectionMode selectionMode = SelectionMode.None;

    public ListButton(Context context) {
        this(context, null);
    }

    public ListButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        setPadding(padding, padding, padding, padding);
        setMinimumHeight((int) (48 * density));
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        leftImage = new ImageView(context);
        leftImage.setVisibility(GONE);
        LayoutParams imageParams = new LayoutParams((int) (32 * density), (int) (32 * density));
        imageParams.rightMargin = padding;
        addView(leftImage, imageParams);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setVisibility(GONE);
        addView(checkBox);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
            textView.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setLeftImage(Drawable drawable) {
        leftImage.setImageDrawable(drawable);
        leftImage.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    /**
     * Shows the drawable resource of the given name as the left image; no image when the name is
     * empty or names no drawable.
     */
    public void setIcon(Context context, String iconName) {
        int resId = iconName == null || iconName.isEmpty() ? 0
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        setLeftImage(resId != 0 ? context.getResources().getDrawable(resId, context.getTheme()) : null);
    }

    public void setSelectionMode(SelectionMode mode) {
        selectionMode = mode;
        checkBox.setVisibility(mode == SelectionMode.None ? GONE : VISIBLE);
        if (mode == SelectionMode.Single) {
            TypedValue indicator = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, indicator, true)) {
                checkBox.setButtonDrawable(indicator.resourceId);
            }
        }
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /** Told when the check state changes, by a click or by {@link #setChecked}. */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    public boolean performClick() {
        if (selectionMode == SelectionMode.Multiple) {
            setChecked(!isChecked());
        } else if (selectionMode == SelectionMode.Single) {
            setChecked(true);
        }
        return super.performClick();
    }

    /**
     * Buttons of which one at a time is checked, like radio buttons.
     */
    public static class Group {

        /** Told which button became the checked one. */
        public interface OnSelectionChangedListener {
            void onSelectionChanged(ListButton button);
        }

        private final List<ListButton> buttons;
        private OnSelectionChangedListener listener;

        public Group(ListButton... buttons) {
            this.buttons = Arrays.asList(buttons);
            for (final ListButton button : this.buttons) {
                button.setSelectionMode(SelectionMode.Single);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            select(button);
                        }
                    }
                });
            }
        }

        public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
            this.listener = listener;
        }

        /** The button at the given position of the group, null if there is none. */
        public ListButton findButton(int position) {
            return position >= 0 && position < buttons.size() ? buttons.get(position) : null;
        }

        private void select(ListButton selected) {
            for (ListButton button : buttons) {
                if (button != selected) {
                    button.setChecked(false);
                }
            }
            if (listener != null) {
                listener.onSelectionChanged(selected);
            }
        }
    }
}
