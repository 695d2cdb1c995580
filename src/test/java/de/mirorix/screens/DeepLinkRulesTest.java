/*
 * Checks how link strings become intents: object links, generic action links, the snow report
 * filter and menu construction. Most tests route through UrlRouter.createIntent with the fixed
 * header "Titel". They then inspect the target activity, the extras and, for sharing, the wrapped
 * send intent. IntentRouter's static canHandle, findIntent and buildMenu are checked directly
 * against malformed and unknown links. One test switches the default locale and restores it before
 * returning.
 */
package de.mirorix.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.application.ApiConfig;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every routed intent carries "Titel" as its header text. A link that is not handled yields
     * null instead of an intent.
     */
    private Intent route(String url) {
        return new UrlRouter().createIntent(context, "Titel", url);
    }

    // Job: object links "menu://<type>/<id>" open that object's details; the bare base is no link.
    @Test
    public void objectLinksOpenDetails() {
        Intent intent = route("menu://tour/1500001");
        assertEquals(DetailsTabActivity.class.getName(), intent.getComponent().getClassName());
        Ooi ooi = intent.getParcelableExtra("ooi");
        assertEquals("1500001", ooi.getId());
        assertEquals(OoiType.TOUR, ooi.getType());
        assertEquals("Titel", intent.getStringExtra("headerText"));

        Ooi hut = route("menu://hut/1600003").getParcelableExtra("ooi");
        assertEquals("1600003", hut.getId());
        assertEquals(OoiType.HUT, hut.getType());

        // A type with an empty id is not handled, and findIntent returns null for it.
        assertFalse(IntentRouter.canHandle("menu://tour/"));
        assertNull(IntentRouter.findIntent(context, "menu://tour/", "x"));
    }

    // Job: oageneric links: detail/navigate open details, list a list of the ids, share a chooser
    // with the object's address; a link without id opens nothing.
    @Test
    public void genericLinksByAction() {
        Intent detail = route("oageneric://detail/poi/1600001");
        assertEquals(DetailsTabActivity.class.getName(), detail.getComponent().getClassName());
        Ooi poi = detail.getParcelableExtra("ooi");
        assertEquals("1600001", poi.getId());
        assertEquals(OoiType.POI, poi.getType());

        // The navigate action opens the same details screen as detail. Only the id is checked
        // here.
        Intent navigate = route("oageneric://navigate/tour/1500002");
        assertEquals(DetailsTabActivity.class.getName(), navigate.getComponent().getClassName());
        assertEquals("1500002", ((Ooi) navigate.getParcelableExtra("ooi")).getId());

        // The list action keeps the comma-separated ids as one string and passes the type name in
        // upper case as the tree type. The activity mode extra is expected to be 14.
        Intent list = route("oageneric://list/tour/1500001,1500003");
        assertEquals(DetailListTabActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1500001,1500003", list.getStringExtra("externalObjectIds"));
        assertEquals("TOUR", list.getStringExtra("treeType"));
        assertEquals(14, list.getIntExtra("ACTIVITY_MODE", 0));

        // Sharing returns a chooser wrapping an ACTION_SEND intent. Its text is the server base
        // joined with "/<type>/<id>".
        Intent share = route("oageneric://share/tour/1500001");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ApiConfig.getServerBase() + "/tour/1500001", send.getStringExtra(Intent.EXTRA_TEXT));

        assertFalse(IntentRouter.canHandle("oageneric://detail/tour/"));
        assertNull(route("oageneric://detail/tour/"));
    }

    // Job: the snow report link with a region filter opens the ski resort list with the filter.
    @Test
    public void snowReportLinkWithRegionFilter() {
        // The query parameter regions becomes a string-array extra. Its first element is the
        // region id from the link.
        Intent intent = route("menu://snowreport?regions=1024180");
        assertNotNull(intent);
        assertEquals(DetailListTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1024180", intent.getStringArrayExtra("regions")[0]);
    }

    // Job: oageneric links open on a device set to Turkish.
    @Test
    public void genericLinksWithTurkishLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Under Turkish rules a lower-case "i" upper-cases to a dotted capital, so default-locale
        // case mapping of a type such as "poi" would not give "POI". The finally block restores
        // the previous default so that later tests don't run in Turkish.
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            Intent detail = route("oageneric://detail/poi/1600001");
            assertNotNull(detail);
            assertEquals("1600001", ((Ooi) detail.getParcelableExtra("ooi")).getId());
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    // Job: IntentRouter.buildMenu nests "submenu://<n>" entries (also within submenus), skips
    // config entries and keeps icons and subtitles.
    @Test
    public void buildMenuNestsSubmenus() {
        // The two submenu counts nest Kompass and Mehr under Werkzeuge, and Hilfe under Mehr. The
        // config entry and the malformed "kaputt" entry add no item. That leaves three root items:
        // Touren, Werkzeuge and Karte.
        MenuItem2 root = IntentRouter.buildMenu(context, new String[] {
            "Touren|menu://tours/1|iconnav_btn_rundtour",
            "Werkzeuge|submenu://3",
            "Kompass|menu://compass",
            "Mehr|submenu://1|no_such_icon|Weitere",
            "Hilfe|menu://help",
            "Testserver|config://TestingServer",
            "Karte|menu://map",
            "kaputt",
        });
        assertEquals(3, root.getChildCount());
        assertEquals("menu://tours/1", root.getChild(0).getUrl());
        // An icon name that resolves gives a non-zero resource id. An unknown icon name is still
        // kept as text on the item.
        assertTrue(root.getChild(0).getIconResId() != 0);
        MenuItem2 tools = root.getChild(1);
        assertTrue(tools.hasSubmenu());
        assertEquals(2, tools.getChildCount());
        assertEquals("Kompass", tools.getChild(0).getTitle());
        MenuItem2 more = tools.getChild(1);
        assertEquals("Weitere", more.getSubtitle());
        assertEquals("no_such_icon", more.getIconName());
        assertEquals(1, more.getChildCount());
        assertEquals("menu://help", more.getChild(0).getUrl());
        assertEquals("menu://map", root.getChild(2).getUrl());
        // findByUrl finds an item two levels down, so the search descends into submenus.
        assertNotNull(root.findByUrl("menu://help"));
    }

    // Job: unknown links are not handled and give no intent.
    @Test
    public void unknownLinksReturnNull() {
        for (String url : new String[] {"menu://nothing", "menu://helpdesk", "foo://bar/1", "menu://tours", ""}) {
            assertNull(url, route(url));
            assertNull(url, IntentRouter.findIntent(context, url, null));
        }
        assertTrue(IntentRouter.canHandle("submenu://2"));
        // A submenu link counts as handled, while a null link is rejected without an exception.
        assertFalse(IntentRouter.canHandle(null));
    }
}
