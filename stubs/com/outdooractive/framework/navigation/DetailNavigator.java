// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.navigation;

import android.app.Activity;
import android.content.Intent;

/**
 * Result conventions between list screens and the detail screens they start: a detail screen
 * that changed something returns RESULT_OK with the extra "refresh", which tells the list to
 * reload; plain confirmations return RESULT_OK.
 */
public final class DetailNavigator {

    /** Extra set on results after which the calling screen has to reload its data. */
    public static final String EXTRA_REFRESH = "refresh";

    /** Request code with which list screens open details screens. */
    public static final int REQUEST_DETAILS = 433;

    private DetailNavigator() {
    }

    private static Intent refreshIntent() {
        return new Intent().putExtra(EXTRA_REFRESH, true);
    }

    // ---- starting screens ----

    /** An intent for the app's start screen (its launcher activity). */
    public static Intent getHomeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the intent inside this app. */
    public static void start(Activity activity, Intent intent) {
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(activity.getPackageName());
        }
        activity.startActivity(intent);
    }

    /**
     * Hands the object the intent names (extra "objectId") back to the screen that started this
     * one, which opens its details.
     */
    public static void openDetails(Activity activity, Intent intent) {
        activity.setResult(Activity.RESULT_OK, intent);
    }

    // ---- setting results ----

    public static void setResultOk(Activity activity) {
        activity.setResult(Activity.RESULT_OK);
    }

    /** Sets the intent as this screen's successful result. */
    public static void setResult(Activity activity, Intent intent) {
        activity.setResult(Activity.RESULT_OK, intent);
    }

    /** Same as {@link #setResult(Activity, Intent)}. */
    public static void deliverResult(Activity activity, Intent intent) {
        setResult(activity, intent);
    }

    /** Sets the intent as successful result and closes the screen. */
    public static void returnResult(Activity activity, Intent intent) {
        setResult(activity, intent);
        activity.finish();
    }

    /**
     * Tells a waiting caller that this screen succeeded. Returns false if the screen was not
     * started for a result.
     */
    public static boolean returnToCaller(Activity activity) {
        if (activity.getCallingActivity() == null) {
            return false;
        }
        activity.setResult(Activity.RESULT_OK, refreshIntent());
        return true;
    }

    /** Marks that the shown data changed, so the calling screen reloads once this one closes. */
    public static void notifyChanged(Activity activity) {
        activity.setResult(Activity.RESULT_OK, refreshIntent());
    }

    /** A basket (list) of the shown object changed. */
    public static void notifyBasketChanged(Activity activity) {
        notifyChanged(activity);
    }

    /** The shown object was saved or renamed. */
    public static void refresh(Activity activity) {
        notifyChanged(activity);
    }

    /** The screen is about to close after a change; the caller reloads. */
    public static void navigateBack(Activity activity) {
        notifyChanged(activity);
    }

    /** The screen is closed in favour of another one; the caller reloads. */
    public static void close(Activity activity) {
        notifyChanged(activity);
    }

    /**
     * Closes a details screen that this screen opened with {@link #REQUEST_DETAILS}, e.g. before
     * the list it belongs to changes.
     */
    public static void closeDetails(Activity activity) {
        if (activity != null) {
            activity.finishActivity(REQUEST_DETAILS);
        }
    }

    // ---- reading results ----

    public static boolean isResultOk(int resultCode) {
        return resultCode == Activity.RESULT_OK;
    }

    /** A successful result that carries data. */
    public static boolean isResultOk(int resultCode, Intent data) {
        return isResultOkWithData(resultCode, data);
    }

    public static boolean isResultOkWithData(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null;
    }

    /** A started login finished with a signed-in user. */
    public static boolean isLoginResult(int resultCode) {
        return isResultOk(resultCode);
    }

    /** A started editor created or changed an object. */
    public static boolean isObjectChanged(int resultCode) {
        return isResultOk(resultCode);
    }

    /** A closed detail screen asks its caller to reload. */
    public static boolean isRefreshRequired(int resultCode, Intent data) {
        return isResultOkWithData(resultCode, data) && data.getBooleanExtra(EXTRA_REFRESH, false);
    }

    /** Same as {@link #isRefreshRequired(int, Intent)}. */
    public static boolean isRefreshRequested(int resultCode, Intent data) {
        return isRefreshRequired(resultCode, data);
    }
}
