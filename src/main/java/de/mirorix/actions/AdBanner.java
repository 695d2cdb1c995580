package de.mirorix.actions;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Loads a banner ad for the activity and lays it over the bottom of its content once an ad has
 * arrived; without an ad nothing is shown.
 */
public class AdBanner {

    private final AdView adView;

    /**
     * The ad is requested here, at construction, and the view stays out of the layout until an ad
     * arrives.
     */
    public AdBanner(final Activity activity) {
        adView = new AdView(activity);
        adView.setAdUnitId(activity.getString(R.string.admob_id));
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // A view can have only one parent, so a later onAdLoaded for a refreshed ad must
                // not add the banner again.
                if (content != null && adView.getParent() == null) {
                    content.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                }
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void destroy() {
        adView.destroy();
    }
}
