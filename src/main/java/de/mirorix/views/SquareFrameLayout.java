package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.grid.ScreenUtils;

/**
 * Clickable frame layout which is measured as a square.
 */
public class SquareFrameLayout extends FrameLayout {

	/**
	 * Default constructor with one parameter.
	 *
	 * @param context
	 */
	public SquareFrameLayout(Context context) {

		this(context, null, 0);
	}

	/**
	 * Default constructor with two parameters.
	 *
	 * @param context
	 * @param attrs
	 */
	public SquareFrameLayout(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	/**
	 * Default constructor with three parameters.
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.grid_background_selector_with_border);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Both measured dimensions come from the grid item size plus padding, whatever the parent
		// passes in. The super call is still needed to measure the children.
		int size = ScreenUtils.getGridItemSize(getContext());
		setMeasuredDimension(getPaddingLeft() + size + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		if (changed) {
			int size = ScreenUtils.getGridItemSize(getContext());
			// The layout params are changed in place without a new layout request, so the change
			// only takes effect on a later pass.
			getLayoutParams().width = size;
			getLayoutParams().height = size;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// The background must exist: a view built by these constructors always has the
			// selector, and if it is replaced by null this throws.
			this.getBackground().setAlpha(255);
		} else {
			this.getBackground().setAlpha(180);
		}
	}
}
