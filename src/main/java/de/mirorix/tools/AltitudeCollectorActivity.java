/*
 * Tracks altitude gathered by an AltitudeCollector toward a target sum taken from the launching
 * intent, and once the total reaches it opens a mail form activity for entering the raffle.
 * Collection starts on each resume and after the permission flow, but only when location
 * permission is granted; otherwise a permission panel stays visible. The formOpened flag, kept
 * across recreation, stops the form from opening automatically more than once and is cleared when
 * the form returns under request code 304. The menu item that opens the form by hand is shown only
 * while the target is met.
 */
package de.mirorix.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.actions.AssetReader;
import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.PermissionRequester.OnPermissionsComplete;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.framework.Connectivity;
import de.mirorix.image.ImageLoader;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Shows the status of the altitude sum. And if high enough, allows to enter the
 * raffle.
 */
public class AltitudeCollectorActivity extends FragmentContainerActivity {

    private LinearLayout permissionLayout;

    private TextView overallAltitudeText;
    private TextView currentAltitudeText;

    /**
     * Does the collecting and holds the totals; released in onDestroy and saved and restored
     * together with the instance state.
     */
    private AltitudeCollector collector;
    private int targetAltitude;

    /**
     * Toolbar title from the launch intent, also passed on as header text to the form activity.
     */
    private String headerKey;
    /**
     * True once the form has been opened, or when the target was already met at creation; it
     * suppresses automatic opening in onAltitudeCollected.
     */
    private boolean formOpened;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContentView view = inflateLayout(R.layout.activity_altitude_collector);

        permissionLayout = (LinearLayout) view.findView(R.id.permission_layout);

        TextView text = (TextView) view.findView(R.id.permission_text);
        if (text != null) {
            text.setText(R.string.Keine_Standortermittlung_moeglich);
        }
        Button button = (Button) view.findView(R.id.permission_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    requestLocationPermission();
                }
            });
        }

        ImageView imageView = (ImageView) view.findView(R.id.altitudeCollectorImage);
        // The header image is optional and is loaded only if the asset exists.
        String topImage = AssetReader.findImageAsset(this, "altitude_collector_top_image.png");
        if (topImage != null) {
            ImageLoader.get(this).load(imageView, topImage);
        }

        headerKey = getIntent().getStringExtra("headerKey");
        setToolbarTitle(headerKey);

        overallAltitudeText = (TextView) view.findView(R.id.overallAltitude);
        currentAltitudeText = (TextView) view.findView(R.id.currentAltitude);

        // Example: with no altitudeSum extra the target is 500, so the form unlocks once the
        // collected total reaches 500.
        targetAltitude = getIntent().getIntExtra("altitudeSum", 500);
        // Only collection updates are acted on here; the start and stop notifications are ignored.
        collector = new AltitudeCollector(new AltitudeCollector.Listener() {
            @Override
            public void onCollectionStarted(final int altitudeInMeters) { }

            @Override
            public void onCollectionStopped(final int altitudeInMeters) { }

            @Override
            public void onAltitudeCollected(final int altitudeInMeters) {
                AltitudeCollectorActivity.this.onAltitudeCollected(altitudeInMeters);
            }
        });

        // If the target is already met when the screen is created, the form counts as opened so it
        // is not launched again automatically; the menu item still allows it.
        formOpened = targetAltitude <= collector.getTotalAltitude();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAltitudeViews();
        startCollecting();
    }

    @Override
    public void onDestroy() {
        collector.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.enter_raffle_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.enter_raffle_menu_item);
        // Re-evaluated after supportInvalidateOptionsMenu in onAltitudeCollected, so the item
        // appears as soon as the total reaches the target.
        item.setVisible(targetAltitude <= collector.getTotalAltitude());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.enter_raffle_menu_item:
                openSuccessScreen();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("webFormOpened", formOpened);
        // The collector writes its own state into the same bundle, next to the flag.
        collector.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            formOpened = savedInstanceState.getBoolean("webFormOpened");
            // The collector's state is restored before the views are refreshed so they show the
            // saved totals.
            collector.restoreState(savedInstanceState);
            updateAltitudeViews();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 304 is the request code used by openSuccessScreen. Clearing the flag lets the form open
        // automatically again on the next collected altitude that meets the target.
        if (requestCode == 304) {
            formOpened = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestLocationPermission() {
        requestPermissions(PermissionGroup.LOCATION, new OnPermissionsComplete() {
            @Override
            public void onPermissionsComplete() {
                updateAltitudeViews();
                startCollecting();
            }
        });
    }

    private void startCollecting() {
        if (Connectivity.hasLocationPermission(this)) {
            collector.start();
        }
    }

    /**
     * Receives the value passed by the collector listener and compares it with the target.
     * Example: with target 500, a value of 520 opens the form if it is not yet open and refreshes
     * the menu, while 480 only updates the texts.
     */
    private void onAltitudeCollected(final int collectedAltitude) {
        updateAltitudeViews();

        if (targetAltitude <= collectedAltitude) {
            if (!formOpened) {
                openSuccessScreen();
            }

            supportInvalidateOptionsMenu();
        }
    }

    private void updateAltitudeViews() {
        if (overallAltitudeText != null) {
            overallAltitudeText
                    .setText(getFormatters().getAltitudeFormatter()
                            .format(collector.getOverallAltitude()));
            currentAltitudeText
                    .setText(getFormatters().getAltitudeFormatter()
                            .format(collector.getCurrentAltitude()));
            // The permission panel is hidden once location permission is granted and shown
            // otherwise.
            permissionLayout.setVisibility(Connectivity.hasLocationPermission(this) ? View.GONE
                    : View.VISIBLE);
        }
    }

    private void openSuccessScreen() {
        // The flag is set before the asset lookup, so even when the mail asset is missing no
        // further automatic attempt is made until the flag is reset.
        formOpened = true;

        String assetPath = AssetReader.findAsset(this, "altitude_collector_sendmail.html");
        if (assetPath != null) {
            DebugLog.logDebug(getClass(), "opening success screen for altitude collector");

            Intent intent = new Intent(this, SendMailActivity.class);
            ActivityHelper.putHeaderText(intent, headerKey);

            intent.putExtra("assetPath", assetPath);
            // The recipient is passed as a string resource id, not as resolved text.
            intent.putExtra("recipient",
                    R.string.altitude_collector_email_address);
            intent.putExtra("subject", AppConfig2.getAltitudeCollectorSubject());
            intent.putExtra("text_template",
                    EmailTemplates.getTextTemplate(collector.getTotalAltitude()));

            // The result comes back to onActivityResult under 304, which resets formOpened.
            startActivityForResult(intent, 304);
        }
    }
}
