/*
 * Shows a rating prompt that a touch outside cannot dismiss, and records the showing with the
 * rating tracker in onCreate. Pressing rate records the press and opens a market intent. Both
 * buttons close the screen. start is the entry point from any context.
 */
package de.mirorix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.outdooractive.framework.util.AppRatingTracker;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.MarketIntentBuilder;

import java.util.Locale;

public class AppReviewRequestActivity extends BaseActivity implements View.OnClickListener {

    private AppRatingTracker reviewTracker;
    private TextView titleView;
    private Button notNowButton;
    private Button rateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_review_request);
        setFinishOnTouchOutside(false);
        reviewTracker = new AppRatingTracker(this);
        titleView = (TextView) findViewById(R.id.text_title);
        // The app name is formatted into the localized question using the default locale.
        String title = String.format(Locale.getDefault(), getString(R.string.Gefaellt_dir___), getString(R.string.app_name));
        titleView.setText(title);
        notNowButton = (Button) findViewById(R.id.btn_not_now);
        notNowButton.setOnClickListener(this);
        rateButton = (Button) findViewById(R.id.btn_rate);
        rateButton.setOnClickListener(this);
        reviewTracker.onRequestShown();
    }

    @Override
    public void onClick(View view) {
        // Only the rate button records a rating and opens the store. Any other clicked view falls
        // through to finish.
        if (view == rateButton) {
            reviewTracker.onRatePressed();
            startActivity(new MarketIntentBuilder().build(this, null, "market://myapp"));
        }
        finish();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, AppReviewRequestActivity.class));
    }
}
