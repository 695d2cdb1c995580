package de.mirorix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Indicates current position of {@link ViewPager}.
 */
public class SimpleViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/** Context */
	private Context context;

	/** Observed view pager */
	private ViewPager viewPager;

	/**
	 * Creates new instance of {@link SimpleViewPagerIndicator}.
	 * 
	 * @param context
	 */
	public SimpleViewPagerIndicator(Context context) {

		super(context);
		this.context = context;
	}

	/**
	 * Creates new instance of {@link SimpleViewPagerIndicator}.
	 * 
	 * @param context
	 * @param attrs
	 */
	public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context = context;
	}

	/**
	 * Rebuilds all indicators.
	 */
	public void refreshIndicators() {

		if (viewPager != null) {
			if (viewPager.getAdapter() != null) {
				// Rebuilds one dot per adapter page, so it must be called again whenever the page
				// count changes. Nothing happens if no pager or adapter is set.
				removeAllViews();

				for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
					ImageView indicator = new ImageView(context);
					if (i == viewPager.getCurrentItem()) {
						indicator.setImageResource(R.drawable.bulb_lit);
					} else {
						indicator.setImageResource(R.drawable.bulb_unlit);
					}
					// The page index stored as the tag is read back in onClick to jump to that
					// page.
					indicator.setTag(i);
					indicator.setOnClickListener(this);
					addView(indicator);
				}
			}
		}
	}

	/**
	 * Sets new view pager to be observed by indicators.
	 * 
	 * @param viewPager
	 */
	public void setViewPager(ViewPager viewPager) {

		this.viewPager = viewPager;
		// The pager passed in must not be null. This call replaces any page-change listener
		// already set on it.
		this.viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Sets new current position.
	 * 
	 * @param position
	 */
	private void setCurrentItem(int position) {

		if (viewPager != null) {
			if (viewPager.getAdapter() != null) {
				// Only the image of each existing dot changes here. If the page count has changed,
				// refreshIndicators must be called.
				for (int i = 0; i < getChildCount(); i++) {
					ImageView currentImageView = (ImageView) getChildAt(i);
					if (currentImageView != null) {
						if (i == position) {
							currentImageView.setImageResource(R.drawable.bulb_lit);
						} else {
							currentImageView.setImageResource(R.drawable.bulb_unlit);
						}
					}
				}
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		// Not used.
	}

	@Override
	public void onPageSelected(int position) {

		setCurrentItem(position);
	}

	@Override
	public void onClick(View view) {

		// Every child has an Integer tag set by refreshIndicators, so the cast holds for the dots
		// built there.
		int position = (Integer) view.getTag();
		viewPager.setCurrentItem(position);
	}
}
