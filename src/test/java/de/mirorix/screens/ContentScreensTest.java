/*
 * Drives the app's content screens through their deep links and controls against the web API
 * server in Host.SERVER. The screens covered are object lists, details, search, the region filter
 * and region chooser, help, feeds, and the image steps of a comment. Each test opens a screen with
 * Host.open, Host.start or an ActivityController, waits with settleUntil for background loads, and
 * reads the result through texts, rows, listTitles or dialogTexts. Screens that a screen starts
 * are not run on their own. A test takes the next started intent from the shadow and starts it;
 * for results, it passes the result code and intent back with receiveResult.
 */
package de.mirorix.screens;

import static de.mirorix.Host.open;
import static de.mirorix.Host.start;
import static de.mirorix.Host.settleUntil;
import static de.mirorix.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import de.mirorix.Host;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.activities.TitleInputActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.views.ClearableEditText;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    static {
        // Touching Host.SERVER before the first test lets the Host class initialise; the URL
        // itself is unused here.
        Host.SERVER.getBaseUrl();
    }

    private static List<String> texts(View view, List<String> into) {
        // isShown requires the view and all its parents to be visible and attached, so texts of
        // hidden views stay out.
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        // Returns the list it was given, so callers can pass a new list and use the result inline.
        return into;
    }

    /** The texts of the list's rows as laid out on the screen. */
    private static List<String> rows(RecyclerView list) {
        // A RecyclerView creates and binds its row views only during layout. So the list is
        // measured and laid out at a fixed 320 by 400 before its texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return texts(list, new ArrayList<String>());
    }

    private static boolean started(Activity from, Class<? extends Activity> type) {
        // peek leaves the intent in the shadow's queue, so the caller can still take it afterwards
        // with getNextStartedActivityForResult. An intent without an explicit component never
        // matches.
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        return next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName());
    }

    private static List<String> listTitles(Activity screen) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so every adapter item
            // counts, including ones a real screen would not have on display.
            View row = list.getAdapter().getView(i, null, list);
            // The screen must hold a ListView with android.R.id.list, and every row must hold a
            // TextView with id listItemTitle.
            titles.add(((TextView) row.findViewById(R.id.listItemTitle)).getText().toString());
        }
        return titles;
    }

    // Job: a tour list from "menu://tours/<ids>" shows the server's objects with those ids.
    @Test
    public void tourListShowsServerObjects() throws Exception {
        final Activity list = open("menu://tours/1500001,1500003", 200);
        // Waits up to 10000 for at least two rows, then asserts exactly two, so a third object
        // fails the test rather than the wait.
        settleUntil(() -> listTitles(list).size() >= 2, 10000);
        assertFalse(list.isFinishing());
        List<String> titles = listTitles(list);
        assertEquals(2, titles.size());
        assertTrue(titles.toString(), titles.contains("Laber-Rundweg von Oberammergau"));
        assertTrue(titles.toString(), titles.contains("Zum Pürschling über Unterammergau"));
    }

    // Job: a tour's details (DetailsTabActivity for a server tour id) show its title and stay open.
    @Test
    public void tourDetailsShowTitle() throws Exception {
        final Activity details = open("menu://tour/1500002", 200);
        assertEquals(DetailsTabActivity.class, details.getClass());
        settleUntil(() -> texts(details.getWindow().getDecorView(), new ArrayList<String>()).contains("Kofel-Gipfeltour"), 5000);
        // The extra settle after the title appears gives later work time to run, so a screen that
        // finishes itself after loading is caught by the next assertion.
        Host.settle(300);
        List<String> shown = texts(details.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Kofel-Gipfeltour"));
        assertFalse(details.isFinishing());
    }

    // Job: the search "menu://search?q=..." lists the objects the server finds for the text.
    @Test
    public void searchListsFoundObjects() throws Exception {
        final Activity search = open("menu://search?q=Laber&tree=TOUR", 200);
        settleUntil(() -> listTitles(search).size() > 0, 5000);
        List<String> shown = texts(search.getWindow().getDecorView(), new ArrayList<String>());
        // The heading wraps the query in the typographic „ and “ quotes.
        assertTrue(shown.toString(), shown.contains("Suche nach „Laber“"));
        List<String> titles = listTitles(search);
        assertTrue(titles.toString(), titles.contains("Laber-Rundweg von Oberammergau"));
    }

    // Job: the list's own search (its search menu entry, then the query the system search hands
    // back): a word found nowhere shows the "no result" message and keeps the list; a word of one
    // tour's title lists that tour under "Suche nach".
    @Test
    public void listSearchFindsTourByTitleWord() throws Exception {
        Activity main = Host.startMain();
        // The list gets its own controller so that newIntent can later deliver search intents to
        // this same instance; main only serves as the context for UrlRouter.
        ActivityController<DetailListTabActivity> controller = Robolectric.buildActivity(DetailListTabActivity.class,
                new UrlRouter().createIntent(main, null, "shortcut://tour/all")).setup();
        final DetailListTabActivity list = controller.get();
        settleUntil(() -> listTitles(list).size() == 5, 5000);
        // clickMenuItem returns whether the menu item was found and handled.
        assertTrue(shadowOf(list).clickMenuItem(R.id.detaillisttabactivity_menu_search));

        // newIntent hands the ACTION_SEARCH intent to the running activity, as the system search
        // does after a query is entered.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Zugspitzbahn"));
        final String noResult = list.getString(R.string.Die_Suche_war_leider_erfolglos);
        settleUntil(() -> dialogTexts().contains(noResult), 5000);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(noResult));
        // The failed search leaves all five rows of the unfiltered list in place.
        assertEquals(5, listTitles(list).size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The lower-case query still finds the tour whose title starts with a capital K, and the
        // result holds that tour only.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kofel"));
        // The wait ends once the action bar has a subtitle, which the search result sets.
        settleUntil(() -> list.getSupportActionBar().getSubtitle() != null, 5000);
        assertEquals("Suche nach „kofel“", String.valueOf(list.getSupportActionBar().getSubtitle()));
        assertEquals(Arrays.asList("Kofel-Gipfeltour"), listTitles(list));
    }

    // Job: the list's region filter offers the region tree's levels; a region lists the objects
    // in it or in a region below it, "Alle Regionen" all of them again.
    @Test
    public void regionFilterNarrowsList() throws Exception {
        final Activity list = open("shortcut://tour/all", 200);
        // Two things must hold before filtering: the five unfiltered rows, and a loaded region
        // tree from OfflineDataManager.
        settleUntil(() -> listTitles(list).size() == 5
                && !OfflineDataManager.getInstance(list).getUpdater().getRegionTree().isEmpty(), 8000);

        filterBy(list, "Unterammergau");
        // Unterammergau keeps 3 of the 5 tours; the set comparison ignores row order.
        settleUntil(() -> listTitles(list).size() == 3, 5000);
        assertEquals(new HashSet<>(Arrays.asList("Ammertal-Radrunde", "Skitour Teufelstättkopf", "Zum Pürschling über Unterammergau")),
                new HashSet<>(listTitles(list)));
        filterBy(list, "Bayern");
        settleUntil(() -> listTitles(list).size() == 5, 5000);
        assertEquals(5, listTitles(list).size());
        filterBy(list, "Alle Regionen");
        // The row count can't show that "Alle Regionen" was applied, since Bayern already lists
        // all five. So the wait watches the region filter in AppSettings become empty instead.
        settleUntil(() -> AppSettings.getFilterSettings().getRegionFilter().isEmpty(), 5000);
        assertEquals(5, listTitles(list).size());
    }

    // Job: a category link without region opens the region chooser, which lists the regions that
    // hold objects of the category with their counts; a region opens the category's list there.
    @Test
    public void regionChooserListsRegionsWithCounts() throws Exception {
        final Activity main = Host.startMain();
        // The region tree is loaded before the category link is opened.
        settleUntil(() -> !OfflineDataManager.getInstance(main).getUpdater().getRegionTree().isEmpty(), 8000);
        final Activity chooser = start(new UrlRouter().createIntent(main, null, "shortcut://tour/8982343"), 200);
        assertEquals(RegionChooserActivity.class, chooser.getClass());
        final ListView regions = find(chooser.getWindow().getDecorView(), ListView.class);
        settleUntil(() -> regions.getAdapter().getCount() > 0, 8000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < regions.getAdapter().getCount(); i++) {
            names.add(((TextView) regions.getAdapter().getView(i, null, regions).findViewById(R.id.TextViewItem)).getText().toString());
        }
        // Each entry is a region name followed by the number of the category's objects in it, in
        // brackets; the asserted list also fixes the order.
        assertEquals(Arrays.asList("Ammergauer Alpen (2)", "Naturpark Ammergauer Alpen (2)", "Oberammergau (2)"), names);

        // The position comes from the names list that the assertion above has just fixed, so it is
        // 2 here.
        int oberammergau = names.indexOf("Oberammergau (2)");
        regions.performItemClick(regions.getAdapter().getView(oberammergau, null, regions), oberammergau, oberammergau);
        Intent opened = shadowOf(chooser).getNextStartedActivity();
        assertEquals(DetailListTabActivity.class.getName(), opened.getComponent().getClassName());
        // The category goes to the list screen as categoryIds, and the chosen region as the
        // regions string array.
        assertEquals("8982343", opened.getStringExtra("categoryIds"));
        assertEquals(Arrays.asList("1024182"), Arrays.asList(opened.getStringArrayExtra("regions")));
    }

    /** Picks the entry in the list's filter dialog and applies it. */
    private static void filterBy(Activity list, String entry) throws InterruptedException {
        // Opens the filter dialog from the menu; the assertion fails if the filter entry is
        // missing.
        assertTrue(shadowOf(list).clickMenuItem(R.id.detaillisttabactivity_menu_filter));
        Host.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's rows are built fresh from its adapter, and each row is itself a TextView.
        ListView rows = find(dialog.getWindow().getDecorView(), ListView.class);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            offered.add(((TextView) row).getText().toString());
            if (offered.get(i).equals(entry)) {
                // Every row is read, and any row equal to entry is clicked. If no row matched, the
                // full offered list serves as the message of the assertion below.
                rows.performItemClick(row, i, i);
            }
        }
        assertTrue(offered.toString(), offered.contains(entry));
        // The choice takes effect through the dialog's positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads only ShadowAlertDialog's latest AlertDialog, and only its shown texts, unlike the
        // ShadowDialog-based dialogTexts in CommunitySignInTest.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView(), new ArrayList<String>())
                : new ArrayList<String>();
    }

    // Job: WebViewActivity shows the bundled help page read through AssetReader.readHtml.
    @Test
    public void helpShowsBundledPage() throws Exception {
        Activity help = open("menu://help", 300);
        WebView web = find(help.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        // The help page reaches the WebView through loadDataWithBaseURL, so its HTML is read from
        // the shadow's last such call.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Hilfe</h1>"));
        assertFalse(help.isFinishing());
    }

    // Job: a "feed://" link shows the feed's items, each with its own picture; an item without a
    // picture shows none.
    @Test
    public void feedItemsShowOwnPictures() throws Exception {
        Activity feed = open(Host.SERVER.getBaseUrl().replace("http://", "feed://") + "/feed", 300);
        final WebView web = find(feed.getWindow().getDecorView(), WebView.class);
        settleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("img-puerschling"));
        assertTrue(html, html.contains("Skilift Steckenberg"));
        // The HTML is split at <hr> into items. The item holding Skilift Steckenberg must contain
        // no <img tag, while the Pürschling picture appears elsewhere in the page.
        for (String item : html.split("<hr>")) {
            if (item.contains("Skilift Steckenberg")) {
                assertFalse(item, item.contains("<img"));
            }
        }
    }

    // Job: an object's images and their editing: the details' image tab opens the gallery at the
    // tapped picture; a picture added to a comment is titled, then its title and author are edited
    // and kept in the comment's photo list.
    @Test
    public void galleryAndImageEditing() throws Exception {
        final Activity details = open("menu://tour/1500002", 200);
        final TabLayout tabs = find(details.getWindow().getDecorView(), TabLayout.class);
        // More than three tabs are needed because the images tab is the fourth one, at index 3.
        settleUntil(() -> tabs.getTabCount() > 3, 5000);
        assertEquals("Bilder", tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        settleUntil(() -> find(details.getWindow().getDecorView(), GridView.class) != null
                && find(details.getWindow().getDecorView(), GridView.class).getCount() > 0, 5000);
        GridView grid = find(details.getWindow().getDecorView(), GridView.class);
        // performItemClick with a null view and position 0 fires the grid's item click listener
        // for the first picture.
        grid.performItemClick(null, 0, 0);
        // The gallery is started from the intent the details screen queued.
        Activity gallery = start(shadowOf(details).getNextStartedActivity(), 300);
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.galleryPager)).getAdapter().getCount());
        List<String> shown = texts(gallery.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Galerie", "Kofel-Gipfeltour")));

        // back on the details page, its link to rate and comment
        tabs.getTabAt(0).select();
        Host.settle(300);
        WebView page = find(details.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("addcomment://1500002"));
        // Robolectric's WebView does not follow links, so shouldOverrideUrlLoading is called with
        // the link, as a tap would trigger it; the details screen then starts the comment screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "addcomment://1500002");
        final Activity comment = start(shadowOf(details).getNextStartedActivity(), 300);

        // a picture from the device's gallery, titled
        comment.findViewById(R.id.photo_selection_open_gallery_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(comment).getNextStartedActivityForResult();
        // The gallery button asks for content with ACTION_GET_CONTENT and waits for its result.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(comment.getExternalFilesDir(null), "Gipfelkreuz.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG is written into the app's external files directory and exposed
            // through the app's FileProvider authority. The comment screen thus gets a content
            // URI, as a real picker returns one.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri shared = FileProvider.getUriForFile(comment, comment.getString(R.string.fileprovider_authority), picture);
        shadowOf(comment).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(shared));
        // After taking the picture, the comment screen asks for its title by starting
        // TitleInputActivity for a result.
        settleUntil(() -> started(comment, TitleInputActivity.class), 5000);
        ShadowActivity.IntentForResult toTitle = shadowOf(comment).getNextStartedActivityForResult();
        ActivityController<TitleInputActivity> titleScreen = Robolectric.buildActivity(TitleInputActivity.class, toTitle.intent).setup();
        // the user looks at another app for a moment and comes back to the title prompt
        titleScreen.pause().stop().restart().start().resume();
        Activity title = titleScreen.get();
        assertFalse("prompt kept", title.isFinishing());
        // The prompt is the TitleInputDialog that TitleInputActivity shows in its first onCreate.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((ClearableEditText) prompt.findViewById(R.id.title_input_dialog_edittext)).setText("Gipfelkreuz");
        prompt.findViewById(R.id.title_input_dialog_btn_save).performClick();
        // The two screens run under separate controllers, so the title screen's result code and
        // intent are passed to the comment screen by hand.
        shadowOf(comment).receiveResult(toTitle.intent, shadowOf(title).getResultCode(), shadowOf(title).getResultIntent());
        Host.settle(100);
        RecyclerView photos = find(comment.getWindow().getDecorView(), RecyclerView.class);
        // Each photo row shows its title, then a second text with author and source on two lines;
        // a new picture has no known author or source yet.
        assertEquals(Arrays.asList("Gipfelkreuz", "Autor unbekannt\nKeine Quelle"), rows(photos));

        // its title and author edited
        photos.getChildAt(0).performClick();
        // Tapping the first row queued the image editor's intent, which is started here from the
        // shadow.
        ShadowActivity.IntentForResult toEdit = shadowOf(comment).getNextStartedActivityForResult();
        Activity edit = start(toEdit.intent, 100);
        ((EditText) edit.findViewById(R.id.edit_image_title_edit)).setText("Gipfelkreuz am Kofel");
        // The dropdown is opened before the author choice and the author name are set.
        edit.findViewById(R.id.edit_image_edit_dropdown_layout).performClick();
        ((RadioButton) edit.findViewById(R.id.radio_author_known)).setChecked(true);
        ((EditText) edit.findViewById(R.id.edit_image_author_edit)).setText("Anna Berg");
        edit.findViewById(R.id.edit_image_save_button).performClick();
        // As with the title, the editor's result is forwarded by hand; the row then shows the new
        // title and author.
        shadowOf(comment).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.settle(100);
        assertEquals(Arrays.asList("Gipfelkreuz am Kofel", "Anna Berg\nKeine Quelle"), rows(photos));

        // and kept when the picture is opened again
        photos.getChildAt(0).performClick();
        // A second editor opened on the same row shows the edited values, so they were stored in
        // the comment's photo list and not only in the row.
        Activity again = start(shadowOf(comment).getNextStartedActivityForResult().intent, 100);
        assertEquals("Gipfelkreuz am Kofel", ((EditText) again.findViewById(R.id.edit_image_title_edit)).getText().toString());
        assertEquals("Anna Berg", ((EditText) again.findViewById(R.id.edit_image_author_edit)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_author_known)).isChecked());
    }
}
