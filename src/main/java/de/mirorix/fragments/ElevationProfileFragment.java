/*
 * Draws an elevation profile chart with androidplot from an encoded track geometry and optional
 * marker locations, either as a fragment or rendered offscreen into a bitmap. onCreate turns the
 * arguments into index-aligned lists: cumulative distance and elevation per track point, plus
 * distance, elevation and label per marker, taken from the nearest track point. onCreateView
 * styles the XYPlot and fixes both axes from the route length and maximum elevation. It then
 * converts the raw lists into display units and adds a profile series and, when markers exist, a
 * marker series. renderToBitmap runs onCreate and onCreateView by hand on an unattached instance
 * and copies the laid-out view.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.Plot;
import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.TextOrientation;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;

import com.outdooractive.formatter.DistanceFormatter;
import com.outdooractive.formatting.ElevationFormatter;
import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.measurement.DistanceMode;
import com.outdooractive.units.FormatMode;
import com.outdooractive.units.FormattedValue;

import de.mirorix.actions.GeoUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;
import de.mirorix.routeguidance.GeoDistance;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElevationProfileFragment extends Fragment {

	/**
	 * Sets the fixed upper bound of the distance axis.
	 */
	private double routeLength;
	/**
	 * Sets the fixed upper bound of the elevation axis.
	 */
	private double maxElevation;
	/**
	 * Same index as elevations: entry i belongs to track point i.
	 */
	private List<Double> distances;
	private List<Double> elevations;
	/**
	 * The three marker lists are parallel, one entry per marker in argument order.
	 */
	private List<Double> markerDistances;
	private List<Double> markerElevations;
	private List<String> markerLabels;
	/**
	 * Chooses the larger marker style in onCreateView.
	 */
	private boolean longLabels;

	public static ElevationProfileFragment newInstance(final String geometry, final double length, final ArrayList<Location> markers, final boolean imageLayout) {

		final ElevationProfileFragment fragment = new ElevationProfileFragment();
		final Bundle args = new Bundle();
		args.putString("geometry", geometry);
		args.putDouble("length", length);
		// Markers are stored only when non-empty, so onCreate's containsKey check skips marker
		// handling for null or empty input.
		if (markers != null && markers.size() > 0) {
			args.putParcelableArrayList("markers", markers);
		}
		args.putBoolean("imageLayout", imageLayout);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// These lists are created before the early return, so onCreateView can test
		// markerElevations even when geometry or length is missing.
		longLabels = false;

		elevations = new ArrayList<>();

		markerElevations = new ArrayList<>();

		markerDistances = new ArrayList<>();

		markerLabels = new ArrayList<>();

		// Both geometry and length are required; otherwise routeLength and maxElevation stay 0.
		if (getArguments() == null || !getArguments().containsKey("geometry") || !getArguments().containsKey("length")) {

			return;

		}

		final ArrayList<Location> points = GeoUtils.parseGeometry(getArguments().getString("geometry"));

		routeLength = getArguments().getDouble("length");

		maxElevation = GeoUtils.getMaxElevation(points);

		distances = cumulativeDistances(points, routeLength);

		elevations = GeoUtils.getElevations(points);

		if (getArguments().containsKey("markers")) {

			final ArrayList<Location> markers = new ArrayList<>();
			// Copied into a fresh list so the loop works on its own list.
			markers.addAll(getArguments().<Location>getParcelableArrayList("markers"));

			for (int i = 0; i < markers.size(); i++) {

				final Location marker = markers.get(i);

				final String label = markerLabel(marker, i);

				if (label.length() > 1) {
					longLabels = false;
				}

				// Linear scan for the track point nearest the marker, starting from the largest
				// float so the first point always becomes the initial candidate.
				float minDistance = Float.MAX_VALUE;
				int index = 0;

				// find the track point nearest to the marker
				for (int j = 0; j < points.size(); j++) {

					final float currentDistance = marker.distanceTo(points.get(j));

					// On a tie the first marker keeps the earliest matching point and later
					// markers move to the last one; on a loop whose start and end coincide, marker
					// A snaps to index 0 and marker B to the final index.
					if (currentDistance == minDistance) {

						if (i > 0) {
							index = j;
						}

					} else if (currentDistance < minDistance) {

						minDistance = currentDistance;
						index = j;

					}

				}

				// A marker's own altitude wins when present and not NaN; otherwise the nearest
				// track point's elevation is used.
				final double elevation = marker.hasAltitude() && !Double.isNaN(marker.getAltitude()) ? marker.getAltitude() : elevations.get(index);

				markerDistances.add(distances.get(index));

				markerElevations.add(elevation);

				// Labels of markers snapped to the first or last track point get three leading
				// spaces, e.g. "A" on point 0 becomes "   A"; others are used as is.
				markerLabels.add(index == 0 || index == points.size() - 1 ? String.format(Locale.getDefault(), "   %s", label) : label);

			}

		}

	}

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Falls back to the inflater's context when no activity is attached, which is the case
		// when called from renderToBitmap.
		final Context context = getActivity() == null ? inflater.getContext() : getActivity();

		final DistanceFormatter distanceFormat = AppServices.getInstance(context).getDistanceFormatter();
		final ElevationFormatter elevationFormat = AppServices.getInstance(context).getElevationFormatter();

		final ContentView contentView = ContentView.create(R.layout.elevation_profile_fragment, inflater, container);

		final XYPlot profilePlot = (XYPlot) contentView.findView(R.id.elevation_profile_fragment_plot);

		configurePlot(context, profilePlot);

		// The returned unit is reused in addSeries so every x value is converted with the same
		// unit as the axis.
		final DistanceMode distanceUnit = setupDomainAxis(profilePlot, distanceFormat, routeLength);

		setupRangeAxis(profilePlot, elevationFormat, maxElevation);

		final LineAndPointFormatter rangeSeries1Format = new LineAndPointFormatter();
		rangeSeries1Format.setPointLabelFormatter(new PointLabelFormatter());
		rangeSeries1Format.getFillPaint().setAlpha(170);
		rangeSeries1Format.getFillPaint().setColor(ContextCompat.getColor(context, R.color.customer_color));
		rangeSeries1Format.getLinePaint().setColor(Color.parseColor("#B2FFFFFF"));
		rangeSeries1Format.getLinePaint().setStrokeWidth(DisplayUtils.dpToPx(context, 1));
		rangeSeries1Format.getPointLabelFormatter().getTextPaint().setColor(Color.parseColor("#00000000"));
		rangeSeries1Format.getVertexPaint().setColor(Color.parseColor("#00000000"));

		addSeries(context, profilePlot, R.string.Hoehe, rangeSeries1Format, distanceFormat, distanceUnit, distances, elevationFormat, elevations);

		if (markerElevations.size() > 0) {

			final LineAndPointFormatter markerFormat = new LineAndPointFormatter();
			final PointLabelFormatter markerLabelFormatter = new PointLabelFormatter();
			markerFormat.setPointLabelFormatter(markerLabelFormatter);

			markerFormat.setPointLabeler(new PointLabeler() {

				@Override
				public String getLabel(final XYSeries series, final int index) {

					// Works because the marker series points are added in the same order as
					// markerLabels.
					return markerLabels.get(index);

				}

			});

			// The long style uses larger text (19 sp vs 15 sp) and vertices (20 dp vs 5 dp) and
			// lifts labels 7 dp; the other settings match in both branches.
			if (longLabels) {

				markerLabelFormatter.vOffset = DisplayUtils.dpToPx(context, 7);

				markerFormat.getFillPaint().setColor(Color.parseColor("#00000000"));
				markerFormat.getFillPaint().setAlpha(0);
				markerFormat.getLinePaint().setColor(Color.parseColor("#00000000"));
				markerFormat.getLinePaint().setStrokeWidth(DisplayUtils.dpToPx(context, 3));
				markerFormat.getLinePaint().setAlpha(0);
				markerFormat.getPointLabelFormatter().getTextPaint().setColor(Color.parseColor("#FFFFFF"));
				markerFormat.getPointLabelFormatter().getTextPaint().setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, context.getResources().getDisplayMetrics()));
				markerFormat.getVertexPaint().setColor(Color.parseColor("#7777CC"));
				markerFormat.getVertexPaint().setStrokeWidth(DisplayUtils.dpToPx(context, 20));

			} else {

				markerFormat.getFillPaint().setColor(Color.parseColor("#00000000"));
				markerFormat.getFillPaint().setAlpha(0);
				markerFormat.getLinePaint().setColor(Color.parseColor("#00000000"));
				markerFormat.getLinePaint().setStrokeWidth(DisplayUtils.dpToPx(context, 3));
				markerFormat.getLinePaint().setAlpha(0);
				markerFormat.getPointLabelFormatter().getTextPaint().setColor(Color.parseColor("#FFFFFF"));
				markerFormat.getPointLabelFormatter().getTextPaint().setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, context.getResources().getDisplayMetrics()));
				markerFormat.getVertexPaint().setColor(Color.parseColor("#FFFFFF"));
				markerFormat.getVertexPaint().setStrokeWidth(DisplayUtils.dpToPx(context, 5));

			}

			addSeries(context, profilePlot, R.string.Wegpunkte, markerFormat, distanceFormat, distanceUnit, markerDistances, elevationFormat, markerElevations);

			rangeSeries1Format.getFillPaint().setAlpha(170);

		}

		return contentView.getView();

	}

	/**
	 * Converts the x list with distanceUnit and the y list through elevationFormat, then pairs
	 * them by index into one titled series; both lists must have the same length.
	 */
	private void addSeries(final Context context, final XYPlot plot, final int titleResource, final XYSeriesFormatter formatter, final DistanceFormatter distanceFormat, final DistanceMode distanceUnit, final List<Double> heightData1, final ElevationFormatter elevationFormat, final List<Double> elevationData1) {

		final List<Double> hd2 = new ArrayList<>();

		for (final Double height : heightData1) {

			hd2.add(distanceFormat.convert(height, distanceUnit).getValue());

		}

		final List<Double> ed2 = new ArrayList<>();

		for (final Double elevation : elevationData1) {

			ed2.add(elevationFormat.convert(elevation).getValue());

		}

		final SimpleXYSeries series = new SimpleXYSeries(hd2, ed2, context.getString(titleResource));

		plot.addSeries(series, formatter);

	}

	/**
	 * Running sum of segment distances starting at 0, one entry per point; segments of 100 and 250
	 * give about [0, 100, 350].
	 */
	private List<Double> cumulativeDistances(final ArrayList<Location> points, final double routeLength) {

		final List<Double> output = new ArrayList<>();

		output.add(0.0);

		double cumulative = 0;

		for (int i = 1; i < points.size(); i++) {

			cumulative += GeoDistance.distanceBetween(points.get(i - 1), points.get(i));

			output.add(cumulative / routeLength * routeLength);

		}

		return output;

	}

	private String markerLabel(final Location location, final int index) {

		// Uses the marker's non-empty "title" extra; otherwise a letter from its position, so
		// index 0 gives "A" and index 2 gives "C".
		return location.getExtras() != null && location.getExtras().containsKey("title") && StringUtils.hasText(location.getExtras().getString("title")) ? location.getExtras().getString("title") : Character.toString((char) (index + 'A'));

	}

	/**
	 * Drops title and legend, zeroes margins and padding, lets the graph fill the plot, dashes
	 * both grid line sets, and rounds the border by 15 dp only for the image layout.
	 */
	private void configurePlot(final Context context, final XYPlot profilePlot) {

		profilePlot.getDomainTitle().position(DisplayUtils.dpToPx(context, 7), HorizontalPositioning.ABSOLUTE_FROM_RIGHT, DisplayUtils.dpToPx(context, 12), VerticalPositioning.ABSOLUTE_FROM_BOTTOM, Anchor.RIGHT_BOTTOM);
		profilePlot.getRangeTitle().position(DisplayUtils.dpToPx(context, 21), HorizontalPositioning.ABSOLUTE_FROM_LEFT, DisplayUtils.dpToPx(context, 7), VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);
		profilePlot.getRangeTitle().setOrientation(TextOrientation.HORIZONTAL);
		profilePlot.setPlotMargins(0, 0, 0, 0);
		profilePlot.setPlotPadding(0, 0, 0, 0);

		profilePlot.getGraph().position(0, HorizontalPositioning.ABSOLUTE_FROM_CENTER, 0, VerticalPositioning.ABSOLUTE_FROM_CENTER, Anchor.CENTER);
		profilePlot.getGraph().setSize(new Size(0, SizeMode.FILL, 0, SizeMode.FILL));

		profilePlot.setBorderStyle(Plot.BorderStyle.NONE, 0f, 0f);
		profilePlot.getGraph().getBackgroundPaint().setColor(Color.TRANSPARENT);

		profilePlot.getGraph().getDomainGridLinePaint().setColor(Color.WHITE);
		profilePlot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[] {3, 3}, 1));
		profilePlot.getGraph().getDomainOriginLinePaint().setColor(Color.WHITE);

		profilePlot.getGraph().getRangeGridLinePaint().setColor(Color.LTGRAY);
		profilePlot.getGraph().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[] {3, 3}, 1));
		profilePlot.getGraph().getRangeOriginLinePaint().setColor(Color.WHITE);

		profilePlot.getLayoutManager().remove(profilePlot.getTitle());
		profilePlot.getLayoutManager().remove(profilePlot.getLegend());

		if (getArguments() != null && getArguments().getBoolean("imageLayout", false)) {

			final float radius = DisplayUtils.dpToPx(context, 15);

			profilePlot.setBorderStyle(Plot.BorderStyle.ROUNDED, radius, radius);

		}

	}

	/**
	 * totalHeight receives the route length here: the axis title shows its unit only, the
	 * converted length becomes the fixed right edge, and the span is split into 5 steps. Large
	 * units get one decimal in the tick labels.
	 */
	private static DistanceMode setupDomainAxis( final XYPlot profilePlot, final DistanceFormatter positionFormat, final double totalHeight) {

		profilePlot.getDomainTitle().setText(positionFormat.format(totalHeight, FormatMode.UNIT_ONLY));

		final FormattedValue ddbVolume = positionFormat.convert(totalHeight, DistanceMode.SCALED_DISTANCE);
		profilePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat(ddbVolume.isLargeUnit() ? "#.#" : "#"));
		profilePlot.setDomainUpperBoundary(ddbVolume.getValue(), BoundaryMode.FIXED);
		profilePlot.setDomainStep(StepMode.SUBDIVIDE, 5);

		return ddbVolume.isLargeUnit() ? DistanceMode.LONG_DISTANCE : DistanceMode.SHORT_DISTANCE;

	}

	/**
	 * The converted maximum elevation becomes the fixed top of the axis, split into 5 steps with
	 * whole-number labels.
	 */
	private static void setupRangeAxis(final XYPlot profilePlot, final ElevationFormatter elevationFormat, final double start) {

		profilePlot.getRangeTitle().setText(elevationFormat.format(start, FormatMode.UNIT_ONLY));

		final FormattedValue startValue = elevationFormat.convert(start);
		profilePlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("#"));
		profilePlot.setRangeUpperBoundary(startValue.getValue(), BoundaryMode.FIXED);
		profilePlot.setRangeStep(StepMode.SUBDIVIDE, 5);

	}

	/**
	 * getArguments works on this unattached instance because newInstance set them, and imageLayout
	 * is forced to true for the rounded border.
	 */
	public static Bitmap renderToBitmap(final Context context, final String geometry, final double length, final ArrayList<Location> markers) {

		final ElevationProfileFragment fragment = newInstance(geometry, length, markers, true);

		fragment.onCreate(null);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = fragment.onCreateView(inflater, null, null);

		if (view != null) {

			final DisplayUtils.ScreenSize screenDimensions = DisplayUtils.getScreenSize(context);

			// Uses the shorter screen side, so the width is the same in either orientation; the
			// height is fixed at 150 dp.
			final int width = Math.min(screenDimensions.getWidth(), screenDimensions.getHeight());
			final int height = DisplayUtils.dpToPx(context, 150);

			view.setDrawingCacheEnabled(true);
			// The view must be measured and laid out at exact sizes before buildDrawingCache, or
			// there is no size to draw into.
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

			view.buildDrawingCache();

		}

		// Bitmap.createBitmap copies the drawing cache; null is returned only when onCreateView
		// gave no view.
		return view != null ? Bitmap.createBitmap(view.getDrawingCache()) : null;

	}

}
