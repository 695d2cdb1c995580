package de.mirorix.ar;

import android.graphics.PointF;

/**
 * Geometry of the augmented reality view. World vectors are (east, up, south) in meters; the view
 * matrix turns them into camera vectors (right, up, backward), the camera looking along -z.
 */
final class Geometry {
    private static final double EARTH_RADIUS_M = 6371000;
    // the light bends over long distances, which lifts far peaks a little
    private static final double REFRACTION = 0.13;

    private Geometry() {
    }

    /**
     * Degrees above the horizontal at which a point of the altitude appears at the distance, with
     * the earth's curvature and refraction.
     */
    static float elevationAngle(double distance, double cameraAltitude, double altitude) {
        if (distance <= 0) {
            // A point at the camera itself is placed straight up or straight down.
            return altitude >= cameraAltitude ? 90f : -90f;
        }
        // This is the curvature drop d²/2R, lessened by refraction. At 20 km: 4e8 × 0.87 /
        // 12742000 ≈ 27 m.
        double drop = distance * distance * (1 - REFRACTION) / (2 * EARTH_RADIUS_M);
        return (float) Math.toDegrees(Math.atan2(altitude - cameraAltitude - drop, distance));
    }

    static double dotProduct(PointF a, PointF b) {
        return (double) a.x * b.x + (double) a.y * b.y;
    }

    /**
     * World vector of a target seen at the bearing (degrees from north) and elevation angle, at
     * the distance.
     */
    static float[] toWorld(float bearing, float elevationAngle, float distance) {
        double b = Math.toRadians(bearing);
        double e = Math.toRadians(elevationAngle);
        double horizontal = distance * Math.cos(e);
        // East is +x and north is -z. Bearing 90° gives (d, 0, 0), and bearing 0 gives (0, 0, -d).
        return new float[]{(float) (horizontal * Math.sin(b)), (float) (distance * Math.sin(e)),
                (float) (-horizontal * Math.cos(b))};
    }

    /**
     * Degrees the camera looks above (positive) or below the horizontal.
     */
    static float getPitch() {
        float[] m = ArRegistry.getViewMatrix().values();
        // the camera's forward direction in world coordinates is minus the third row
        double up = -m[7];
        // Clamped because rounding can push the value past ±1, where asin gives NaN.
        return (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, up))));
    }
}
