package de.mirorix.application;

import android.content.Context;
import android.preference.PreferenceManager;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Builds the addresses of the web API. The base address is a setting, read in this order: the
 * system property "mirorix.api.base", the preference "api_base_url", the testing server of the
 * navigation items and the string resource api_base_url. All paths hang below that base.
 */
public class ApiConfig {

    public static final String BASE_PROPERTY = "mirorix.api.base";
    public static final String BASE_PREFERENCE = "api_base_url";

    private ApiConfig() {
    }

    /**
     * The base address without a trailing slash, e.g. "http://127.0.0.1:8080".
     */
    public static String getServerBase() {
        // The system property wins over every other source and needs no context.
        String base = System.getProperty(BASE_PROPERTY);
        Context context = MyApplication.getAppContext();
        // Without an application context only the system property counts. With the property unset
        // too, the exception below follows.
        if (isEmpty(base) && context != null) {
            base = PreferenceManager.getDefaultSharedPreferences(context).getString(BASE_PREFERENCE, null);
            if (isEmpty(base)) {
                base = AppConfig2.getTestingServer();
            }
            if (isEmpty(base)) {
                base = context.getString(R.string.api_base_url);
            }
        }
        if (isEmpty(base)) {
            throw new IllegalStateException("no API base address configured");
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Points the API at another server; null returns to the configured resource.
     */
    public static void setServerBase(Context context, String base) {
        // A null value removes the preference, so the next read falls through to the testing
        // server and then the resource. apply writes to disk in the background, but the next read
        // sees the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BASE_PREFERENCE, base).apply();
    }

    public static String getProtocol() {
        String base = getServerBase();
        int pos = base.indexOf("://");
        return pos > 0 ? base.substring(0, pos) : "http";
    }

    public static String getScheme() {
        return getProtocol();
    }

    /**
     * Project requests append "<projectId>/<action>".
     */
    public static String getApiBase() {
        return getServerBase() + "/api/project/";
    }

    public static String getApiBaseUrl() {
        return getApiBase();
    }

    /**
     * Requests that belong to no project, e.g. "generatePdf?...".
     */
    public static String getBaseUrl() {
        return getServerBase() + "/api/";
    }

    /**
     * Static files (region trees, bundled data), below "/static/".
     */
    public static String getStaticBase() {
        return getServerBase() + "/static/";
    }

    public static String getImageServerUrl() {
        return getServerBase() + "/img/";
    }

    public static String getIconServerUrl() {
        return getServerBase() + "/icons/";
    }

    /**
     * Files the apps share: settings such as the region blacklist, and the dynamic menus.
     */
    public static String getMobileAppsBase() {
        return getServerBase() + "/mobileapps/";
    }

    /**
     * Map tiles; the caller appends the tile server ("w%d/" or "f%d/", the number picked per
     * request) and the tile path.
     */
    public static String getTileServerBase() {
        return getServerBase() + "/tiles/";
    }

    /**
     * The portal's web pages, e.g. privacy and terms pages per language.
     */
    public static String getPortalBase() {
        return getServerBase() + "/portal/";
    }

    public static String getRegionDescriptionPath() {
        return getApiBase() + getProjectInfo().getProjectId() + "/region/description/";
    }

    public static String getGpxUrl(String id) {
        // For example, <apiBase><projectId>/oois/<id>/gpx?key=<apiKey>. The id goes in as given.
        return getApiBase() + getProjectInfo().getProjectId() + "/oois/" + id + "/gpx?key="
                + getProjectInfo().getApiKey();
    }

    private static AppConfig getProjectInfo() {
        return AppConfig2.getProjectInfo();
    }

    private static boolean isEmpty(String value) {
        // Whitespace only counts as empty, so a blank preference falls through to the next source.
        return value == null || value.trim().length() == 0;
    }
}
