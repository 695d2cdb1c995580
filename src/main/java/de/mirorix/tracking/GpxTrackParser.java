/*
 * Reads GPX XML from a content Uri with a pull parser, either as a quick list of track and route
 * titles or as fully parsed GPXTrack objects with geometry and attached waypoints. Both public
 * entry points open a fresh parser through createParser, which skips a leading byte order mark,
 * and then walk the event stream with the isStartTag, isEndTag and isDocumentEnd helpers.
 * parseTrackList collects wpt elements as it meets them and parses each selected trk or rte
 * through parseTrackPoints and parseLocation. It then snaps nearby earlier waypoints onto that
 * track and can merge all tracks into one. Extension values gathered along the way are copied onto
 * the result by applyExtensions only when exactly one track is returned.
 */
package de.mirorix.tracking;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.AltitudeUtils;
import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.actions.GeoUtils;
import de.mirorix.actions.ReaderUtils;
import de.mirorix.actions.TextUtils2;
import de.mirorix.application.MyApplication;
import de.mirorix.location.DistanceCalculator;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.routeguidance.GeoDistance;
import com.outdooractive.config.TileCacheConfig;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static methods and no state, so each call builds its own parser and result lists.
 */
public class GpxTrackParser {

    /**
     * Returns one title-only GPXTrack per trk or rte that has a name element, or null if opening
     * or parsing fails, since the exception is printed and swallowed.
     */
    public static List<GPXTrack> readTrackTitles(Context context, Uri trackUri) {
        List<GPXTrack> result = null;
        try {
            String fileName = FileNameUtil.getFileName(context, trackUri);
            DebugLog.logInfo(GpxTrackParser.class, "Reading titles from file " + (fileName == null ? "null" : fileName));

            XmlPullParser parser = createParser(context, trackUri);
            result = parseTitles(parser);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * pos selects a single trk or rte by its zero-based order among both kinds together; any
     * negative pos keeps them all, and exactly -1 also merges them into one track. Any exception
     * yields null rather than a partial list, including a NumberFormatException from a malformed
     * waypoint coordinate.
     */
    public static List<GPXTrack> parseTracks(Context context, Uri trackUri, int pos) {
        List<GPXTrack> result = null;
        try {
            // The file name only feeds default titles and the merged title, and may be null.
            String fileName = FileNameUtil.getFileName(context, trackUri);
            DebugLog.logInfo(GpxTrackParser.class, "Parsing file " + (fileName == null ? "null" : fileName));
            XmlPullParser parser = createParser(context, trackUri);
            result = parseTrackList(parser, pos, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static XmlPullParser createParser(Context context, Uri trackUri) throws FileNotFoundException, XmlPullParserException {
        // The factory's default parser is not namespace aware, so extension element names keep
        // their prefix, which is what applyExtensions matches on.
        final BufferedReader reader = openReaderSkippingBom(context.getContentResolver().openInputStream(trackUri));
        final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        final XmlPullParser parser = xmlPullParserFactory.newPullParser();
        parser.setInput(reader);
        return parser;
    }

    private static BufferedReader openReaderSkippingBom(final InputStream inputStream) {
        final BufferedReader reader = new BufferedReader(ReaderUtils.createReader(inputStream));
        try {
            // The file may start with a UTF-8 BOM, which has to be skipped.
            reader.mark(4);
            // A decoded BOM arrives as the single char 0xFEFF; any other first char is pushed back
            // by reset, which the mark of 4 chars permits after this one read.
            if (0xFEFF != reader.read()) {
                reader.reset();
            }
        } catch (final IOException ioe) {
            ioe.printStackTrace();
        }
        return reader;
    }

    private static List<GPXTrack> parseTitles(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<GPXTrack> titles = new ArrayList<>();
        // Scans every event to the end. For each trk or rte, the inner loop runs to its closing
        // tag and takes only the first name element found anywhere inside it, so later name
        // elements of points or segments are ignored.
        while (isDocumentEnd(parser) == false) {
            if (isStartTag(parser, "trk") || isStartTag(parser, "rte")) {
                String arrayPoint = isStartTag(parser, "trk") ? "trk" : "rte";
                parser.next();
                boolean hasTitle = false;
                while (isEndTag(parser, arrayPoint) == false) {
                    if (hasTitle == false && isStartTag(parser, "name")) {
                        parser.next();
                        GPXTrack item = new GPXTrack();
                        // After next() the parser sits on the name's text; for an empty element it
                        // is already on the end tag, whose text is null, and the fallback is
                        // numbered by position, e.g. the third title becomes track3.
                        if (parser.getText() != null) {
                            item.setTitle(TextUtils2.decodeText(parser.getText()));
                        } else {
                            item.setTitle("track" + (titles.size() + 1));
                        }
                        DebugLog.logInfo(GpxTrackParser.class, "tag: " + arrayPoint + ", title: " + item.getTitle());
                        // A trk or rte with no name element adds no entry here.
                        titles.add(item);
                        hasTitle = true;
                    }
                    parser.next();
                }
            }
            parser.next();
        }
        // Wenn mehr als 1 track in der Liste, dann füge Element vom Typ ALL-TRACKS hinzu
        if (titles.size() > 1) {
            // The combined entry carries only a title from the string resource
            // alle_Tracks_zusammenfuehren and is inserted first, so every real title moves up by
            // one index.
            GPXTrack item = new GPXTrack();
            item.setTitle(MyApplication.getStringById(R.string.alle_Tracks_zusammenfuehren));
            titles.add(0, item);
        }
        return titles;
    }

    private static List<GPXTrack> parseTrackList(XmlPullParser parser, int pos, String fileName)
                                    throws IOException, XmlPullParserException {
        List<GPXWaypoint> waypoints = new ArrayList<>();
        List<GPXTrack> tracks = new ArrayList<>();
        Map<String, String> extensions = new HashMap<>();
        // Counts trk and rte elements together, starting at -1 so the first one found gets index 0
        // for the comparison with pos.
        int count = -1;
        while (isDocumentEnd(parser) == false) {
            // Waypoints are collected in document order, so a track can only pick up waypoints
            // that appear before it; parseWaypoint consumes the whole wpt element.
            if (isStartTag(parser, "wpt")) {
                DebugLog.logError(GpxTrackParser.class, "Found waypoint");
                GPXWaypoint waypoint = parseWaypoint(parser);
                waypoints.add(waypoint);
            } else if (isStartTag(parser, "trk") || isStartTag(parser, "rte")) {
                count++;
                DebugLog.logError(GpxTrackParser.class, "Found track/rte element");
                // A trk or rte that is not selected is not consumed here, so the outer loop walks
                // through its children, skipping its points but still collecting any extensions
                // inside it.
                if (pos < 0 || pos == count) {
                    GPXTrack track = new GPXTrack();
                    track.setType(OoiType.TRACK);
                    track.setId(Ooi.createNewId());

                    List<Location> locations = parseTrackPoints(parser, track);
                    ArrayList<GPXWaypoint> supportWaypoints = new ArrayList<>();
                    // Walks the waypoints backwards so waypoints.remove(i) does not shift the ones
                    // still to visit; a matched waypoint is removed and attaches to only one
                    // track, while an unmatched one stays available for later tracks.
                    for (int i = waypoints.size() - 1; i>=0; i--) {
                        GPXWaypoint wpt = waypoints.get(i);
                        Location pointLocation = DistanceCalculator.toLocation(wpt);
                        Location nearestPoint = GeoDistance.findNearestPoint(pointLocation, locations);
                        float distance = GeoDistance.distanceBetween(pointLocation,
                                nearestPoint);
                        // A waypoint more than 40 m from its nearest track point is left alone;
                        // e.g. 25 m passes on, 50 m is skipped.
                        if (!(distance <= 40.0f)) {
                            continue;
                        }

                        boolean isPointInSegment = false;
                        // Looks for the first segment passing within 1 m of the nearest point. The
                        // waypoint snaps to that segment's start if within 40 m, else to its end
                        // if within 40 m, else to the nearest point itself, which is then inserted
                        // between p1 and p2. With fewer than two locations there is no segment and
                        // the waypoint is not attached.
                        for (int j = 0; j < locations.size() - 1; j++) {
                            Location p1 = locations.get(j);
                            Location p2 = locations.get(j + 1);
                            float segmentDistance = GeoDistance.distanceToSegment(
                                    nearestPoint, p1, p2);
                            if (segmentDistance <= 1.0f) {
                                isPointInSegment = true;
                                float distanceFromP1 = GeoDistance.distanceBetween(nearestPoint, p1);
                                float distanceFromP2 = GeoDistance.distanceBetween(nearestPoint, p2);
                                if (distanceFromP1 <= 40f) {
                                    snapWaypoint(wpt, p1);
                                } else if (distanceFromP2 <= 40f) {
                                    snapWaypoint(wpt, p2);
                                } else {
                                    snapWaypoint(wpt, nearestPoint);
                                    locations.add(j + 1, nearestPoint);
                                }
                                // Stopping at the first match matters: after an insertion the next
                                // segment would start at the inserted point and match again.
                                break;
                            }
                        }

                        if (isPointInSegment) {
                            supportWaypoints.add(wpt);
                            waypoints.remove(i);
                        }
                    }

                    // Start position and altitude come from the first point. Recording time is set
                    // only when first and last points both carry a nonzero time, e.g. times of
                    // 1,000 and 5,401,000 ms give a span of 5,400,000 ms for toRecordingTime.
                    if (locations.size() > 0) {
                        Location begin = locations.get(0);
                        track.setLatitude(begin.getLatitude());
                        track.setLongitude(begin.getLongitude());
                        track.setAltitude(AltitudeUtils.convertAltitude(begin.getAltitude()));
                        Location end = locations.get(locations.size() - 1);
                        if (begin.getTime() != 0L && end.getTime() != 0L) {
                            long timeSpan = end.getTime() - begin.getTime();
                            track.setRecordingTime(TileCacheConfig.getInstance().toRecordingTime(timeSpan));
                        }
                    }

                    // Without a name element, the title is the file name with every ".gpx"
                    // replaced by a space plus the one-based count, e.g. hike.gpx with count 0
                    // gives "hike Track1"; with no file name it is just "Track1".
                    if (track.hasTitle() == false) {
                        String prefix = fileName != null ? fileName.replace(".gpx", " ") : "";
                        track.setTitle(prefix.concat("Track" + (count + 1)));
                    }
                    track.setGeometry(GeoUtils.toGeometryString(locations));
                    track.setGpxWaypoints(supportWaypoints);
                    DebugLog.logInfo(GpxTrackParser.class, "adding " + supportWaypoints.size() + " waypoints");
                    tracks.add(track);
                }
            } else if (isStartTag(parser, "extensions")) {
                parser.next();
                while (isEndTag(parser, "extensions") == false) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        String value = readNextText(parser);
                        // An empty extension element yields null text and is not stored.
                        if (value != null) {
                            extensions.put(name, value);
                        }
                    }
                    parser.next();
                }
            }

            parser.next();
        }
        // Merging happens only for pos exactly -1; other negative values return all tracks
        // separately. The merged track takes position, altitude and the first waypoint list from
        // the first track. Its title is the file name without ".gpx", or the first title. It joins
        // geometries with a space and titles with ", " into its long text.
        if (tracks.size() > 0 && pos == -1) {
            // create one track for ALL-TRACKS item
            GPXTrack firstTrack = tracks.get(0);
            GPXTrack mergedTrack = new GPXTrack();
            String fileNameWithoutSuffix = fileName != null ? fileName.replace(".gpx", "") : firstTrack.getTitle();
            mergedTrack.setTitle(fileNameWithoutSuffix);
            mergedTrack.setId(Ooi.createNewId());
            mergedTrack.setType(OoiType.TRACK);
            mergedTrack.setLongitude(firstTrack.getLongitude());
            mergedTrack.setLatitude(firstTrack.getLatitude());
            mergedTrack.setAltitude(firstTrack.getAltitude());
            mergedTrack.setGeometry(firstTrack.getGeometry());
            mergedTrack.setLongText(firstTrack.getTitle());
            mergedTrack.setGpxWaypoints(firstTrack.getGpxWaypoints());
            for (int i = 1; i < tracks.size(); i++) {
                GPXTrack track = tracks.get(i);
                mergedTrack.setGeometry(mergedTrack.getGeometry().concat(" ")
                        .concat(track.getGeometry()));
                mergedTrack.setLongText(mergedTrack.getLongText().concat(", ")
                        .concat(track.getTitle()));
                // Each later track's waypoints are appended to the merged list and set back on the
                // merged track.
                ArrayList<GPXWaypoint> wpts = mergedTrack.getGpxWaypoints();
                wpts.addAll(track.getGpxWaypoints());
                mergedTrack.setGpxWaypoints(wpts);
            }
            // Only the merged track is returned, so pos -1 always yields a single track whenever
            // at least one was found.
            tracks.clear();
            tracks.add(mergedTrack);
        }
        if (tracks.size() == 1 && extensions.size() > 0) {
            // the GPX extensions are only applied when exactly one track results
            GPXTrack track = tracks.get(0);
            // This runs after the recording time was derived from point timestamps, so extension
            // values such as recordingTime overwrite it.
            applyExtensions(extensions, track);
        }
        return tracks;
    }

    /**
     * Moves the waypoint onto a track location and takes that location's altitude, converted like
     * the track altitude. It also takes the location's time, which is 0 when the point had no
     * parsable time.
     */
    private static void snapWaypoint(GPXWaypoint wpt, Location loc) {
        wpt.setLongitude(loc.getLongitude());
        wpt.setLatitude(loc.getLatitude());
        wpt.setAltitude(AltitudeUtils.convertAltitude(loc.getAltitude()));
        wpt.setTime(loc.getTime());
    }

    /**
     * Called with the parser on a wpt start tag; it reads the name, lat and lon attributes, then
     * consumes children up to the closing wpt tag so the outer loop resumes after it. A name
     * element overrides a name attribute, and the id is set to the title whenever a title is read.
     * An unparsable lat, lon or ele throws NumberFormatException out of the whole parse.
     */
    private static GPXWaypoint parseWaypoint(XmlPullParser parser)
                throws IOException, XmlPullParserException {
        GPXWaypoint result = new GPXWaypoint();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("name")) {
                result.setTitle(TextUtils2.decodeText(parser.getAttributeValue(i)));
                result.setId(result.getTitle());
            } else if (parser.getAttributeName(i).equals("lat")) {
                result.setLatitude(Double.parseDouble(parser.getAttributeValue(i)));
            } else if (parser.getAttributeName(i).equals("lon")) {
                result.setLongitude(Double.parseDouble(parser.getAttributeValue(i)));
            } else if (parser.getAttributeName(i).equals("desc")) {
            }
        }
        parser.next();  // skip "wpt" tag

        while (isEndTag(parser, "wpt") == false) {
            if (isStartTag(parser, "ele")) {
                parser.next();
                if (parser.getText() != null) {
                    result.setAltitude(AltitudeUtils.convertAltitude(Double.parseDouble(parser.getText())));
                }
            } else if (isStartTag(parser, "name")) {
                parser.next();
                if (parser.getText() != null) {
                    result.setTitle(TextUtils2.decodeText(parser.getText()));
                    result.setId(result.getTitle());
                }
            }
            parser.next();
        }
        return result;
    }

    /**
     * Called on a trk or rte start tag and consumes through its matching end tag. Points are
     * appended in document order: rtept children directly, and the trkpt children of each trkseg,
     * so several segments become one continuous list. A later name or desc replaces an earlier
     * one.
     */
    private static List<Location> parseTrackPoints(XmlPullParser parser, GPXTrack track) throws IOException, XmlPullParserException {
        List<Location> result = new ArrayList<>();

        String arrayPoint = isStartTag(parser, "trk") ? "trk" : "rte";
        int eventType = parser.next();
        while (isEndTag(parser, arrayPoint) == false) {
            // The event type is only used for logging here.
            if (eventType == XmlPullParser.START_TAG) {
                DebugLog.logError(GpxTrackParser.class, "STARTTAG: " + parser.getName());
            }
            if (isStartTag(parser, "name")) {
                parser.next();
                if (parser.getText() != null) {
                    track.setTitle(TextUtils2.decodeText(parser.getText()));
                }
            } else if (isStartTag(parser, "desc")) {
                parser.next();
                if (parser.getText() != null) {
                    track.setLongText(TextUtils2.decodeText(parser.getText()));
                }
            } else if (isStartTag(parser, "rtept")) {
                Location l = parseLocation(parser);
                if (l != null) {
                    result.add(l);
                }
            } else if (isStartTag(parser, "trkseg")) {
                // The next() inside this log call is what advances past the trkseg start tag, so
                // removing the log line would change parsing.
                DebugLog.logError(GpxTrackParser.class, "TRKSEG Element, eventtype = " + parser.next());
                while (isEndTag(parser, "trkseg") == false) {
                    if (isStartTag(parser, "trkpt")) {
                        Location l = parseLocation(parser);
                        if (l != null) {
                            result.add(l);
                        }
                    }
                    parser.next();
                }
            }
            eventType = parser.next();
        }
        return result;
    }

    /**
     * Called on a trkpt or rtept start tag; a missing lat or lon attribute leaves that coordinate
     * at 0. An unparsable coordinate returns null before the element is consumed, so the caller's
     * loop then steps through its children.
     */
    private static Location parseLocation(XmlPullParser parser) throws IOException, XmlPullParserException {
        String arrayPoint = isStartTag(parser, "trkpt") ? "trkpt" : "rtept";
        Location result = new Location("geometry");
        try {
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeName(i).equals("lat")) {
                    result.setLatitude(Double.parseDouble(parser.getAttributeValue(i)));
                } else if (parser.getAttributeName(i).equals("lon")) {
                    result.setLongitude(Double.parseDouble(parser.getAttributeValue(i)));
                }
            }
        } catch (NumberFormatException e) {
            DebugLog.logError(GpxTrackParser.class, "Error while parsing latitude/longitude");
            e.printStackTrace();
            return null;
        }
        parser.next(); // skip trkpt/rtept tag
        while (isEndTag(parser, arrayPoint) == false) {
            if (isStartTag(parser, "ele")) {
                parser.next();
                // An unparsable altitude is stored as 0 rather than dropping the point.
                if (parser.getText() != null && parser.getText().length() > 0) {
                    double altitude = 0d;
                    try {
                        altitude = Double.parseDouble(parser.getText());
                    } catch (NumberFormatException e) {
                        DebugLog.logError(GpxTrackParser.class, "Error while parsing altitude");
                        e.printStackTrace();
                    }
                    result.setAltitude(altitude);
                }
            }
            if (isStartTag(parser, "time")) {
                parser.next();
                if (parser.getText() != null && parser.getText().length() > 0) {
                    // An unparsable timestamp is stored as 0, which the recording time check in
                    // parseTrackList treats as no time.
                    long timeInMillis = 0;
                    try {
                        timeInMillis = DateUtils2.parseIsoDate(parser.getText()).getTimeInMillis();
                    } catch (ParseException e) {
                        DebugLog.logError(GpxTrackParser.class, "Error while parsing iso timestamp");
                        e.printStackTrace();
                    }
                    result.setTime(timeInMillis);
                }
            }
            parser.next();
        }
        return result;
    }

    private static boolean isStartTag(XmlPullParser parser, String tag) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(tag);
    }

    private static boolean isEndTag(XmlPullParser parser, String tag) throws XmlPullParserException {
        // Also true at END_DOCUMENT, so every loop waiting for a closing tag also ends when the
        // document ends.
        return isDocumentEnd(parser) || parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(tag);
    }

    private static boolean isDocumentEnd(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_DOCUMENT;
    }

    /**
     * Returns the text of the event after the current one; for an empty element that is the end
     * tag, and the result is null.
     */
    private static String readNextText(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.next();
        return parser.getText();
    }

    /**
     * NaN marks failure, which applyExtensions checks before setting a value.
     */
    private static double parseDouble(String valueStr) {
        try {
            return Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return Double.NaN;
    }

    /**
     * Integer.MAX_VALUE marks failure, so an input of exactly 2147483647 is also treated as
     * unparsable.
     */
    private static int parseInt(String valueStr) {
        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Long.MAX_VALUE marks failure the same way as in parseInt.
     */
    private static long parseLong(String valueStr) {
        try {
            return Long.parseLong(valueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return Long.MAX_VALUE;
    }

    /**
     * Maps each known prefixed extension name onto a track field and ignores unknown names. A
     * value is set only when it parses, judged by the failure marker of its helper. The map holds
     * each name once, so its unordered iteration does not change the outcome.
     */
    private static void applyExtensions(Map<String, String> extensions, GPXTrack track) {
        // OOI type and more from the GPX extensions
        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            if (entry.getKey().equals("outdooractive:type")) {
                // the type entry is ignored
            } else if (entry.getKey().equals("outdooractive:subtype")) {
                // Only the subtype value tourplanner makes the track PLANNED; any other value sets
                // it to TRACK.
                if (entry.getValue().equals("tourplanner")) {
                    track.setType(OoiType.PLANNED);
                } else {
                    track.setType(OoiType.TRACK);
                }
            } else if (entry.getKey().equals("outdooractive:activityName")) {
                track.setIconName(entry.getValue());
            } else if (entry.getKey().equals("outdooractive:maxSpeed")) {
                double maxSpeed = parseDouble(entry.getValue());
                if (Double.isNaN(maxSpeed) == false) {
                    track.setMaxSpeed(maxSpeed);
                }
            } else if (entry.getKey().equals("outdooractive:averageSpeed")) {
                double avgSpeed = parseDouble(entry.getValue());
                if (Double.isNaN(avgSpeed) == false) {
                    track.setAverageSpeed(avgSpeed);
                }
            } else if (entry.getKey().equals("outdooractive:totalAverageSpeed")) {
                double totalAvgSpeed = parseDouble(entry.getValue());
                if (Double.isNaN(totalAvgSpeed) == false) {
                    track.setTotalAverageSpeed(totalAvgSpeed);
                }
            } else if (entry.getKey().equals("outdooractive:averageMinutesPerMeter")) {
                double avgMinutesPerMeter = parseDouble(entry.getValue());
                if (Double.isNaN(avgMinutesPerMeter) == false) {
                    track.setAverageMinutesPerMeter(avgMinutesPerMeter);
                }
            } else if (entry.getKey().equals("outdooractive:averageMetersPerMinute")) {
                double avgMetersPerMinute = parseDouble(entry.getValue());
                if (Double.isNaN(avgMetersPerMinute) == false) {
                    track.setAverageMetersPerMinute(avgMetersPerMinute);
                }
            } else if (entry.getKey().equals("outdooractive:recordingDistance")) {
                double distance = parseDouble(entry.getValue());
                if (Double.isNaN(distance) == false) {
                    track.setRecordingDistance(distance);
                }
            } else if (entry.getKey().equals("outdooractive:recordingTime")) {
                int recordingTime = parseInt(entry.getValue());
                if (recordingTime != Integer.MAX_VALUE) {
                    track.setRecordingTime(recordingTime);
                }
            } else if (entry.getKey().equals("outdooractive:movementTime")) {
                int movementTime = parseInt(entry.getValue());
                if (movementTime != Integer.MAX_VALUE) {
                    track.setMovementTime(movementTime);
                }
            } else if (entry.getKey().equals("outdooractive:lastUpdateTimestamp")) {
                long gpsTimestampInMillis = parseLong(entry.getValue());
                if (gpsTimestampInMillis != Long.MAX_VALUE) {
                    track.setGpsTimestampInMillis(gpsTimestampInMillis);
                }
            } else if (entry.getKey().equals("outdooractive:minAltitude")) {
                double minAltitude = parseDouble(entry.getValue());
                if (Double.isNaN(minAltitude) == false) {
                    track.setMinAltitude(minAltitude);
                }
            } else if (entry.getKey().equals("outdooractive:maxAltitude")) {
                double maxAltitude = parseDouble(entry.getValue());
                if (Double.isNaN(maxAltitude) == false) {
                    track.setMaxAltitude(maxAltitude);
                }
            } else if (entry.getKey().equals("outdooractive:ascent")) {
                int ascent = parseInt(entry.getValue());
                // A zero ascent is skipped as well as an unparsable one, leaving the track's
                // existing value.
                if (ascent != 0 && ascent != Integer.MAX_VALUE) {
                    track.setAscent(ascent);
                }
            } else if (entry.getKey().equals("outdooractive:descent")) {
                int descent = parseInt(entry.getValue());
                // Zero and unparsable descents are skipped the same way as ascents.
                if (descent != 0 && descent != Integer.MAX_VALUE) {
                    track.setDescent(descent);
                }
            }
        }
    }

}
