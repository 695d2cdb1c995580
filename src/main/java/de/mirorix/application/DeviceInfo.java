/*
 * Collects app, package, device, OS and locale details once in the constructor and keeps them in
 * fields for two formatters. getUserAgent joins them into a single-line HTTP user-agent string.
 * getDeviceInfo builds a multi-line report whose headings come from string resources. The fields
 * do not change after construction; only the SDK level and release in the report are read from
 * Build again.
 */
package de.mirorix.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.mirorix.actions.DateUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

public class DeviceInfo {

    private Context context;
    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    private String device;
    private String model;
    private String osVersion;
    private String language;
    private String locale;
    private String buildDate;


    public DeviceInfo(Context context) {

        this.context = context;
        // Spaces become underscores so the name forms a single user-agent product token, for
        // example "My App" becomes "My_App".
        this.appName = context.getString(R.string.app_name).replace(" ", "_");

        PackageInfo packageInfo = null;
        try {
            ComponentName comp = new ComponentName(context, DeviceInfo.class);
            packageInfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            packageName = packageInfo.packageName;
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves placeholder text and version code 0 instead of
            // letting the exception escape the constructor.
            packageName = "unknown package";
            versionName = "unknown version";
            versionCode = 0;
            e.printStackTrace();
        }

        device = Build.DEVICE;
        if (device == null)
            device = "unknown device";
        model = Build.MODEL;
        if (model == null)
            model = "unknown model";

        osVersion = "Android " + Build.VERSION.RELEASE;

        String codeName;
        // Known SDK levels map to marketing names; for example SDK 23 gives "Android 6.0
        // Marshmallow".
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1: codeName = "Ice Cream Sandwich"; break;
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:          codeName = "Jelly Bean";       break;
            case Build.VERSION_CODES.KITKAT:                  codeName = "KitKat";           break;
            case Build.VERSION_CODES.KITKAT_WATCH:            codeName = "Wear";             break;
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:            codeName = "Lollipop";         break;
            case Build.VERSION_CODES.M:                       codeName = "Marshmallow";      break;
            case Build.VERSION_CODES.N:                       codeName = "Nougat";           break;
            default:
                // Other levels search the Build.VERSION_CODES constants for one equal to SDK_INT,
                // and the object passed to getInt is ignored for static fields. The last matching
                // field wins, and with no match the name stays empty.
                Field[] fields = Build.VERSION_CODES.class.getFields();
                codeName = "";
                for (Field field : fields) {
                    String fieldName = field.getName();
                    int fieldValue = -1;

                    try {
                        fieldValue = field.getInt(new Object());
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (fieldValue == Build.VERSION.SDK_INT) {
                        codeName = fieldName;
                    }
                }
                break;
        }
        // Every branch assigns a non-null name, so a space is always appended; an empty name
        // leaves only that trailing space.
        if (codeName != null)
            osVersion = osVersion + " " + codeName;

        language = context.getResources().getConfiguration().locale.getDisplayLanguage();
        locale = context.getResources().getConfiguration().locale.toString();
        buildDate = getBuildDate();
    }


    /**
     *  Create user agent with the following elements:
     *
     * appName/appVersion (product; device-model; osVersion; locale)
     *
     */
    public String getUserAgent() {
        String userAgent = appName + "/" + versionName + " (trailapp; " + device + "-" + model + "; " + osVersion + "; " + locale + ")";
        // Only the lowercase umlauts are transliterated; uppercase umlauts and other non-ASCII
        // characters stay as they are.
        userAgent = userAgent.replace("ä", "ae");
        userAgent = userAgent.replace("ü", "ue");
        userAgent = userAgent.replace("ö", "oe");
        return userAgent;
    }


    /* appName packageName
     * version versionName (versionCode), build date
     * Gerät model (device)
     * Betriebssystem version release (sdk release)
     * Sprache language (locale)
     */
    public String getDeviceInfo() {

        StringBuilder builder = new StringBuilder();
        // Sections come in this order: app, version, optional build date, device, operating
        // system, language. The German locale only governs the %d formatting of the version code
        // and SDK level.
        builder.append(String.format(Locale.GERMANY, "%s:\n%s\n%s\n", context.getString(R.string.App), appName, packageName));
        builder.append(String.format(Locale.GERMANY, "version %s (%d)", versionName, versionCode));
        if (buildDate != null)
            builder.append(String.format(Locale.GERMANY, "\nbuild %s", buildDate));
        builder.append(String.format(Locale.GERMANY, "\n\n%s:\n%s (%s)", context.getString(R.string.Geraet), model, device));
        builder.append(String.format(Locale.GERMANY, "\n\n%s:\n%s \nsdk %d, release %s", context.getString(R.string.Betriebssystem), osVersion, Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
        builder.append(String.format(Locale.GERMANY, "\n\n%s:\n%s (%s)", context.getString(R.string.Sprache), language, locale));

        return builder.toString();
    }


    private String getBuildDate() {
        // build timestamp fixed at compile time
        return DateUtils2.formatDateTime(new Date(1602075460522L).getTime());
    }
}
