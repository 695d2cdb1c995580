/*
 * Loads the peaks around the inherited currentLocation from a PeakDatabase and turns them into
 * ArItems. A position query first collects the names of the data sets that lie within the search
 * radius, then each named set is queried for its peaks. For each peak it computes distance,
 * bearing and elevation angle and buckets it by whole-degree bearing. cullOccludedPeaks then
 * removes peaks judged hidden behind nearer ones, and the survivors become ArItems whose icon
 * depends on a distance band. The database is opened and closed within each loadPeaks call.
 */
package de.mirorix.ar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.util.SparseArray;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeakListLoader extends AbstractPeakSource {
	private PeakDatabase database;
	private Context context;
	/**
	 * Decoded once in the constructor and shared by every ArItem this loader produces.
	 */
	private Bitmap foregroundBitmap;
	private Bitmap middlegroundBitmap;
	private Bitmap backgroundBitmap;

	private class PeakEntry {
		public String name;
		public double latitude;
		public double longitude;
		public double altitude;
		public float distance;
		public float bearing;
		public float elevationAngle;

		/**
		 * viewAngles[0] and viewAngles[1] are used as distance thresholds: distance >= [1] gives
		 * the background icon, >= [0] the middleground one, anything nearer the foreground one.
		 * The title gets the altitude appended, truncated, as in "Name (1234 m)".
		 */
		public ArItem toArItem(float[] viewAngles) {
			Bitmap image;
			if (distance >= viewAngles[1])
				image = backgroundBitmap;
			else if (distance >= viewAngles[0])
				image = middlegroundBitmap;
			else
				image = foregroundBitmap;
			return new ArItem(context, name.concat(" (" + Integer.toString((int) altitude) + " m)"),
					latitude, longitude, altitude, -1, image, bearing, elevationAngle, distance);
		}
	}

	public PeakListLoader(Context ct) {
		if (ct == null) {
			throw new NullPointerException();
		}

		context = ct;
		database = new PeakDatabase(context);
		foregroundBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.mountain_foreground);
		middlegroundBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.mountain_middleground);
		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.mountain_background);
	}

	@Override
	protected List<ArOverlayItem> loadPeaks() {
		// Compared below with Location distances, which are in metres.
		float range = ArSettings.getSearchRadius();

		try {
			database.open();
		} catch (IOException e) {
			e.printStackTrace();
			// An open failure yields null rather than an empty list.
			return null;
		}

		database.prepare();

		Cursor cursor = database.queryPositions();

		Set<String> dbs = new HashSet<String>();

		// Position rows hold a name in column 0, longitude in 1 and latitude in 2. The set keeps
		// each name once even when several of its positions are in range.
		while (cursor.moveToNext()) {
			Location loc = new Location("tmp");

			loc.setLongitude(cursor.getDouble(1));
			loc.setLatitude(cursor.getDouble(2));

			if (currentLocation.distanceTo(loc) <= range) {
				dbs.add(cursor.getString(0));
			}
		}

		cursor.close();

		SparseArray<List<PeakEntry>> peaks = new SparseArray<List<PeakEntry>>();

		for (String db : dbs) {
			cursor = database.queryPeaks(db);

			while (cursor.moveToNext()) {
				PeakEntry peak = new PeakEntry();

				peak.name = cursor.getString(0);
				peak.latitude = cursor.getDouble(1);
				peak.longitude = cursor.getDouble(2);
				peak.altitude = cursor.getDouble(3);

				float[] results = new float[2];
				Location.distanceBetween(currentLocation.getLatitude(),
						currentLocation.getLongitude(), peak.latitude, peak.longitude, results);

				peak.distance = results[0];
				// distanceBetween reports the initial bearing in -180..180, so negatives are
				// shifted into 0..360: -30 becomes 330.
				peak.bearing = results[1] < 0 ? 360 + results[1] : results[1];
				peak.elevationAngle = Geometry.elevationAngle(peak.distance,
						currentLocation.getAltitude(), peak.altitude);

				// Each peak is range-checked again, because its data set being near does not place
				// every one of its peaks within range.
				if (peak.elevationAngle >= 90 || peak.elevationAngle < -90 || peak.distance > range)
					continue;

				// The bucket key is the truncated bearing, so 359.7 lands in bucket 359.
				List<PeakEntry> pl = peaks.get((int) peak.bearing);

				if (pl == null) {
					pl = new ArrayList<PeakEntry>();
					peaks.put((int) peak.bearing, pl);
				}

				pl.add(peak);
			}

			cursor.close();
		}

		int count = 0;
		for (int i = 0; i < peaks.size(); i++)
			count += peaks.valueAt(i).size();
		DebugLog.logError(getClass(), "Count before culling: " + Integer.toString(count));

		cullOccludedPeaks(peaks, currentLocation);

		count = 0;
		for (int i = 0; i < peaks.size(); i++)
			count += peaks.valueAt(i).size();
		DebugLog.logError(getClass(), "Count after culling: " + Integer.toString(count));

		List<ArOverlayItem> retList = new ArrayList<ArOverlayItem>();
		float[] viewAngles = ArSettings.getViewAngles();

		for (int i = 0; i < peaks.size(); i++) {
			List<PeakEntry> pl = peaks.valueAt(i);
			for (PeakEntry pe : pl)
				retList.add(pe.toArItem(viewAngles));
		}

		database.close();
		return retList;
	}

	/**
	 * Works in three passes over the distance-sorted buckets. First, within one bearing, a farther
	 * peak is dropped unless it rises more than 1 degree above some nearer peak: nearer at 5.0
	 * degrees and farther at 5.8 is dropped, at 6.2 it is kept. Second, the same test runs against
	 * buckets up to 2 degrees to either side, wrapping at 360. Third, a triangle test runs in
	 * bearing-height space.
	 */
	private void cullOccludedPeaks(SparseArray<List<PeakEntry>> peaks, Location currentLocation) {
		float height = 200; // height of peaks assumed

		// sort distance vector of each bearing
		for (int i = 0; i < peaks.size(); i++) {
			Collections.sort(peaks.valueAt(i), new DistanceComparator());
		}

		for (int i = 0; i < 360; i++) {
			List<PeakEntry> pl = peaks.get(i);

			if (pl == null || pl.size() == 0)
				continue;

			List<PeakEntry> removeList = new ArrayList<PeakEntry>();

			// j runs from far to near and k only over nearer entries, so an entry is never
			// compared with itself.
			for (int j = pl.size() - 1; j > 0; j--)
				for (int k = 0; k < j; k++)
					if (pl.get(j).elevationAngle < pl.get(k).elevationAngle + 1.0d
							&& pl.get(j).distance > pl.get(k).distance) {
						removeList.add(pl.get(j));
						break;
					}

			pl.removeAll(removeList);
			removeList.clear();

			// window to check occlusion with
			for (int j = i - 2; j <= i + 2; j++) {
				// wrap the bearing into 0..359
				int k = j;
				if (j < 0)
					k += 360;
				else if (j >= 360)
					k -= 360;

				List<PeakEntry> pl1 = peaks.get(k);

				if (pl1 == null || pl1.size() == 0)
					continue;

				for (int l = pl1.size() - 1; l >= 0; l--)
					for (int m = 0; m < pl.size(); m++)
						if (pl1.get(l).elevationAngle < pl.get(m).elevationAngle + 1.0d
								&& pl1.get(l).distance > pl.get(m).distance) {
							removeList.add(pl1.get(l));
							break;
						}

				pl1.removeAll(removeList);
				removeList.clear();
			}
		}

		// check geometric occlusion
		List<PeakEntry> allPeaks = new ArrayList<PeakEntry>();
		List<PeakEntry> removeList = new ArrayList<PeakEntry>();
		for (int i = 0; i < peaks.size(); i++) {
			allPeaks.addAll(peaks.valueAt(i));
		}

		Collections.sort(allPeaks, new DistanceComparator());

		// angularWidth is (floor(atan((200 + altitude) / distance) in degrees + 1)) * 1.6. For
		// altitude 1800 at 10000 m: atan(0.2) is 11.31 degrees, floor(12.31) is 12, times 1.6 is
		// 19.2. At bearing 100 that spans buckets 80 to 119.
		for (PeakEntry pe : allPeaks) {
			// derive a maximum angular width for this peak
			double pixelWidth = 1.6d;
			double angularWidth = Math.floor(Math.abs(Math.atan((height + pe.altitude)
					/ pe.distance)) * (180 / Math.PI) + 1)
					* pixelWidth;
			int min = (int) (pe.bearing - angularWidth);
			int max = (int) (pe.bearing + angularWidth);

			// triangle spanned by the base width and the top of the peak
			PointF pav = new PointF((max - min), 0);

			// The triangle has its base from min to max at height 0 and its apex at the peak's
			// bearing, at altitude plus the assumed 200.
			PointF aav = new PointF((pe.bearing - min), (float) pe.altitude + height);

			double dpp = Geometry.dotProduct(pav, pav);
			double dpa = Geometry.dotProduct(pav, aav);
			double daa = Geometry.dotProduct(aav, aav);
			double invDenom = 1.0 / (dpp * daa - dpa * dpa);

			for (int i = min; i <= max; i++) {
				int k = i;
				if (i < 0)
					k += 360;
				else if (i >= 360)
					k -= 360;

				List<PeakEntry> pl = peaks.get(k);

				if (pl == null || pl.size() == 0)
					continue;

				for (int j = pl.size() - 1; j >= 0; j--) {
					PeakEntry pe2 = pl.get(j);

					// not if occluded by itself
					if (pe2.elevationAngle >= pe.elevationAngle || pe2.distance <= pe.distance)
						continue;

					// camera height on triangle side of occluded peaks
					double ch = currentLocation.getAltitude();
					// Height at pe's distance of the sight line from the camera to pe2's top. A
					// camera at 1000, pe2 at 2000 m and 20000 away, pe 10000 away gives 1000 - 0.5
					// * (1000 - 2000) = 1500.
					double ca = ch - (pe.distance / pe2.distance) * (ch - pe2.altitude);
					PointF oav = new PointF((pe2.bearing - min), (float) ca);

					// see if occluded peak intersects triangle
					double dpo = Geometry.dotProduct(pav, oav);
					double dao = Geometry.dotProduct(aav, oav);

					// Barycentric coordinates of that point relative to the triangle. It lies
					// strictly inside when both are positive and their sum is below 1.
					double aad = (daa * dpo - dpa * dao) * invDenom;
					double oad = (dao * dpp - dpo * dpa) * invDenom;

					if (aad > 0 && oad > 0 && (aad + oad) < 1)
						removeList.add(pe2);
				}

				pl.removeAll(removeList);
				removeList.clear();
			}
		}
	}

	@Override
	protected int getMaxPeaks() {
		return 500;
	}

	/**
	 * Orders peaks by ascending distance, with equal distances comparing as 0.
	 */
	private class DistanceComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareDistance((PeakEntry) arg0, (PeakEntry) arg1);
		}

		public int compareDistance(PeakEntry peak1, PeakEntry peak2) {
			return (peak1.distance < peak2.distance) ? -1 : ((peak1.distance > peak2.distance) ? 1
					: 0);
		}
	}

}
