/*
 * Loads WayOptions from saved state or fragment arguments, shows the speed on a seek bar bounded
 * by the options' speed definition, and lets subclasses change speed, option type or flag. Every
 * change, and the reset menu item, writes into the held options, redraws the seek bar and at once
 * returns the options to the caller through DetailNavigator. There is no separate confirm step. A
 * subclass must call initSeekBar before onViewCreated runs, because updateSeekBar dereferences the
 * seek bar field.
 */
package de.mirorix.routing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.outdooractive.framework.navigation.DetailNavigator;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.images.WayOptions;
import de.mirorix.objects.SpeedDefinition;
import de.mirorix.views.FloatSeekBar;

/**
 * Base fragment for editing WayOptions.
 */
public abstract class AbstractWayOptionsFragment extends BaseFragment {

    private FloatSeekBar speedSeekBar;
    /**
     * Held for the fragment's life, restored in onViewCreated and written back out under the key
     * "wayoptions".
     */
    private WayOptions wayOptions;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state wins over the arguments, so edits made before a recreation are kept. Both
        // bundles are read with the same key.
        wayOptions = loadWayOptions(savedInstanceState == null ? getArguments() : savedInstanceState);
        updateSeekBar(wayOptions);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.reset_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.reset_menu_item:
            // The reset options are sent back straight away, just like any other change.
            wayOptions.reset();
            applyAndFinish();
            break;
        default:
            // Returning false for other items leaves them to other menu handlers.
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        saveWayOptions(outState);
    }

    /**
     * Each setter commits immediately; applyAndFinish redraws the bar and sends the result.
     */
    protected final void setSpeed(final float speed) {
        wayOptions.setSpeed(speed);
        applyAndFinish();
    }

    protected final void setOptionType(final WayPreference optionType) {
        wayOptions.setOptionType(optionType);
        applyAndFinish();
    }

    protected final void setFlagOption(final boolean flagOption) {
        wayOptions.setFlagOption(flagOption);
        applyAndFinish();
    }

    protected void initSeekBar(final View view, final int resId) {
        speedSeekBar = (FloatSeekBar) view.findViewById(resId);
        // This lower bound is only provisional; updateSeekBar replaces it with the speed
        // definition's minimum.
        speedSeekBar.setMinValue(1);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // ignore
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // ignore
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only drags by the user become results. Progress set from code reports fromUser
                // as false, so the setValue in updateSeekBar does not feed back into setSpeed.
                if (fromUser) {
                    setSpeed(speedSeekBar.getValue());
                }
            }
        });
    }

    protected void updateSeekBar(final WayOptions wayOptions) {
        final SpeedDefinition speedDefinition = wayOptions.getSpeedDefinition();
        // The bounds are set before the value, so the value is placed within the new range.
        speedSeekBar.setMinValue(speedDefinition.getMinimumSpeed());
        speedSeekBar.setMaxValue(speedDefinition.getMaximumSpeed());
        speedSeekBar.setValue(wayOptions.getSpeed());
    }

    /**
     * Load WayOptions from bundle.
     *
     * @param bundle Bundle to load from
     * @return loaded WayOptions
     */
    private WayOptions loadWayOptions(final Bundle bundle) {
        // Yields null when the bundle has no entry under this key.
        return bundle.getParcelable("wayoptions");
    }

    /**
     * Save WayOptions as parcelable.
     *
     * @param bundle Bundle to save to
     */
    private void saveWayOptions(final Bundle bundle) {
        bundle.putParcelable("wayoptions", wayOptions);
    }

    private void applyAndFinish() {
        updateSeekBar(wayOptions);
        // The result is built from the current options after the seek bar has been redrawn.
        DetailNavigator.returnResult(getActivity(), createResultIntent());
    }

    /**
     * @return intent containing bundle with a parcelable
     */
    private Intent createResultIntent() {
        final Intent intent = new Intent();
        final Bundle extras = new Bundle();
        // The options are nested in their own Bundle under "wayoptions". That Bundle is then put
        // under the same key, so a receiver reads the bundle extra first and then the parcelable
        // inside it.
        saveWayOptions(extras);
        intent.putExtra("wayoptions", extras);

        return intent;
    }
}
