/*
 * Draws a horizontal two-part bar whose left part fills the given percentage of the width, with a
 * centered text label on top, and can render it offscreen to an encoded bitmap string. Every
 * constructor runs initView and then setPercentage(30, null), so a new view starts at 30 percent
 * with the default gradients. The static render helpers build a throwaway instance, configure it,
 * then measure, lay out and capture it at a fixed size.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.framework.util.ViewUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.BitmapEncoder;

public class PercentageView extends FrameLayout {

	private View positiveBar;

	private View negativeBar;

	private TextView label;

	private int negativeWeight;

	private int percentage;

	public PercentageView(Context context) {

		super(context);
		initView(context);
		setPercentage(30, null);
	}

	public PercentageView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initView(context);
		setPercentage(30, null);
	}

	public PercentageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		initView(context);
		setPercentage(30, null);
	}

	public void initView(Context context) {

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		positiveBar = new View(context);
		negativeBar = new View(context);

		// The bars are created just above; setting their backgrounds is only valid after that
		// point.
		setNegativeBackground(createGradient(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204)));
		setPositiveBackground(createGradient(Color.rgb(142, 223, 105), Color.rgb(57, 133, 19)));

		layout.addView(positiveBar);
		layout.addView(negativeBar);

		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.WHITE);
		label.setTextSize(12);

		addView(layout);
		// The label is added after the bar row, so FrameLayout draws it above both bars.
		addView(label);

		// Both weights are still 0 here; the constructors' setPercentage call sets the real split.
		applyWeights();
	}

	private void applyWeights() {

		// Each bar is MATCH_PARENT wide, so the row overflows by one full width and LinearLayout
		// takes that overflow from each child in proportion to its weight: the larger weight
		// yields the narrower bar, which is why the positive bar gets the negative weight. Example
		// at 30 percent with width W: weight 70 loses 0.7W and ends at 0.3W, weight 30 loses 0.3W
		// and ends at 0.7W.
		LinearLayout.LayoutParams posParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, negativeWeight);
		positiveBar.setLayoutParams(posParams);
		LinearLayout.LayoutParams negParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, percentage);
		negativeBar.setLayoutParams(negParams);
	}

	public void setPercentage(int percentage, String text) {

		// The two weights always add up to 100, which LinearLayout uses as the weight sum.
		this.negativeWeight = 100 - percentage;
		this.percentage = percentage;
		if (text == null) {
			// With no caller text, 0 shows the R.string.Geschlossen string and any other value
			// shows the number, a percent sign and R.string.offen, e.g. 45 gives "45% " followed
			// by that string.
			if (percentage == 0) {
				setText(getContext().getString(R.string.Geschlossen));
			} else {
				setText(percentage + "% " + getContext().getString(R.string.offen));
			}

		} else {
			setText(text);
		}

		applyWeights();
	}

	/**
	 * Sets the text size in SP.
	 *
	 * @param sp
	 */
	public void setTextSize(int sp) {

		label.setTextSize(sp);
	}

	public void setText(String text) {

		label.setText(text);
	}

	public void setPositiveBackground(Drawable drawable) {

		ViewUtils.setBackgroundDrawable(positiveBar, drawable);
	}

	public void setNegativeBackground(Drawable drawable) {

		ViewUtils.setBackgroundDrawable(negativeBar, drawable);
	}

	public static String renderPercentageBar(Context context, int width, int height, int textSizeSP, String text) {

		// Percentage 0 is passed, so the positive bar gets no width and the whole bar shows the
		// second gradient.
		return renderPercentageBarWithBackgrounds(context, width, height, createGradient(Color.rgb(142, 223, 105), Color.rgb(57, 133, 19)), createGradient(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197)), textSizeSP, 0, text);
	}

	public static String renderPercentageBarWithBackgrounds(Context context, int width, int height, Drawable positive, Drawable negative, int textSizeSP, int percentage, String text) {

		// A zero width or height falls back to a 70 by 280 pixel image with both bars white,
		// replacing the given drawables.
		if (width == 0 || height == 0) {
			width = 70;
			height = 280;
			positive = new ColorDrawable(ContextCompat.getColor(context, android.R.color.white));
			negative = new ColorDrawable(ContextCompat.getColor(context, android.R.color.white));
		}

		PercentageView perView = new PercentageView(context);
		perView.setTextSize(textSizeSP);
		perView.setPositiveBackground(positive);
		perView.setNegativeBackground(negative);
		perView.setPercentage(percentage, text);
		return renderToString(perView, width, height);
	}

	public static String renderPercentageText(Context context, int width, int height, int textSizeSP, int percentage, String text) {

		// No backgrounds are set, so the gradients from initView remain.
		PercentageView perView = new PercentageView(context);
		perView.setTextSize(textSizeSP);
		perView.setPercentage(percentage, text);
		return renderToString(perView, width, height);
	}

	public static GradientDrawable createGradient(int color1, int color2) {

		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});
	}

	private static String renderToString(PercentageView view, int width, int height) {

		view.setDrawingCacheEnabled(true);
		// EXACTLY specs force the requested size even though the view is never attached to a
		// window.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		view.buildDrawingCache();
		Bitmap drawingCache = view.getDrawingCache();
		// If no cache bitmap could be built, null is returned instead of an encoded string.
		if (drawingCache == null) {
			return null;
		}
		Bitmap cache = Bitmap.createBitmap(drawingCache);
		return BitmapEncoder.encode(cache);
	}
}
