/*
 * Drives the app's tool screens end to end under Robolectric. Each test opens a screen from its
 * menu URL and feeds it what a user or another app would supply: a scan result, a list tap, an
 * activity result, a location fix or a touch. It then checks the texts shown or the intents
 * started. Static helpers read the UI without depending on on-screen layout: textViews collects
 * every TextView under a view, shownTexts keeps the visible ones, recyclerTexts binds each list
 * position itself, and labels records what the camera view draws. Loading is awaited with
 * settleUntil, and the same check is then asserted with the observed texts as its message.
 */
package de.mirorix.screens;

import static de.mirorix.Host.open;
import static de.mirorix.Host.start;
import static de.mirorix.Host.settleUntil;
import static de.mirorix.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import de.mirorix.ar.ArTouchView;
import de.mirorix.ar.AugmentedReality;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.outdooractive.geo.GeoAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import qrscanner.ScannerView;
import de.mirorix.Host;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CompatibilityService;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.overlay.AdditionalData;
import de.mirorix.qrcode.QRCodeScannerActivity;
import de.mirorix.views.AvalancheWarningTriangleView;
import de.mirorix.views.ClearableEditText;

/**
 * The screens come up in Robolectric's simulated Android, so started activities, results and
 * dialogs are read from the shadows rather than from a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    static {
        // Touching Host.SERVER in a static initializer runs its class initialization once, before
        // any test in this class uses it.
        Host.SERVER.getBaseUrl();
    }

    /**
     * Reads every list item, not only those laid out on screen. For each adapter position it
     * creates a fresh holder of that position's view type, binds it, and collects its texts in
     * depth-first order, so the result follows adapter order and then view order. The first
     * RecyclerView under the decor view must have an adapter.
     */
    private static List<String> recyclerTexts(Activity screen) {
        RecyclerView list = find(screen.getWindow().getDecorView(), RecyclerView.class);
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            // Gives the unattached item view fixed 320 by 100 bounds before its texts are read.
            holder.itemView.layout(0, 0, 320, 100);
            for (TextView text : textViews(holder.itemView, new ArrayList<TextView>())) {
                all.add(text.getText().toString());
            }
        }
        return all;
    }

    /**
     * Pre-order, depth-first walk that appends to and returns the caller's list. EditText and
     * other TextView subclasses are included, and views of other types are skipped but still
     * searched.
     */
    private static List<TextView> textViews(View view, List<TextView> into) {
        if (view instanceof TextView) {
            into.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * isShown is false when the view or any ancestor is not VISIBLE, so texts in hidden tabs or
     * collapsed sections are left out.
     */
    private static List<String> shownTexts(Activity screen) {
        List<String> shown = new ArrayList<>();
        for (TextView text : textViews(screen.getWindow().getDecorView(), new ArrayList<TextView>())) {
            if (text.isShown()) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    // Job: the QR flow: the help screen starts the scanner, and a scan result naming an object
    // opens its details with content; a map sticker opens the map (also one whose address holds
    // digits), anything else goes to other apps.
    @Test
    public void qrCodeScanOpensNamedObject() throws Exception {
        // The camera permission is granted before any screen opens, so the scanner runs as if the
        // user had already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity intro = open("menu://qrCodeReader", 300);
        // Clicking the help page's WebView is expected to start the scanner.
        // getNextStartedActivity removes that intent from the queue, so each call returns the next
        // one.
        find(intro.getWindow().getDecorView(), WebView.class).performClick();
        Host.settle(100);
        Intent scan = shadowOf(intro).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The four codes, in order: an object link whose path ends in tour/1500002, a map sticker,
        // a link the app should not handle itself, and a second sticker whose last segment b7
        // contains a digit.
        String[] codes = {"https://www.example.org/tour/1500002", "https://www.trailguide.example/sticker/abc",
            "https://www.example.org/info", "https://www.trailguide.example/sticker/b7"};
        Intent[] opened = new Intent[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // A new scanner is started from the same intent for every code. Each result is
            // therefore read from that scanner's own queue, and opened[i] stays paired with
            // codes[i].
            Activity scanner = start(scan, 50);
            // The ScannerView is taken as the first child of the content frame. If the layout puts
            // anything else first, the cast throws ClassCastException.
            ScannerView camera = (ScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
            // Result takes the text, no raw bytes and no result points. deliverResult must return
            // true, meaning the view accepted the result.
            assertTrue(camera.deliverResult(new Result(codes[i], null, null, BarcodeFormat.QR_CODE)));
            Host.settle(50);
            opened[i] = shadowOf(scanner).getNextStartedActivity();
        }
        assertEquals(DetailsTabActivity.class.getName(), opened[0].getComponent().getClassName());
        // From .../tour/1500002 the test expects id 1500002 and type TOUR, and the full scanned
        // URL is handed on as qrCodeContent.
        Ooi ooi = opened[0].getParcelableExtra("ooi");
        assertEquals("1500002", ooi.getId());
        assertEquals(OoiType.TOUR, ooi.getType());
        assertEquals(codes[0], opened[0].getStringExtra("qrCodeContent"));
        final Activity details = start(opened[0], 200);
        // Waits with a 5000 limit for the tour title. The assert that follows repeats the check
        // with the shown texts as its message, so a failure reports what was actually on screen.
        settleUntil(() -> shownTexts(details).contains("Kofel-Gipfeltour"), 5000);
        assertTrue(shownTexts(details).toString(), shownTexts(details).contains("Kofel-Gipfeltour"));
        assertFalse(details.isFinishing());
        assertEquals(GMapActivity.class.getName(), opened[1].getComponent().getClassName());
        // An unhandled link leaves the app as a plain ACTION_VIEW whose data is the scanned URL
        // unchanged.
        assertEquals(Intent.ACTION_VIEW, opened[2].getAction());
        assertEquals(codes[2], opened[2].getDataString());
        assertEquals(GMapActivity.class.getName(), opened[3].getComponent().getClassName());
    }


    // Job: the avalanche report screen lists the server's avalanche regions; a region's report
    // shows its danger levels (below and above the tree line) and texts.
    @Test
    public void avalancheReportListsRegions() throws Exception {
        final Activity report = open("menu://avalancheReportList", 200);
        // Waits for the second region, not the first, so the list is complete before both names
        // are checked.
        settleUntil(() -> recyclerTexts(report).contains("Allgäuer Alpen Ost"), 5000);
        assertFalse(report.isFinishing());
        List<String> shown = recyclerTexts(report);
        assertTrue(shown.toString(), shown.contains("Ammergauer Alpen"));
        assertTrue(shown.toString(), shown.contains("Allgäuer Alpen Ost"));

        RecyclerView list = find(report.getWindow().getDecorView(), RecyclerView.class);
        // Binds fresh holders again to reach the click listener that binding sets. The region name
        // must be the first TextView in depth-first order. Only the matching row is clicked, and
        // its started activity is taken next.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            if (textViews(holder.itemView, new ArrayList<TextView>()).get(0).getText().toString().equals("Ammergauer Alpen")) {
                holder.itemView.performClick();
            }
        }
        final Activity region = start(shadowOf(report).getNextStartedActivity(), 200);
        final String danger = "Oberhalb 1600 m erheblich, darunter mäßig.";
        settleUntil(() -> shownTexts(region).contains(danger), 5000);
        List<String> texts = shownTexts(region);
        assertTrue(texts.toString(), texts.contains(danger));
        assertTrue(texts.toString(), texts.contains("Triebschnee in Kammlagen ist die Hauptgefahr."));
        assertTrue(texts.toString(), texts.contains("Ganztägig"));
        // The morning triangle should split its text, with one level per elevation band: 2 for
        // mäßig below 1600 m and 3 for erheblich above, as the danger sentence says. The two texts
        // are read through ReflectionHelpers rather than a getter.
        AvalancheWarningTriangleView triangle = (AvalancheWarningTriangleView) region.findViewById(R.id.fragment_avalanche_warning_danger_triangle_morning);
        assertEquals(AvalancheWarningTriangleView.TriangleMode.SPLIT_TEXT_LEFT, triangle.getMode());
        assertEquals("2", ReflectionHelpers.getField(triangle, "mainText"));
        assertEquals("3", ReflectionHelpers.getField(triangle, "secondaryText"));
        // the map's avalanche layer comes from the cache the report wrote: a marker and an area per
        // region; the details option of a region's marker opens that region's report
        Set<String> layer = new TreeSet<>();
        // Each region adds its own id and the same id with _0. Only the BYAMM entry's option is
        // run, because BYAMM_0 does not equal BYAMM, so exactly one report is started.
        for (AdditionalData data : OfflineDataManager.getInstance(report).getAvalancheMapLayer().getLayerData()) {
            layer.add(data.getId());
            if (data.getId().equals("BYAMM")) {
                data.getInfoWindowOption(report, null).run();
            }
        }
        // Comparing TreeSets ignores the order the layer returns and collapses duplicates.
        assertEquals(new TreeSet<>(Arrays.asList("BYALL", "BYALL_0", "BYAMM", "BYAMM_0")), layer);
        Intent regionReport = shadowOf(report).getNextStartedActivity();
        assertEquals("BYAMM", regionReport.getStringArrayExtra("key_avalanche_regions")[0]);
    }

    // Job: weather favourites: the local weather is listed, a place picked on the map is added
    // and kept for the next visit.
    @Test
    public void weatherFavouritesAddPlace() throws Exception {
        final Activity weather = open("menu://weatherFavourites", 200);
        settleUntil(() -> recyclerTexts(weather).contains("Lokales Wetter"), 5000);
        assertTrue(recyclerTexts(weather).toString(), recyclerTexts(weather).contains("Lokales Wetter"));
        // Clicks the menu item whose id is 1. It must open the map in location selection mode.
        shadowOf(weather).clickMenuItem(1);
        Intent pick = shadowOf(weather).getNextStartedActivity();
        assertEquals(GMapActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("MAPMODE_LOCATION_SELECTION", false));

        GeoAddress place = new GeoAddress(47.597, 11.066);
        place.setTitle("Oberammergau");
        // Answers the map request with RESULT_OK and a geoAddress extra, as the map would after a
        // pick. The place's title is the text expected in the list.
        shadowOf(weather).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("geoAddress", place));
        settleUntil(() -> recyclerTexts(weather).contains("Oberammergau"), 5000);
        assertTrue(recyclerTexts(weather).toString(), recyclerTexts(weather).contains("Oberammergau"));

        // A second screen for the same menu URL, built with no title, must show the place again.
        // That means the favourite was stored, not only held in the first screen.
        final Activity again = start(new UrlRouter().createIntent(weather, null, "menu://weatherFavourites"), 200);
        settleUntil(() -> recyclerTexts(again).contains("Oberammergau"), 5000);
        assertTrue(recyclerTexts(again).toString(), recyclerTexts(again).contains("Oberammergau"));
    }

    // Job: the shortcomings report: the intro leads to the form, a photo from the camera is
    // titled and listed, and "send" hands subject, description and photo to a mail app.
    @Test
    public void shortcomingsReportSendsPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The report needs mounted external storage, and the CompatibilityService binding is set
        // up before MainActivity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.bindServices(CompatibilityService.class);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as the main menu's entry starts it
        Activity report = start(new UrlRouter().createIntent(main, "Schäden melden", "menu://signErrorReport"), 300);
        report.findViewById(R.id.shortcomings_detective_next_button).performClick();
        Host.settle(300);
        ((EditText) report.findViewById(R.id.shortcomings_detective_description)).setText("Wegweiser am Kofel umgestürzt.");
        report.findViewById(R.id.photo_selection_take_picture_button).performClick();
        // Taking a picture goes through two hops. The report starts an intermediate activity for a
        // result, and that activity sends ACTION_IMAGE_CAPTURE.
        ShadowActivity.IntentForResult toCamera = shadowOf(report).getNextStartedActivityForResult();
        Activity camera = start(toCamera.intent, 100);
        // the camera app writes its picture where the app asked it to
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Plays the camera app's part by writing a 40 by 30 PNG to the EXTRA_OUTPUT URI the app
        // supplied.
        try (OutputStream out = camera.getContentResolver().openOutputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Results go back up in order. The capture result reaches the intermediate activity first,
        // and only then is the code and intent that activity set handed to the report.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        shadowOf(report).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The report next asks for a title through an explicit intent. peek leaves the request
        // queued so it can be taken right after.
        settleUntil(() -> shadowOf(report).peekNextStartedActivityForResult().intent.getComponent() != null, 5000);

        // the photo is titled
        ShadowActivity.IntentForResult toTitle = shadowOf(report).getNextStartedActivityForResult();
        Activity title = start(toTitle.intent, 100);
        // The titling activity asks for the title in a dialog. Saving sets its result, which is
        // relayed to the report like the camera's.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((ClearableEditText) prompt.findViewById(R.id.title_input_dialog_edittext)).setText("Wegweiser");
        prompt.findViewById(R.id.title_input_dialog_btn_save).performClick();
        Host.settle(100);
        shadowOf(report).receiveResult(toTitle.intent, shadowOf(title).getResultCode(), shadowOf(title).getResultIntent());
        Host.settle(100);
        assertTrue(recyclerTexts(report).toString(), recyclerTexts(report).contains("Wegweiser"));

        shadowOf(report).clickMenuItem(R.id.send_menu_item);
        // The send action wraps the mail intent in a chooser, so the ACTION_SEND intent is read
        // from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Wegweiser am Kofel umgestürzt.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Schäden melden", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // the mail app reads the photo through the app's file provider
        Uri photo = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", photo.getScheme());
        // A PNG file starts with byte 0x89 followed by the ASCII letters PNG. Reading 4 bytes and
        // decoding bytes 1 to 3 proves the shared stream is the picture written above.
        byte[] png = new byte[4];
        try (InputStream in = report.getContentResolver().openInputStream(photo)) {
            assertEquals(4, in.read(png));
        }
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        // Sending also finishes the report screen.
        assertTrue(report.isFinishing());
    }

    /** The labels the camera view draws, with the point each is written at. */
    private static Map<String, PointF> labels(View view) {
        // Draws the view into a Canvas that records each drawText call instead of painting. Only
        // the four-argument String overload is captured. A text drawn twice keeps its last
        // position, and bitmaps are ignored.
        final Map<String, PointF> drawn = new HashMap<>();
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a 1
        // by 1 bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.put(text, new PointF(x, y));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // only the labels are read
            }
        });
        return drawn;
    }

    // Job: peak finder: a GPS fix at Kloster Ettal loads the peaks around it from the bundled peak
    // database and the camera view labels those in sight; a tap on a label opens the mountain map
    // with that peak's height and distance.
    @Test
    public void peakFinderLabelsPeaksAndOpensMap() throws Exception {
        // Both location permissions are granted so the finder can receive the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AugmentedReality finder = (AugmentedReality) open("menu://peakFinder", 200);
        // The fix is at 877 m with 5 m accuracy and is stamped with the current wall clock and
        // elapsed realtime.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5690);
        fix.setLongitude(11.0940);
        fix.setAltitude(877);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        final ArTouchView camera = find(finder.getWindow().getDecorView(), ArTouchView.class);
        // Up to 10000 is allowed here, because labels appear only after the fix has loaded the
        // peaks and the view has drawn them.
        Host.settleUntil(() -> !labels(camera).isEmpty(), 10000);
        Map<String, PointF> shown = labels(camera);
        // the camera looks north: the peaks north of Ettal are labelled
        assertTrue(shown.toString(), shown.containsKey("Hinteres Hörnle (1548 m)"));

        PointF laber = shown.get("Laber (1686 m)");
        // The recorded y is the text baseline, so touching 2 px above it lands on the label's
        // glyphs. Only ACTION_DOWN is sent, with down time, event time and meta state all 0. Laber
        // must be among the drawn labels, or laber is null.
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, laber.x, laber.y - 2, 0));
        // The one-element array lets the lambda keep the altitude view it found, so the assertions
        // can read it without another lookup.
        final TextView[] info = new TextView[1];
        Host.settleUntil(() -> (info[0] = (TextView) finder.findViewById(R.id.textview_mountain_map_fragment_altitude)) != null
                && info[0].length() > 0, 5000);
        assertEquals("Laber", finder.getSupportActionBar().getTitle().toString().trim());
        // The values are in imperial units. 1686 m divided by 0.3048 is about 5531.5 ft, which is
        // shown as 5,531 with a grouping comma. The distance is shown in miles and the latitude
        // with five decimals.
        assertEquals("5,531 ft", info[0].getText().toString());
        assertEquals("1.2 mi", ((TextView) finder.findViewById(R.id.textview_mountain_map_fragment_distance)).getText().toString());
        assertEquals("47.58556° N", ((TextView) finder.findViewById(R.id.textview_mountain_map_fragment_latitude)).getText().toString());
    }
}
