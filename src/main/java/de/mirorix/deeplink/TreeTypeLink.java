/*
 * Matches links whose scheme is menu, oageneric or one of the project's two URI schemes, whose
 * host is the plural lowercase tree type, and which carry something after that prefix. The path
 * becomes the external object ids of a detail list screen, and the "sort" query parameter picks
 * the start tab. The header is the caller's text or, failing that, a title chosen by tree type.
 */
package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.TreeType;

import java.util.Locale;

public class TreeTypeLink extends DeepLink {

	private TreeType treeType;

	private TreeTypeLink(String scheme, TreeType treeType) {
		super(scheme + "://" + treeType.name().toLowerCase(Locale.GERMAN) + "s");
		this.treeType = treeType;
	}

	public static TreeTypeLink menuLink(TreeType treeType) {
		return new TreeTypeLink("menu", treeType);
	}

	public static TreeTypeLink genericLink(TreeType treeType) {
		return new TreeTypeLink("oageneric", treeType);
	}

	public static TreeTypeLink appSchemeLink(TreeType treeType) {
		return new TreeTypeLink(AppConfig2.getProjectInfo().getUriScheme(), treeType);
	}

	public static TreeTypeLink alternateSchemeLink(TreeType treeType) {
		return new TreeTypeLink(AppConfig2.getProjectInfo().getSecondUriScheme(), treeType);
	}

	@Override
	public boolean matches(String deepLink) {
		return deepLink != null && deepLink.startsWith(url) && !deepLink.equals(url);
	}

	@Override
	public Intent createIntent(Context context, String headerText, String deepLink) {
		Intent intent = null;
		Uri uri = Uri.parse(deepLink);
		DebugLog.logError(TreeTypeLink.class, "parsed Uri: " + uri.toString());
		// Every slash is removed, e.g. path "/123/" gives "123".
		String id = uri.getPath().replace("/", "");
		// A link ending in "?sort=date" makes "date" the start tab key.
		String sortKey = uri.getQueryParameter("sort");
		if (id != null) {
			intent = new Intent(context, DetailListTabActivity.class);
			intent.putExtra("externalObjectIds", id);
			if (sortKey != null) {
				intent.putExtra("startTabKey", sortKey);
			}
			// A caller-supplied header always wins over the per-type title.
			if (headerText != null) {
				ActivityHelper.putHeaderText(intent, headerText);

			} else {
				String title = null;
				if (treeType != null) {
					switch (treeType) {
						case CONDITION:
							title = context.getString(R.string.Bedingungen);
							break;
						case EVENT:
							title = context.getString(R.string.Veranstaltungen);
							break;
						case HUT:
							title = context.getString(R.string.Huetten);
							break;
						case OFFER:
							title = context.getString(R.string.Angebote);
							break;
						case POI:
							title = context.getString(R.string.POIs);
							break;
						case SKIRESORT:
							title = context.getString(R.string.Skigebiete);
							break;
						case TOPTIP:
							title = context.getString(R.string.toptips);
							break;
						case TOUR:
							title = context.getString(R.string.Touren);
							break;
						// Tree types without a case leave the title null, and the null title is
						// still stored as the header.
						default:
							break;
					}
					ActivityHelper.putHeaderText(intent, title);
				}
			}
			if (treeType != null) {
				intent.putExtra("treeType", treeType.name());
			}
			// This mode is set on every intent this link creates.
			intent.putExtra("ACTIVITY_MODE", 14);
		}
		return intent;
	}
}
