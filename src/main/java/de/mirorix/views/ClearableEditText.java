/*
 * Text input with a clear button, an optional inline label and a list of listeners. The
 * constructor reads hint, left icon and imeOptions from XML, inflates the layout and wires the
 * input's focus, text and editor-action callbacks to this view. Text changes, search submits and
 * clears go out to every registered Listener with the window token and the view's tag. The clear
 * button shows when there is text and hides when the text is empty or focus is lost.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import com.outdooractive.framework.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ClearableEditText extends FrameLayout implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener {

	private ImageView clearButton;
	private EditText input;
	private List<Listener> listeners;
	private TextView inlineLabel;

	public ClearableEditText(Context context) {
		this(context, null, 0);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DebugLog.logError(getClass(), "Constructor called");

		TypedArray a = getContext().obtainStyledAttributes(attrs, de.mirorix.library.R.styleable.Common);
		// Index 7 of Common is the hint and index 2 the left icon. imeOptions defaults to -1,
		// which below means the attribute was absent.
		String hint = a.getString(7);
		Drawable leftIcon = a.getDrawable(2);
		a.recycle();

		a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.imeOptions });
		int imeOptions = a.getInteger(0, -1);
		a.recycle();

		listeners = new ArrayList<ClearableEditText.Listener>();

		LayoutInflater.from(context).inflate(R.layout.clearable_edittext, this, true);

		inlineLabel = (TextView) findViewById(R.id.clearable_edittext_inlinelabel);
		input = (EditText) findViewById(R.id.clearable_edittext_input);
		input.setOnFocusChangeListener(this);
		input.addTextChangedListener(this);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the search action is consumed and reported; any other action returns false
				// so the default handling runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					notifySubmitted(textView);
					return true;
				}
				return false;
			}
		});
		if (hint != null) {
			input.setHint(hint);
		}
		if (leftIcon != null) {
			// The icon is resized with DisplayUtils using 25 and set as the left compound
			// drawable.
			DisplayUtils.resizeDrawable(getContext(), leftIcon, 25);
			input.setCompoundDrawables(leftIcon, null, null, null);
		}
		if (imeOptions != -1) {
			input.setImeOptions(imeOptions);
		}

		clearButton = (ImageView) findViewById(R.id.clearable_edittext_clear);
		clearButton.setOnClickListener(this);
	}

	/**
	 * A listener already in the list is not added twice. Null is not rejected here, but the notify
	 * loops skip it.
	 */
	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Shows the inline label and sets the input's padding to 40dp left, 50dp right and zero top
	 * and bottom, replacing any padding from the layout.
	 */
	public void setInlineText(int resId)
	{
		inlineLabel.setVisibility(View.VISIBLE);
		inlineLabel.setText(resId);
		
		input.setPadding(DisplayUtils.dpToPx(getContext(), 40.0F), 0, DisplayUtils.dpToPx(getContext(), 50.0F), 0);
	}
	
	public void setTextSize(int unit, float size) {
		input.setTextSize(unit, size);
	}

	public void setHint(int resid) {
		input.setHint(resid);
	}

	public void setHint(String hint) {
		input.setHint(hint);
	}

	public void setImeOptions(int imeOptions) {
		input.setImeOptions(imeOptions);
	}

	public void setText(String text) {
		input.setText(text);
	}

	public void setInputType(int type) {
		input.setInputType(type);
	}

	public void setSelection(int start) {
		input.setSelection(start);
	}

	/**
	 * Clearing goes through the same path as a tap on the clear button.
	 */
	public void clearText() {
		onClick(clearButton);
	}

	/**
	 * Never returns null: absent or empty text gives an empty string.
	 */
	public String getText() {
		if (input.getText() != null && input.getText().length() > 0) {
			return input.getText().toString();
		} else {
			return "";
		}
	}

	/*
	 * Interface methods
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The clear button shows only while the input is focused and non-empty; losing focus
		// always hides it.
		clearButton.setVisibility(hasFocus && input.getText().length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(final View v) {
		// setText runs the text watcher, so listeners get onTextChanged2 and the clear button
		// hides before onCleared is sent.
		input.setText("");
		notifyCleared();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		notifyTextChanged();
		// Unlike onFocusChange, this ignores focus: any non-empty text shows the clear button.
		clearButton.setVisibility(s.toString().length() == 0 ? View.GONE : View.VISIBLE);
	}

	/*
	 * Internal methods
	 */

	private void notifySubmitted(TextView textView) {
		for (Listener l : listeners) {
			if (l != null) {
				// The tag is cast to String, so it must be a String or null; the text comes from
				// getText and is never null.
				l.onSubmitted(getWindowToken(), (String) getTag(), getText());
			}
		}
	}

	private void notifyTextChanged() {
		for (Listener l : listeners) {
			if (l != null) {
				l.onTextChanged2();
			}
		}
	}

	private void notifyCleared() {
		for (Listener l : listeners) {
			if (l != null) {
				l.onCleared(getWindowToken(), (String) getTag());
			}
		}
	}

	/**
	 * The view calls only onTextChanged2, which by default forwards to onTextChanged, so
	 * implementers may override either one.
	 */
	public static interface Listener {
		public void onCleared(IBinder windowToken, String tag);

		public void onSubmitted(IBinder windowToken, String tag, String text);

		/** The text was changed by the user or cleared; see {@link #onTextChanged()}. */
		public default void onTextChanged2() {
			onTextChanged();
		}

		public default void onTextChanged() {
		}
	}
}
