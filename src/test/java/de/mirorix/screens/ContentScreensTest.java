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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.mirorix.Host;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    static {
        Host.SERVER.getBaseUrl();
    }

    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static List<String> listTitles(Activity screen) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.listItemTitle)).getText().toString());
        }
        return titles;
    }

    // Job: a tour list from "menu://tours/<ids>" shows the server's objects with those ids.
    @Test
    public void tourListShowsServerObjects() throws Exception {
        final Activity list = open("menu://tours/1500001,1500003", 200);
        settleUntil(() -> listTitles(list).size() >= 2, 5000);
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
        assertTrue(shown.toString(), shown.contains("Suche nach „Laber“"));
        List<String> titles = listTitles(search);
        assertTrue(titles.toString(), titles.contains("Laber-Rundweg von Oberammergau"));
    }

    // Job: WebViewActivity shows the bundled help page read through AssetReader.readHtml.
    @Test
    public void helpShowsBundledPage() throws Exception {
        Activity help = open("menu://help", 300);
        WebView web = find(help.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Hilfe</h1>"));
        assertFalse(help.isFinishing());
    }
}
