/*
 * Sends a tour or point's ShareContent text as a plain-text ACTION_SEND aimed at the Twitter
 * package, shortening it to MAX_LENGTH first. When no activity in that package handles the intent,
 * the same intent opens in the system chooser.
 */
package de.mirorix.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.DetailedTourOrPoi;

/**
 * Posts a tour or point with the Twitter app; without the app the system's share chooser opens.
 */
public class TwitterShareHelper {
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    // longest text a post may have
    private static final int MAX_LENGTH = 280;

    private final Activity activity;

    public TwitterShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void share(DetailedTourOrPoi tourOrPoi) {
        String text = new ShareContent(activity, tourOrPoi).getContent();
        if (text.length() > MAX_LENGTH) {
            // Keeps MAX_LENGTH-1 characters plus the ellipsis, so a 300-character text becomes
            // 279+1 = 280.
            text = text.substring(0, MAX_LENGTH - 1) + "…";
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(TWITTER_PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without the package, any app that accepts plain text can take the post.
            intent.setPackage(null);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.via_Twitter)));
        }
    }
}
