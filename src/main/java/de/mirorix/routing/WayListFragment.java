/*
 * Uses an ADAC-styled layout for the drag-and-drop way list whose behaviour comes from
 * WayListFragment2. It supplies the list and trashcan view ids, applies a landscape background,
 * and makes the OK button finish the host activity. After the view is created, it adjusts the
 * list's bottom margin and dividers.
 */
package de.mirorix.routing;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.outdooractive.framework.util.DisplayUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.grid.ScreenUtils;
import de.mirorix.views.ADACTextButton;
import de.mirorix.views.DnDListView;

public class WayListFragment extends WayListFragment2 {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_adac_tourplanning_waylist, container, false);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			v.setBackgroundResource((R.color.landscape_background_color));
		}
		
		ADACTextButton button = (ADACTextButton) v.findViewById(R.id.fragment_adac_tourplanning_button_ok);
		
		button.setOnClickListener(new OnClickListener() {
			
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
		
		final DnDListView listView = (DnDListView) view.findViewById(getListViewId());
		
		// The work is posted to run after the current layout pass has been queued. The cast
		// requires the list's parent in this layout to be a RelativeLayout.
		listView.post(new Runnable() {
			
			@Override
			public void run() {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
				
				// The bottom margin equals the footer height so the list ends above the footer.
				lp.bottomMargin = ScreenUtils.getFooterHeight(MyApplication.getAppContext());
				
				listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
				listView.setDividerHeight(DisplayUtils.dpToPx(getContext(), 2.0F));
			}
		});
	}
	
	@Override
	public int getListViewId() {
		return R.id.fragment_adac_tourplanning_listview;
	}
	
	@Override
	public int getTrashcanId() {
		return R.id.fragment_adac_tourplanning_trashcan;
	}
}
