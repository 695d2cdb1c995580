package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.outdooractive.framework.util.DisplayUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.GeoUtils;
import de.mirorix.actions.DebugLog;

import java.util.Iterator;
import java.util.List;

/**
 * A simple view that draws a geometry as a path with
 * a start point marker.
 */
public class GeometryPreviewView extends View {

  private List<LatLng> points;
  private Path path;
  private RectF bounds;
  private Rect textBounds;
  private Paint paint;

  private Integer strokeColor;
  private float strokeWidth;
  private float startPointWidth;

  public GeometryPreviewView(Context context) {
    super(context);
    initialize(context);
  }

  private void initialize(Context context) {
    path = new Path();
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bounds = new RectF();
    textBounds = new Rect();
    // Initial default values
    strokeColor = null;
    strokeWidth = DisplayUtils.dpToPx(context, 1.5f);
    startPointWidth = Float.NaN;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    buildPath(w, h);
  }

  public void setGeometry(String geometry) {
    points = GeoUtils.toLatLngList(geometry);
    buildPath(getWidth(), getHeight());
    invalidate();
  }

  public void setStrokeColor(int color) {
    this.strokeColor = color;
  }

  public void setStrokeWidth(float strokeWidth) {
    this.strokeWidth = strokeWidth;
  }

  public void setStartPointWidth(float startPointWidth) {
    this.startPointWidth = startPointWidth;
  }

  /**
   * Needs both a geometry and a real size, so it is called from setGeometry and again from
   * onSizeChanged, whichever comes last.
   */
  private void buildPath(int width, int height) {
    if (points == null || points.isEmpty() || width <= 0 || height <= 0) {
      return;
    }

    path.reset();

    DebugLog.logDebug(getClass(), "initPath(" + width + "," + height + ")");
    float startPointSize = 1.0f;
    float startPointPadding;
    if (Float.isNaN(startPointWidth)) {
      // Without an explicit start marker width, the padding defaults to 8 dp, which also sets the
      // marker size.
      startPointPadding = DisplayUtils.dpToPx(getContext(), 2 * 4.0f * startPointSize); // magic number for default size
    } else {
      startPointPadding = startPointWidth / 2;
    }
    // The drawable area is reduced by the padding so the marker at the path edge is not clipped.
    final int w = width - Math.round(startPointPadding);
    final int h = height - Math.round(startPointPadding);
    DebugLog.logDebug(getClass(), "view size with padding (" + w + "," + h + ")");

    double minLat = -89;
    double maxLat = 89;
    double minLon = -180;
    double maxLon = 180;

    // Filter out points without or with invalid coordinates or those which are out of bounds
    double top = minLat;
    double left = maxLon;
    double bottom = maxLat;
    double right = minLon;

    Iterator<LatLng> iterator = points.iterator();
    while (iterator.hasNext()) {
      LatLng point = iterator.next();
      // Points with exactly 0 latitude or longitude are treated as missing and removed from the
      // shared list itself, so later rebuilds see the filtered list.
      if (point.latitude == 0 || point.longitude == 0
          || Double.isNaN(point.latitude) || Double.isNaN(point.longitude)
          || point.latitude < minLat || point.latitude > maxLat
          || point.longitude < minLon || point.longitude > maxLon
          ) {
        iterator.remove();
        continue;
      }
      // Starts from inverted extremes so the first valid point sets all four bounds.
      top = Math.max(point.latitude, top);
      right = Math.max(point.longitude, right);
      bottom = Math.min(point.latitude, bottom);
      left = Math.min(point.longitude, left);
    }

    if (!points.isEmpty()) {
      if (points.size() == 1) {
        // Single point case: set the bounds to draw the start marker. The path will be empty.
        float diag = (float)Math.sqrt(Math.pow(startPointPadding / 2, 2) * 2);
        float cx = (w + startPointPadding) / 2;
        float cy = (h + startPointPadding) / 2;
        bounds.left = cx - diag / 2;
        bounds.top = cy - diag / 2;
        bounds.right = cx + diag / 2;
        bounds.bottom = cy + diag / 2;
      } else {
        // Normal case. Build the path and bounds.
        LatLng scale = new LatLng(Math.max(top - bottom, right - left), Math.max(top - bottom, right - left));

        PointF startPoint = null;

        float pathLeft = w;
        float pathTop = h;
        float pathRight = 0;
        float pathBottom = 0;

        boolean first = true;
        for (LatLng point : points) {
          // One pixel size for both axes (the shorter side) keeps the shape's aspect ratio.
          PointF xy = new PointF((float) ((startPointPadding / 2) + (point.longitude - left) / scale.longitude * Math.min(w, h)),
              (float) (h - (point.latitude - bottom) / scale.latitude * Math.min(w, h) + (startPointPadding / 2)));
          if (first) {
            startPoint = new PointF(xy.x, xy.y);
            path.moveTo(xy.x, xy.y);
            first = false;
          } else {
            path.lineTo(xy.x, xy.y);
          }
          pathLeft = Math.min(pathLeft, xy.x);
          pathRight = Math.max(pathRight, xy.x);
          pathTop = Math.min(pathTop, xy.y);
          pathBottom = Math.max(pathBottom, xy.y);
        }

        // Center the path in the padded view area.
        float dx = (w - (pathRight - pathLeft)) / 2;
        float dy = (h - (pathBottom - pathTop)) / 2;
        // dy is subtracted because y was flipped: latitude grows upward but screen y grows
        // downward.
        path.offset(dx, -dy);

        // Move the start marker along with the path
        startPoint.offset(dx, -dy);

        // Calculate bounds for source point
        float diag = (float) Math.sqrt(Math.pow(startPointPadding / 2, 2) * 2);
        bounds.left = startPoint.x - diag / 2;
        bounds.top = startPoint.y - diag / 2;
        bounds.right = startPoint.x + diag / 2;
        bounds.bottom = startPoint.y + diag / 2;
      }
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Returns when neither a path nor a marker can be drawn; && binds tighter than ||.
    if (points == null || points.isEmpty() || path.isEmpty() && bounds.isEmpty()) {
      return;
    }

    // Draw path
    if (!path.isEmpty()) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
      if (strokeColor == null) {
        // The default semi-transparent red is only used when no color was set, and is then stored.
        strokeColor = Color.argb(178, 255, 0, 0);
      }
      paint.setColor(strokeColor);
      canvas.drawPath(path, paint);
    }

    // Draw start point diamond shape
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    canvas.save();
    // Rotating the square by 45 degrees about its center draws it as a diamond.
    canvas.rotate(45, bounds.centerX(), bounds.centerY());
    canvas.drawRect(bounds, paint);
    // ...with inner rectangle in gray
    float stroke = strokeWidth / 4;
    paint.setColor(ContextCompat.getColor(getContext(), R.color.oa_light_gray));
    canvas.drawRect(bounds.left + stroke, bounds.top + stroke, bounds.right - stroke, bounds.bottom - stroke, paint);
    canvas.restore();

    // Draw text on the diamond
    paint.setColor(Color.BLACK);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    paint.setTextSize(bounds.width() * 0.9f);
    String text = "S";
    paint.getTextBounds(text, 0, 1, textBounds);
    // Subtracting the text bounds center places the letter's visual center on the diamond center.
    canvas.drawText(text, bounds.centerX() - textBounds.exactCenterX(), bounds.centerY() - textBounds.exactCenterY(), paint);
  }

  /**
   * Render a bitmap with a view containing a path drawn on a canvas using a scaled
   * geometry
   *
   * @param context Context
   * @param width int width of preview image
   * @param height int height of preview image
   * @param strokeColor int path color
   * @param geometry String geometry
   * @return Bitmap
   */
  public static Bitmap createBitmap(Context context, int width, int height, int strokeColor, final String geometry) {
    // Off-screen view that is measured and laid out to the exact size so onSizeChanged builds the
    // path before rendering.
    GeometryPreviewView v = new GeometryPreviewView(context);
    v.setStrokeColor(strokeColor);
    v.setGeometry(geometry);
    v.setDrawingCacheEnabled(true);
    v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    v.buildDrawingCache();
    // The cache bitmap is copied because destroyDrawingCache releases it.
    Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
    v.destroyDrawingCache();
    return bitmap;
  }

}
