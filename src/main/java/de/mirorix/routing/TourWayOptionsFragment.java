/*
 * Builds the way-options form. It has a speed seek bar set up by the base class, a speed label, a
 * round-trip toggle, and four buttons grouped so only one is selected, each tagged with its
 * WayPreference. User input flows to setFlagOption and setOptionType in the base class, and
 * updateSeekBar pushes a WayOptions back into every control.
 */
package de.mirorix.routing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.outdooractive.framework.views.ListButton;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.WayOptions;

public class TourWayOptionsFragment extends AbstractWayOptionsFragment {

	private TextView speedText;
	private ListButton.Group wayButtonGroup;
	private ListButton roundTripCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_tourplanning_wayoptions, container, false);
		
		initSeekBar(v, R.id.tourplanning_options_seekbar);
		
		speedText = (TextView) v.findViewById(R.id.tourplanning_options_speed_text);
		
		roundTripCheckBox = (ListButton) v.findViewById(R.id.tourplanning_options_roundtour_checkBox);
		
		roundTripCheckBox.setSelectionMode(ListButton.SelectionMode.Multiple);
		
		roundTripCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setFlagOption(isChecked);
			}
		});
		
		ListButton networkButton = (ListButton) v.findViewById(R.id.tourplanning_options_network_button);
		// The tag holds the enum constant, so the selection listener can cast it straight back.
		networkButton.setTag(WayPreference.WayNetwork);
		
		ListButton shortWayButton = (ListButton) v.findViewById(R.id.tourplanning_options_shortway_button);
		shortWayButton.setTag(WayPreference.ShortWay);

		ListButton fastWayButton = (ListButton) v.findViewById(R.id.tourplanning_options_fastway_button);
		fastWayButton.setTag(WayPreference.FastWay);

		ListButton flatWayButton = (ListButton) v.findViewById(R.id.tourplanning_options_flatway_button);
		flatWayButton.setTag(WayPreference.FlatWay);
				
		wayButtonGroup = new ListButton.Group(networkButton, shortWayButton, fastWayButton, flatWayButton);
		
		wayButtonGroup.setOnSelectionChangedListener(new ListButton.Group.OnSelectionChangedListener() {
			
			@Override
			public void onSelectionChanged(ListButton button) {
				WayPreference selectedPref = (WayPreference) button.getTag();
				
				setOptionType(selectedPref);
			}
		});
		
		return v;
	}
	
	/**
	 * Mirrors a WayOptions into the speed text, the way buttons and the round-trip toggle after
	 * the base class updates the seek bar.
	 */
	@Override
	protected void updateSeekBar(WayOptions pref) {
		super.updateSeekBar(pref);
		
		speedText.setText(getFormatter().getSpeedFormatter().format(pref.getSpeed()));
		
		WayPreference currentPref = pref.getWayPreference();
		
		if (currentPref != null) {
			// The group is searched by the preference's numeric value. If no button matches, the
			// current selection is left unchanged.
			ListButton button = wayButtonGroup.findButton(currentPref.getValue());
			
			if (button != null) {
				button.setChecked(true);
			}
		}
		
		roundTripCheckBox.setChecked(pref.isRoundTour());
	}
}
