/*
 * Draws a rectangle inset by a tenth of the visible width and height, shades everything around it,
 * and turns its corners into a geographic bounds through the map controller. The frame field is
 * shared: updateFrame fills it, onDraw paints from it, and getSavingArea recomputes it before
 * projecting. reset recomputes the frame, writes the area's width and height in kilometres into
 * the action mode subtitle and redraws. The bottom padding is taken off the height before fitting,
 * so the frame stays clear of controls laid over the bottom.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.AttributeSet;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.maps.MapController;

import java.util.Locale;

/**
 * Frame over the map that marks the area to save offline; everything outside it is dimmed.
 */
public class MapSavingView extends View {
    // share of the width and height kept free around the frame
    private static final float MARGIN = 0.1f;

    /**
     * Black at alpha 100 of 255, so the map stays visible but darker outside the frame.
     */
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Frame in view pixels, relative to the view's top-left corner.
     */
    private final Rect frame = new Rect();
    private ActionMode actionMode;
    private MapController map;
    private int heightPadding;

    public MapSavingView(Context context) {
        this(context, null);
    }

    public MapSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(Color.argb(100, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // Stroke of 3 dp turned into pixels; at density 2 the line is 6 px wide.
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void setMap(MapController map) {
        this.map = map;
    }

    /**
     * Height at the bottom that is covered by other controls.
     */
    public void setHeightPadding(int heightPadding) {
        this.heightPadding = heightPadding;
    }

    /**
     * onSizeChanged only reacts to view size, so a new padding, map or action mode takes effect
     * here.
     */
    public void reset() {
        updateFrame();
        updateSubtitle();
        invalidate();
    }

    private void updateFrame() {
        int width = getWidth();
        // Example: a 1080 × 1920 view with padding 200 gives height 1720, dx 108, dy 172 and a
        // frame of (108, 172, 972, 1548).
        int height = getHeight() - heightPadding;
        int dx = Math.round(width * MARGIN);
        int dy = Math.round(height * MARGIN);
        // The max keeps bottom no smaller than top even when the padding exceeds the view height
        // and height turns negative.
        frame.set(dx, dy, width - dx, Math.max(dy, height - dy));
    }

    /**
     * The map area inside the frame, or null before the map is ready.
     */
    public LatLngBounds getSavingArea() {
        if (map == null || !map.isReady()) {
            return null;
        }
        updateFrame();
        // fromScreenLocation works on the frame's screen pixels, which is why the frame is
        // recomputed first.
        LatLng northWest = map.fromScreenLocation(new Point(frame.left, frame.top));
        LatLng southEast = map.fromScreenLocation(new Point(frame.right, frame.bottom));
        if (northWest == null || southEast == null) {
            return null;
        }
        // The builder sorts the two points into southwest and northeast, so the result does not
        // depend on which corner lies further north or east.
        return new LatLngBounds.Builder().include(northWest).include(southEast).build();
    }

    private void updateSubtitle() {
        LatLngBounds area = getSavingArea();
        if (actionMode == null || area == null) {
            return;
        }
        float[] width = new float[1];
        float[] height = new float[1];
        // The width is measured along the southern edge and the height along the western edge;
        // distanceBetween writes metres into element 0. Example: 2500 m and 1800 m give "2.5 × 1.8
        // km", with the decimal sign of the default locale.
        Location.distanceBetween(area.southwest.latitude, area.southwest.longitude,
                area.southwest.latitude, area.northeast.longitude, width);
        Location.distanceBetween(area.southwest.latitude, area.southwest.longitude,
                area.northeast.latitude, area.southwest.longitude, height);
        actionMode.setSubtitle(String.format(Locale.getDefault(), "%.1f × %.1f km", width[0] / 1000f, height[0] / 1000f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Top and bottom strips span the full width, the side strips only the rows between them,
        // so no corner is shaded twice and darker.
        canvas.drawRect(0, 0, width, frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, width, height, shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }
}
