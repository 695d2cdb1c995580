/*
 * Shows a fixed set of sixteen weather icons as a clickable grid with one-pixel gray lines between
 * cells, and reports the label string of the icon the user taps. Both constructors end in
 * buildGrid, which creates one ImageView per icon, tags it with its WeatherIcon and lays the views
 * out in horizontal rows. setOnItemClickListener then attaches a click handler to each stored
 * view, so it has to be called after construction.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.Vector;

/**
 * View for choosing a weather icon.
 */
public class WeatherView extends LinearLayout {

	/**
	 * Set in buildGrid and used later by createSpacer and the click handlers to create views and
	 * resolve label strings.
	 */
	private Context context;

	/**
	 * Icons in catalogue order; index i*columns+j is the cell at row i, column j.
	 */
	private Vector<ImageView> iconViews;

	private static class WeatherIcon {

		private int iconRes;

		private int labelRes;

		public WeatherIcon(int iconRes, int labelRes) {

			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}

		/**
		 * The order of this list fixes each icon's grid position, filled row by row.
		 */
		public static Vector<WeatherIcon> allIcons() {

			Vector<WeatherIcon> allIcons = new Vector<>();

			allIcons.add(new WeatherIcon(R.drawable.weather_a, R.string.weather_a));
			allIcons.add(new WeatherIcon(R.drawable.weather_c, R.string.weather_c));
			allIcons.add(new WeatherIcon(R.drawable.weather_e, R.string.weather_e));
			allIcons.add(new WeatherIcon(R.drawable.weather_f, R.string.weather_f));
			allIcons.add(new WeatherIcon(R.drawable.weather_i, R.string.weather_i));
			allIcons.add(new WeatherIcon(R.drawable.weather_l, R.string.weather_l));
			allIcons.add(new WeatherIcon(R.drawable.weather_m, R.string.weather_m));
			allIcons.add(new WeatherIcon(R.drawable.weather_n, R.string.weather_n));
			allIcons.add(new WeatherIcon(R.drawable.weather_p, R.string.weather_p));
			allIcons.add(new WeatherIcon(R.drawable.weather_q, R.string.weather_q));
			allIcons.add(new WeatherIcon(R.drawable.weather_r, R.string.weather_r));
			allIcons.add(new WeatherIcon(R.drawable.weather_s, R.string.weather_s));
			allIcons.add(new WeatherIcon(R.drawable.weather_t, R.string.weather_t));
			allIcons.add(new WeatherIcon(R.drawable.weather_u, R.string.weather_u));
			allIcons.add(new WeatherIcon(R.drawable.weather_v, R.string.weather_v));
			allIcons.add(new WeatherIcon(R.drawable.weather_w, R.string.weather_w));

			return allIcons;
		}

		public int getIconRes() {

			return iconRes;
		}

		public int getLabelRes() {

			return labelRes;
		}
	}

	public interface OnWeatherSelectedListener {

		void onWeatherSelected(String viewLabel);
	}

	public WeatherView(Context context) {

		super(context);

		buildGrid(context, 4);
	}

	public WeatherView(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.readAttributes(context, attrs);
	}

	public void setOnItemClickListener(final OnWeatherSelectedListener listener) {

		// A null listener is ignored, leaving any handlers set earlier in place.
		if (listener != null) {
			for (int i = 0; i < iconViews.size(); i++) {
				iconViews.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The tag set in buildGrid carries the WeatherIcon, so the label resource
						// is read from the clicked view itself.
						String weathercode = context.getString(((WeatherIcon) v.getTag()).getLabelRes());
						listener.onWeatherSelected(weathercode);
					}
				});
			}
		}
	}

	/**
	 * Reads the attirbutes from XML and builds the grid.
	 *
	 * @param context
	 * @param attrs
	 */
	private void readAttributes(Context context, AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, de.mirorix.res.R.styleable.Grid);
		// The first styleable attribute gives the column count, 4 when absent.
		int columns = a.getInt(0, 4);
		a.recycle();

		buildGrid(context, columns);
	}

	private void buildGrid(Context context, int columns) {

		LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		LinearLayout.LayoutParams horizontalGridLineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams verticalGridLineLayoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);

		// The same weighted params object serves this view, every icon cell and every row.
		setLayoutParams(cellLayoutParams);
		setOrientation(VERTICAL);

		this.context = context;

		// Create single views
		Vector<WeatherIcon> allIcons = WeatherIcon.allIcons();
		iconViews = new Vector<>(allIcons.size());

		for (int i = 0; i < allIcons.size(); i++) {
			WeatherIcon icon = allIcons.get(i);
			ImageView view = new ImageView(this.context);
			view.setLayoutParams(cellLayoutParams);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setClickable(true);
			view.setBackgroundResource(R.drawable.list_white_background_selector);
			view.setImageResource(icon.getIconRes());
			view.setPadding(0, 30, 0, 30);
			view.setTag(icon);
			iconViews.add(view);
		}

		// Integer division: with the default 4 columns there are 4 rows; with 5 columns there are
		// 3 rows and only the first 15 icons are placed. A column count of 0 throws
		// ArithmeticException here.
		int rows = iconViews.size() / columns;

		// Separate rows and add a line between them
		for (int i = 0; i < rows; i++) {

			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setLayoutParams(cellLayoutParams);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setGravity(Gravity.CENTER);
			// The weight sum equals the column count, so each icon cell with weight 1 gets one
			// share; the 1-pixel separators carry no weight.
			rowLayout.setWeightSum(columns);

			// Fill rows
			for (int j = 0; j < columns; j++) {
				// With 4 columns, row 2 takes icons 8 to 11.
				rowLayout.addView(iconViews.get(i * columns + j));
				// Add line between columns
				rowLayout.addView(createSpacer(verticalGridLineLayoutParams));
			}

			// A separator follows every cell and every row, including the last ones.
			this.addView(rowLayout);

			// Add line between rows
			this.addView(createSpacer(horizontalGridLineLayoutParams));
		}
	}

	/**
	 * Each call makes a new gray view because a view can have only one parent.
	 */
	private View createSpacer(LinearLayout.LayoutParams layouParams) {

		View spacer = new View(context);
		spacer.setLayoutParams(layouParams);
		spacer.setBackgroundResource(R.color.oa_light_gray);
		return spacer;
	}
}
