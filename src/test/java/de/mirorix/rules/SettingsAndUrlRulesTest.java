/*
 * Robolectric tests check values that come from product configuration: image addresses, content
 * language, menu layouts, screen headers and SSL setup. Where a value depends on the product's
 * resources, such as a thumbnail size, a menu type or a margin, the test reads the same resource
 * instead of hard-coding a number. The locale and SDK level are global, so the tests that change
 * them restore them in finally blocks.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.FooterConfig;
import de.mirorix.application.ListLayoutType;
import de.mirorix.application.MenuLayoutSettings;
import de.mirorix.application.SslSocketHelper;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.image.ImageUrlBuilder.ImageType;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsAndUrlRulesTest {

    /**
     * The server base URL is the prefix of every expected image address.
     */
    private static final String BASE = Host.SERVER.getBaseUrl();

    // Job: image, icon and static map addresses are built from the image id for each use.
    @Test
    public void imageUrlsPerType() {
        // The thumbnail size comes from a dimension resource in pixels, so it follows the test's
        // screen density.
        int thumb = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        // The single-argument constructor takes an icon name and builds
        // /icons/northpeak/<name>/<name>.geocontent.png.
        assertEquals(BASE + "/icons/northpeak/hut/hut.geocontent.png", new ImageUrlBuilder("hut").getUrl());
        // Image paths follow /img/<width>/<height>/<mode>/<id>/t; FULLSCREEN sets only width 1024,
        // which leaves "///" where height and mode are empty.
        assertEquals(BASE + "/img/1024///1234/t", new ImageUrlBuilder(ImageType.FULLSCREEN, "1234").getUrl());
        // SHARE gives a fixed 840 by 420 image in fit mode.
        assertEquals(BASE + "/img/840/420/fit/1234/t", new ImageUrlBuilder(ImageType.SHARE, "1234").getUrl());
        assertEquals(BASE + "/img/" + thumb + "/" + thumb + "/fit/1234/t", new ImageUrlBuilder(ImageType.THUMB_SQUARE, "1234").getUrl());
        // The gallery thumbnail is 1.3 times the square thumbnail, truncated by the int cast; for
        // example, 100 gives 130.
        int gallery = (int) (thumb * 1.3f);
        assertEquals(BASE + "/img/" + gallery + "/" + gallery + "/fit/1234/t", new ImageUrlBuilder(ImageType.THUMB_SQUARE_GALLERY, "1234").getUrl());
        // SOURCE_LOGO sets only width 500.
        assertEquals(BASE + "/img/500///1234/t", new ImageUrlBuilder(ImageType.SOURCE_LOGO, "1234").getUrl());
        // Only the end of the static map address is checked: the project id, /staticmap/, the
        // image id and size=small.
        assertTrue(new ImageUrlBuilder(ImageType.STATIC_MAP_SMALL, "1234").getUrl()
                .endsWith("/" + AppConfig2.getProjectInfo().getProjectId() + "/staticmap/1234?size=small"));
        // A file URL is returned unchanged instead of being built into a server path.
        assertEquals("file:///sdcard/bild.jpg", new ImageUrlBuilder(ImageType.FULLSCREEN, "file:///sdcard/bild.jpg").getUrl());
        // A null image id gives a null URL.
        assertNull(new ImageUrlBuilder(ImageType.FULLSCREEN, null).getUrl());
    }

    // Job: the product settings resources decide the content language and the menu layouts.
    @Test
    public void languageAndLayoutFromResources() {
        AppConfig config = AppConfig2.getProjectInfo();
        // The product allows German and English, in this order.
        assertEquals(Arrays.asList("de", "en"), config.getAllowedLanguages());
        // The default locale is global to the JVM, so it is saved here and restored in finally for
        // the other tests.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            // An allowed default language is used as is.
            assertEquals("en", config.getLanguage2());
            Locale.setDefault(Locale.FRENCH);
            // A language the product does not allow falls back to "de".
            assertEquals("de", config.getLanguage2());
        } finally {
            Locale.setDefault(saved);
        }
        // The menu layout type comes from an integer resource and must equal the enum's value.
        int menu = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.menu_layout_type);
        assertEquals(menu, ListLayoutType.getMenuLayoutType().getValue());
        assertTrue(ListLayoutType.LISTWITHICONS.isListLayout());
        // The menus' layouts take their type and margins from the product resources.
        MenuLayoutSettings menus = new MenuLayoutSettings();
        FooterConfig main = menus.getMainLayout();
        assertEquals(ListLayoutType.getMenuLayoutType(), main.getLayoutType());
        // The main menu's icon grid height is the margin resource string parsed as a float and
        // must match exactly (delta 0).
        assertEquals(Float.parseFloat(RuntimeEnvironment.getApplication().getString(R.string.mainlist_margin_top_percent)), main.getIconGridHeight(), 0f);
        // The main menu uses a fixed layout, while the submenu uses a list layout that is not
        // fixed.
        assertTrue(main.isFixedLayout());
        FooterConfig submenu = menus.getSubmenuListLayout();
        assertTrue(submenu.getLayoutType().isListLayout());
        assertFalse(submenu.isFixedLayout());
        assertTrue(ListLayoutType.ICONGRIDVERTICAL.isNotIconGrid());
    }

    // Job: screens take their header from the intent (text before resource id), else their default.
    @Test
    public void headerTextFromIntent() {
        Intent intent = new Intent();
        // Only a resource id is stored in the intent at first.
        ActivityHelper.putHeaderResId(intent, R.string.Touren);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).get();
        // With only a resource id, its string beats the Karte default.
        assertEquals(activity.getString(R.string.Touren), ActivityHelper.getHeaderText(activity, R.string.Karte));
        intent.putExtra("headerText", "Hütten am Kofel");
        // A header text extra takes precedence over the resource id.
        assertEquals("Hütten am Kofel", ActivityHelper.getHeaderText(activity, R.string.Karte));
        intent.putExtra("headerText", "");
        // An empty header text yields the default, not the stored resource's string.
        assertEquals(activity.getString(R.string.Karte), ActivityHelper.getHeaderText(activity, R.string.Karte));
        // With nothing in the intent, readHeaderText returns null.
        assertNull(ActivityHelper.readHeaderText(Robolectric.buildActivity(Activity.class, new Intent()).get()));
    }

    // Job: on API 17 HTTPS connections trust the bundled certificate (R.raw.oa); other versions keep the default.
    @Test
    public void sslUsesBundledCertificateOnlyOnApi17() throws Exception {
        // The real SDK level is saved so it can be restored after it is overridden.
        int sdk = Build.VERSION.SDK_INT;
        // openConnection does not connect, so this address and port need no reachable server.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:1/").openConnection();
        SSLSocketFactory platform = connection.getSSLSocketFactory();
        SslSocketHelper.configureSsl(RuntimeEnvironment.getApplication(), connection);
        // At the run's own SDK level the platform socket factory is left in place.
        assertSame(platform, connection.getSSLSocketFactory());
        try {
            // SDK_INT is overwritten by reflection to simulate API 17, and the finally block puts
            // the real value back for later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
            SslSocketHelper.configureSsl(RuntimeEnvironment.getApplication(), connection);
            // At level 17 the connection gets a different socket factory.
            assertNotSame(platform, connection.getSSLSocketFactory());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
