/*
 * Presents way options as two ADAC selection views. One picks a WayPreference and the other picks
 * a point-to-point or round tour, with a speed seek bar from the base class. Selections go to
 * setOptionType and setFlagOption, and updateSeekBar pushes a WayOptions back into both views.
 * Menu positions therefore have to match the values the model uses.
 */
package de.mirorix.routing;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.grid.ScreenUtils;
import de.mirorix.images.WayOptions;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ADACTextButton;
import de.mirorix.views.CyclingIconButton.OnItemSelectedListener;

import java.util.Locale;

public class WayOptionsFragment extends AbstractWayOptionsFragment {
	
	private LinearLayout speedContainer;
	private TextView speedText;
	private ADACSelectionView waySelection;
	private ADACSelectionView typeSelection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_adac_way_options, container, false);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			v.setBackgroundResource((R.color.landscape_background_color));
		}
		
		speedContainer = (LinearLayout) v.findViewById(R.id.fragment_adac_way_options_speed);
		initSeekBar(v, R.id.fragment_adac_way_options_speed_seekbar);
		
		speedText = (TextView) v.findViewById(R.id.fragment_adac_way_options_speed_text);
		
		waySelection = (ADACSelectionView) v.findViewById(R.id.fragment_adac_way_options_way);
		
		waySelection.setNavigationMenu(buildWayMenu());
		
		waySelection.setSelectionListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position, MenuItem2 item) {
				// Each item's url is its enum name, as set in buildWayMenu, so valueOf restores
				// the constant.
				WayPreference way = WayPreference.valueOf(item.getUrl());
				setOptionType(way);
			}
		});
		
		typeSelection = (ADACSelectionView) v.findViewById(R.id.fragment_adac_way_options_type);
		
		typeSelection.setNavigationMenu(buildTypeMenu());
		
		typeSelection.setSelectionListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position, MenuItem2 item) {
				// Position 0 is "Streckentour" and position 1 is "Rundtour", so only the second
				// item sets the round-tour flag.
				setFlagOption(position == 1);
			}
		});
		
		ADACTextButton ok = (ADACTextButton) v.findViewById(R.id.fragment_adac_way_options_ok);
		
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The speed container is sized to the footer height.
		speedContainer.getLayoutParams().height = ScreenUtils.getFooterHeight(MyApplication.getAppContext());
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The OK button finishes the activity, so the menu's finish item is hidden.
		MenuItem finishOption = menu.findItem(R.id.finish_menu_item);

		if (finishOption != null) {
			finishOption.setVisible(false);
		}
	}
	
	@Override
	protected void updateSeekBar(WayOptions pref) {
		super.updateSeekBar(pref);
		
		speedText.setText(String.format(Locale.getDefault(), "%s Ø: %s", getString(R.string.Geschwindigkeit), getFormatter().getSpeedFormatter().format(pref.getSpeed())));
		
		// The numeric value is used directly as the menu index, which works because values 0 to 3
		// follow WayPreference declaration order. For example, FastWay has value 2 and is the
		// third menu item.
		int way = pref.getWayPreference().getValue();
		
		// The index is set only when it differs, so an unchanged selection is not applied again.
		if (way != waySelection.getSelectedItemIndex()) {
			waySelection.setSelectedItemIndex(way);
		}
		
		// This is the inverse of the type listener: a round tour maps to index 1 and otherwise
		// index 0.
		int type = pref.isRoundTour() ? 1 : 0;
		
		if (type != typeSelection.getSelectedItemIndex()) {
			typeSelection.setSelectedItemIndex(type);
		}
	}
	
	private MenuItem2 buildWayMenu() {
		
		MenuItem2 rootMenu = new MenuItem2("way_options", "submenu://4");
		
		// Items are added in declaration order, which the index mapping in updateSeekBar depends
		// on.
		for (WayPreference type : WayPreference.values()) {
			MenuItem2 menu = new MenuItem2(getString(type.getLabelRes()), type.name(), type.getIconRes());
			
			rootMenu.addItem(menu);
		}
		
		return rootMenu;
	}

	private MenuItem2 buildTypeMenu() {
		
		MenuItem2 rootMenu = new MenuItem2("way_type", "submenu://2");
		
		MenuItem2 planningTour = new MenuItem2(getString(R.string.Streckentour), "", R.drawable.iconnav_btn_normale_tour);
		
		rootMenu.addItem(planningTour);
		
		MenuItem2 roundTour = new MenuItem2(getString(R.string.Rundtour), "", R.drawable.iconnav_btn_rundtour);
		
		rootMenu.addItem(roundTour);
		
		return rootMenu;
	}
}
