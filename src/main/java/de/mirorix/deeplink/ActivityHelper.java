/*
 * Reads and writes the header title carried in an intent, and starts activities without crashing
 * when nothing can handle the intent. A title is stored either as a literal string under
 * "headerText" or as a string resource id under "headerTextResId". readHeaderText prefers the
 * literal string, and getHeaderText falls back to a caller-supplied resource when neither gives a
 * non-empty value. The two start methods catch ActivityNotFoundException and show a toast instead,
 * and they do nothing for a null host.
 */
package de.mirorix.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.concurrent.tasks.Toaster;
import de.mirorix.alpregio.AmmergauerAlpen.R;

public class ActivityHelper {

	public static String getHeaderText(Activity activity, int textId) {
		// The default string is resolved before the intent is checked, so textId must be a valid
		// resource even when a header is present.
		return getHeaderOrDefault(activity, activity.getString(textId));
	}

	private static String getHeaderOrDefault(Activity activity, String defaultValue) {
		String value = readHeaderText(activity);
		// An empty string counts as absent, so a header extra set to "" still yields the default.
		if (StringUtils.isNotEmpty(value)) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/** fetches header text from an activity intent
	 *
	 * @return the headerText or null */
	public static String readHeaderText(Activity activity) {
		String text = null;
		if (activity != null && activity.getIntent() != null) {
			Intent intent = activity.getIntent();
			// A "headerText" extra wins even when its value is null, and in that case the resource
			// id is never consulted.
			if (intent.hasExtra("headerText")) {
				text = intent.getStringExtra("headerText");

			} else {
				int id = intent.getIntExtra("headerTextResId", 0);
				// Only positive ids are looked up, so a missing extra (default 0) leaves the
				// result null.
				if (id > 0) {
					text = activity.getString(id);
				}
			}
		}
		return text;
	}

	public static void putHeaderText(Intent intent, String value) {
		intent.putExtra("headerText", value);
	}

	public static void putHeaderResId(Intent intent, int resId) {
		intent.putExtra("headerTextResId", resId);
	}

	public static void startFragmentActivitySafely(Fragment fragment, Intent intent) {
		if (fragment != null) {

			try {
				fragment.startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex) {
				// The toast uses the fragment's context, and a null fragment is skipped without
				// any message.
				Toaster.show(fragment.getContext(), R.string.Es_ist_keine_geeignete_Anwendung_installiert_);

			}
		}
	}

	public static void startActivitySafely(Activity activity, Intent intent) {
		if (activity != null) {
			try {
				activity.startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex) {
				Toaster.show(activity, R.string.Es_ist_keine_geeignete_Anwendung_installiert_);
			}
		}
	}

}
