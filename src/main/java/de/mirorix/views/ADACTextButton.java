/*
 * Square button showing one centered bold label in a FontFitTextView. The constructor styles the
 * label, reads its starting text from index 6 of the Common styleable and adds it; setText
 * replaces the text later.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import com.outdooractive.framework.util.DisplayUtils;

/**
 * This class represents a square button with a text label. An initial text can be supplied via the common text
 * attribute.
 */
public class ADACTextButton extends SquareFrameLayout {
	protected TextView label;

	public ADACTextButton(Context context) {
		this(context, null);
	}

	public ADACTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADACTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The label is a single line, ellipsized at the end, with 5dp padding on the sides and
		// bottom. Its text size starts at the fontfittextview_max dimension, in pixels.
		label = new FontFitTextView(context);

		int padding = DisplayUtils.dpToPx(context, 5.0F);
		label.setPadding(padding, 0, padding, padding);
		label.setSingleLine(true);
		label.setHorizontallyScrolling(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setTextColor(ContextCompat.getColorStateList(context, R.color.list_text_selector));
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fontfittextview_max));
		label.setTypeface(null, Typeface.BOLD);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, de.mirorix.library.R.styleable.Common, 0, 0);
		try {
			String text = a.getString(6);
			if (text != null) {
				label.setText(text);
			}
		} finally {
			a.recycle();
		}
		// Wrap-content size with center gravity keeps the label centered inside the square.
		addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setText(String text) {
		label.setText(text);
	}
}
