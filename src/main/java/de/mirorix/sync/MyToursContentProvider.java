/*
 * Exposes the tour store through a content provider with two URI forms: the tour collection (code
 * 1) and a single tour addressed by the path segment after tour (code 2). Each entry point matches
 * the URI, hands off to a private helper that reads or writes the TourStore created in onCreate,
 * and throws a RuntimeException for any other URI. Query results are built in memory as
 * MatrixCursors whose columns follow the caller's projection. Inserts and updates copy only the
 * title, local_id, web_id and sync_state values.
 */
package de.mirorix.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.outdooractive.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Content provider for the local tour store. Tours can be added, queried and deleted. Some column
 * values can also be updated.
 */
public class MyToursContentProvider extends ContentProvider {

  /** URI matching. */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  /** Persistence object. */
  private TourStore tourStore;

  /** Static constructor (adds URIs). */
  static {
    // Code 1 is the collection; code 2 matches any single segment after tour, which
    // parseUriSegments later reads as the tour id.
    uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider", "tour", 1);
    uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider", "tour/*", 2);
  }

  @Override
  public boolean onCreate() {
    tourStore = new TourStore(getContext());
    return true;
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final Cursor cursor;
    switch (uriMatcher.match(uri)) {
      case 1:
        // The selection string is not SQL here; it is read as a tour status, planned or recorded,
        // and null returns both.
        cursor = queryTours(projection, selection);
        break;
      case 2:
        cursor = queryTourById(projection, parseUriSegments(uri).first);
        break;
      default:
        throw createUnsupportedUriException(uri);
    }
    return cursor;
  }

  @Override
  public String getType(@NonNull Uri uri) {
    final String type;
    switch (uriMatcher.match(uri)) {
      case 1:
        type = "vnd.android.cursor.dir/vnd.de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider.tour";
        break;
      case 2:
        type = "vnd.android.cursor.item/vnd.de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider.tour";
        break;
      default:
        throw createUnsupportedUriException(uri);
    }
    return type;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    switch (uriMatcher.match(uri)) {
      case 1:
        // The id returned by TourStore.addTour is appended to the collection URI to form the new
        // item's URI.
        return Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider/tour/" +
            insertTour(values));
      default:
        throw createUnsupportedUriException(uri);
    }
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Segments are parsed before matching; for a collection URI the id part is an empty string,
    // but that case throws in the default branch.
    final Pair<String, String> params = parseUriSegments(uri);
    switch (uriMatcher.match(uri)) {
      case 2:
        // Returns 1 when a tour with this id exists and was saved, 0 when none is found; selection
        // and its arguments are ignored.
        return updateTour(params.first, values) ? 1 : 0;
      default:
        throw createUnsupportedUriException(uri);
    }
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    final int deletedTours;
    switch (uriMatcher.match(uri)) {
      case 1:
        deletedTours = deleteTours(selection);
        break;
      case 2:
        deletedTours = deleteTour(parseUriSegments(uri).first);
        break;
      default:
        throw createUnsupportedUriException(uri);
    }
    return deletedTours;
  }

  private RuntimeException createUnsupportedUriException(Uri uri) {
    return new RuntimeException("URI not supported by my tours content provider. " +
        ((uri != null) ? uri.toString() : "URI is null"));
  }

  private Cursor queryTours(String[] projection, String status) {
    // Get tours
    final List<TourItem> tours = new ArrayList<>();
    // Planned tours are added before recorded ones, so with a null status the cursor lists all
    // planned tours first; any other status yields an empty cursor.
    if (status == null || status.equals("planned")) {
      tours.addAll(tourStore.getPlannedTours());
    }
    if (status == null || status.equals("recorded")) {
      tours.addAll(tourStore.getRecordedTours());
    }

    // Create cursor with arrays
    final MatrixCursor cursor = new MatrixCursor(projection);
    for (TourItem tour : tours) {
      cursor.addRow(toRow(projection, tour));
    }
    return cursor;
  }

  private Cursor queryTourById(String[] projection, String id) {
    final MatrixCursor cursor = new MatrixCursor(projection);
    // Scans every stored id and compares the requested id with both the local and the web id, so a
    // tour can be found by either; each match adds a row, and no match gives an empty cursor.
    for (String local_id : tourStore.getTourIds()) {
      final TourItem tour = tourStore.getTour(local_id);
      if (tour != null && (StringUtils.areEqual(tour.getLocalId(), id) ||
          StringUtils.areEqual(tour.getWebId(), id))) {
        cursor.addRow(toRow(projection, tour));
      }
    }
    return cursor;
  }

  private String insertTour(ContentValues values) {
    final TourItem tour = new TourItem();
    // Absent keys leave the new TourItem's defaults; any other keys in values are ignored.
    if (values.containsKey("title")) {
      tour.setTitle(values.getAsString("title"));
    }
    if (values.containsKey("local_id")) {
      tour.setLocalId(values.getAsString("local_id"));
    }
    if (values.containsKey("web_id")) {
      tour.setWebId(values.getAsString("web_id"));
    }
    if (values.containsKey("sync_state")) {
      tour.setSyncState(values.getAsString("sync_state"));
    }
    return tourStore.addTour(tour);
  }

  private boolean updateTour(String id, ContentValues values) {
    // Unlike queryTourById, the lookup goes straight through getTour with the given id, without
    // comparing web ids.
    final TourItem tour = tourStore.getTour(id);
    if (tour != null) {
      if (values.containsKey("title")) {
        tour.setTitle(values.getAsString("title"));
      }
      if (values.containsKey("local_id")) {
        tour.setLocalId(values.getAsString("local_id"));
      }
      if (values.containsKey("web_id")) {
        tour.setWebId(values.getAsString("web_id"));
      }
      if (values.containsKey("sync_state")) {
        tour.setSyncState(values.getAsString("sync_state"));
      }
      tourStore.saveTour(tour);
      return true;
    }
    return false;
  }

  /**
   * Only the status "synchronized" removes anything, and then it removes every tour whose own sync
   * state is "synchronized"; the return value is the id set's size whatever the status.
   */
  private int deleteTours(String status) {
    final Set<String> tours = tourStore.getTourIds();
    if (status.equals("synchronized")) {
      for (String id : tours) {
        final TourItem item = tourStore.getTour(id);
        if (item != null && "synchronized".equals(item.getSyncState())) {
          // Only tours whose own state is synchronized are removed; local tours are kept.
          tourStore.removeTour(id);
        }
      }
    }
    return tours.size();
  }

  private int deleteTour(String id) {
    return tourStore.removeTour(id) ? 1 : 0;
  }

  private Object[] toRow(String[] projection, TourItem tour) {
    final Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      // Cells are filled by column name, so the row order follows the projection; names outside
      // the four known columns stay null.
      switch (projection[i]) {
        case "title":
          row[i] = tour.getTitle();
          break;
        case "local_id":
          row[i] = tour.getLocalId();
          break;
        case "web_id":
          row[i] = tour.getWebId();
          break;
        case "sync_state":
          row[i] = tour.getSyncState();
          break;
        default:
          break;
      }
    }
    return row;
  }

  private static Pair<String, String> parseUriSegments(Uri uri) {
    final List<String> segments = uri.getPathSegments();
    // For tour/42 the segments are [tour, 42], so part1 is 42 and part2 is empty; part2 is set
    // only when a fourth segment exists.
    final String part1 = segments.size() > 1 ? segments.get(1) : "";
    final String part2 = segments.size() > 3 ? segments.get(3) : "";
    return new Pair<>(part1, part2);
  }

}
