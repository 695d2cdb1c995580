package de.mirorix.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;

/**
 * Something shown over the camera image at its direction: an icon with its title below.
 */
public abstract class ArOverlayItem {
    // horizontal field of view of the camera, degrees
    private static final float FIELD_OF_VIEW = 60f;

    private final String title;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final int id;
    private final Bitmap icon;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean drawn;

    protected ArOverlayItem(Context context, String title, double latitude, double longitude, double altitude,
                            int id, Bitmap icon) {
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.id = id;
        this.icon = icon;
        // Text size is given in density-independent pixels. 14 dp is 42 px at density 3.
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        boxPaint.setColor(Color.argb(125, 55, 55, 55));
    }

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getId() {
        return id;
    }

    /** Degrees from north, seen from the camera. */
    public abstract float getBearing();

    /** Degrees above the horizontal, seen from the camera. */
    public abstract float getElevationAngle();

    /** Meters from the camera. */
    public abstract float getDistance();

    protected Location getCameraLocation() {
        return ArRegistry.getCameraLocation();
    }

    /**
     * Draws the item where it appears on a screen of the size; offsets move the whole overlay (the
     * user's manual alignment). Items out of range or behind the camera are not drawn.
     */
    public void draw(Canvas canvas, int width, int height, float offsetX, float offsetY) {
        // This is cleared before any early return, so contains() is false for an item skipped in
        // this pass.
        drawn = false;
        if (getDistance() > ArRegistry.getRange()) {
            return;
        }
        // Only the direction matters for the screen position, so a fixed length of 1000 m is used
        // instead of the real distance.
        float[] world = Geometry.toWorld(getBearing(), getElevationAngle(), 1000f);
        float[] camera = ArRegistry.getViewMatrix().transform(world[0], world[1], world[2]);
        // The camera looks along -z. A z of zero or more means beside or behind the camera, where
        // the division below would be by zero or mirror the point.
        if (camera[2] >= 0) {
            return;
        }
        // This is the focal length in pixels. With a 60° field of view and a width of 1080, it is
        // 540 / tan(30°) ≈ 935.
        float focal = (float) (width / 2f / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2)));
        float x = width / 2f + focal * camera[0] / -camera[2] + offsetX;
        // Screen y grows downward, so camera up is subtracted.
        float y = height / 2f - focal * camera[1] / -camera[2] + offsetY;
        float iconWidth = icon != null ? icon.getWidth() : 0;
        float iconHeight = icon != null ? icon.getHeight() : 0;
        if (icon != null) {
            // The bottom edge of the icon sits on the point, and the title box hangs below it.
            canvas.drawBitmap(icon, x - iconWidth / 2, y - iconHeight, null);
        }
        float textWidth = textPaint.measureText(title != null ? title : "");
        float textTop = y + textPaint.getTextSize() * 0.3f;
        float textBottom = textTop + textPaint.getTextSize() * 1.3f;
        if (title != null) {
            canvas.drawRect(x - textWidth / 2 - 6, textTop, x + textWidth / 2 + 6, textBottom, boxPaint);
            canvas.drawText(title, x, textBottom - textPaint.getTextSize() * 0.35f, textPaint);
        }
        // The hit area spans the icon and the title, as wide as the wider of the two.
        bounds.set(x - Math.max(iconWidth, textWidth) / 2, y - iconHeight, x + Math.max(iconWidth, textWidth) / 2, textBottom);
        drawn = true;
    }

    /**
     * True if the screen point lies on the item as last drawn.
     */
    public boolean contains(float x, float y) {
        return drawn && bounds.contains(x, y);
    }
}
