package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point for app links: builds intents through UrlRouter and builds navigation menus from
 * the configured entries.
 *
 * A menu entry is "title|link", "title|link|icon" or "title|link|icon|subtitle" (icon: a drawable
 * name). An entry with the
 * link "submenu://<n>" takes the next n entries (counted on its own level) as its children.
 */
public final class IntentRouter {

    /**
     * Told when the user picks a navigation entry.
     */
    public interface ItemClickListener {
        void onItemClick(MenuItem2 item);
    }

    private static UrlRouter router;

    private IntentRouter() {
    }

    /**
     * Created on first use. The method is synchronized so that concurrent first calls share one
     * UrlRouter.
     */
    private static synchronized UrlRouter getRouter() {
        if (router == null) {
            router = new UrlRouter();
        }
        return router;
    }

    public static boolean canHandle(String url) {
        return url != null && getRouter().isHandled(url);
    }

    /**
     * @return the intent, or null when no link handles the url
     */
    public static Intent createIntent(Context context, String url, String title) {
        return getRouter().createIntent(context, title, url);
    }

    /**
     * Unlike createIntent, this checks canHandle first, so a null or unhandled url gives null
     * without reaching createIntent.
     */
    public static Intent findIntent(Context context, String url, String title) {
        return canHandle(url) ? createIntent(context, url, title) : null;
    }

    public static MenuItem2 buildMenu(Context context, String[] entries) {
        MenuItem2 root = new MenuItem2("", MenuItem2.SUBMENU_PREFIX + entries.length);
        // A one-element array, so the recursive readItem calls advance one shared read position.
        int[] position = { 0 };
        while (position[0] < entries.length) {
            MenuItem2 item = readItem(context, entries, position);
            if (item != null) {
                root.addChild(item);
            }
        }
        return root;
    }

    private static MenuItem2 readItem(Context context, String[] entries, int[] position) {
        // The entry is consumed even when it is skipped, so the loop in buildMenu always moves on.
        String[] parts = entries[position[0]++].split("\\|");
        if (parts.length < 2 || parts[1].startsWith("config://")) {
            return null;
        }
        String title = parts[0].trim();
        String url = parts[1].trim();
        MenuItem2 item;
        if (parts.length > 2) {
            String icon = parts[2].trim();
            int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            // When no drawable has that name, the name itself is kept instead.
            item = resId != 0 ? new MenuItem2(title, url, resId) : new MenuItem2(title, url, icon);
        } else {
            item = new MenuItem2(title, url);
        }
        if (parts.length > 3) {
            item.setSubtitle(parts[3].trim());
        }
        if (url.startsWith(MenuItem2.SUBMENU_PREFIX)) {
            int count = parseCount(url.substring(MenuItem2.SUBMENU_PREFIX.length()));
            for (int i = 0; i < count && position[0] < entries.length; i++) {
                MenuItem2 child = readItem(context, entries, position);
                if (child != null) {
                    item.addChild(child);
                }
            }
        }
        return item;
    }

    /**
     * A count that is not a number gives 0, so the entry becomes a sub menu without children.
     */
    private static int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The link of the first entry whose link starts with prefix, or null.
     */
    public static String findEntryWithPrefix(String[] entries, String prefix) {
        for (String entry : entries) {
            String[] parts = entry.split("\\|");
            // An entry without "|" is taken as the link itself.
            String url = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            if (url.startsWith(prefix)) {
                return url;
            }
        }
        return null;
    }
}
