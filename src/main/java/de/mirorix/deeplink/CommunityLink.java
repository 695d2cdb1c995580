package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import com.outdooractive.concurrent.tasks.Toaster;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.community.CommunityActivity;
import de.mirorix.community.CommunityApi;
import de.mirorix.community.CommunityProfileActivity;
import de.mirorix.community.CommunityUser;
import de.mirorix.community.UserProfile;
import de.mirorix.objects.Property;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.LocalStore;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;

public class CommunityLink extends DeepLink {

	public CommunityLink() {
		super("menu://community");
	}

	@Override
	public boolean matches(String deepLink) {
		// Only an exact match counts, so query parameters or a trailing slash make it fail.
		return url.equals(deepLink);
	}

	@Override
	public Intent createIntent(Context context, String headerText, String uri) {
		final Intent intent;
		if (AppSettings.getInstance().isLoggedIn()) {
			intent = ownProfileIntent(context);
		} else {
			intent = communityIntent(context);
		}
		// The fixed url is parsed, not the uri argument, so every call tracks the same aspect.
		final AspectX aspectX = AspectX.tryParseUri(url);
		if (aspectX != null) {
			// Tracking still runs when ownProfileIntent has returned null.
			Tracker.getInstance().track(aspectX);
		}
		return intent;
	}

	public static Intent communityIntent(final Context context) {
		final CommunityApi communityApi = new CommunityApi(context);
		// prepare runs on the caller's thread before the intent is built.
		communityApi.prepare();
		return new Intent(context, CommunityActivity.class);
	}

	public static Intent ownProfileIntent(Context context) {
		LocalStore ls = new LocalStore(context);
		ActivityTree tree = ls.getActivityTree();
		Property property = ls.getQualifications();
		CommunityApi communityApi = new CommunityApi(context);
		CommunityUser cu = communityApi.getCurrentUser();
		Intent intent = null;
		// If any one of the three is missing, the result is a null intent plus an error toast on
		// the application context, so callers must handle null.
		if (cu == null || tree == null || property == null) {
			Toaster.show(MyApplication.getAppContext(), R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
		} else {
			UserProfile up = new UserProfile(cu);
			intent = new Intent(context, CommunityProfileActivity.class);
			intent.putExtra("userprofile", up);
			intent.putExtra("qualifications", property);
			intent.putExtra("sports", tree);

		}
		return intent;
	}

	public static Intent profileIntent(Context context, String userId) {
		// Works like ownProfileIntent, but the user is loaded by userId instead of being the
		// current user.
		LocalStore ls = new LocalStore(context);
		ActivityTree tree = ls.getActivityTree();
		Property property = ls.getQualifications();

		CommunityApi communityApi = new CommunityApi(context);
		CommunityUser cu = communityApi.getUser(userId);
		Intent intent = null;
		if (cu == null || tree == null || property == null) {
			Toaster.show(MyApplication.getAppContext(), R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
		} else {
			UserProfile up = new UserProfile(cu);
			intent = new Intent(context, CommunityProfileActivity.class);
			intent.putExtra("userprofile", up);
			intent.putExtra("qualifications", property);
			intent.putExtra("sports", tree);
		}

		return intent;
	}
}
