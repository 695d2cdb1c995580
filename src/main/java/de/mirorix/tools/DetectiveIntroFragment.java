/*
 * Builds the intro screen of the shortcomings detective flow: an optional title from the
 * "headerText" argument, a header image looked up among the assets, and a next button that hands
 * control back to the hosting activity.
 */
package de.mirorix.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.actions.AssetReader;
import de.mirorix.alpregio.AmmergauerAlpen.R;

public class DetectiveIntroFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shortcomings_detective_first, container, false);

		TextView titleView = (TextView) view.findViewById(R.id.shortcomings_detective_first_title);
		// Without arguments the title keeps whatever text the layout defines.
		if (getArguments() != null) {
			titleView.setText(getArguments().getString("headerText"));
		}

		Button nextButton = (Button) view.findViewById(R.id.shortcomings_detective_next_button);
		// The host activity must implement ShortcomingsDetectiveListener, or the cast inside the
		// click handler throws ClassCastException when the button is pressed.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ShortcomingsDetectiveListener) getActivity()).onNext();
			}
		});

		ImageView headerImageView = (ImageView) view.findViewById(R.id.shortcomings_detective_first_image);
		String headerImagePath = AssetReader.findAssetPath(getActivity(), "SignErrorReportIntroHeader.png");
			// When no asset path is found, the image view is left as the layout sets it.
			if (headerImagePath != null) {
				headerImageView.setImageDrawable(AssetReader.loadDrawable(getActivity(), headerImagePath));
			}
		return view;
	}
}
