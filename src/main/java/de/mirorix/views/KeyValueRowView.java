/*
 * Builds a row showing a key label, a value text, and an optional image and extra-info text. The
 * constructor inflates the row layout into this view and keeps references to its four child views,
 * which the setters then fill. The image and info views are only ever switched to visible here,
 * never hidden again.
 */
package de.mirorix.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.framework.util.ViewUtils;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class KeyValueRowView extends LinearLayout {

	private TextView keyView;

	private TextView valueView;

	private ImageView imageView;

	private TextView moreInfoView;

	public KeyValueRowView(Context context) {

		super(context);

		this.inflateLayout(context);
	}

	public void setKeyText(int keyTextRes) {

		this.keyView.setText(keyTextRes);
	}

	public void setValueText(String valueText) {

		this.valueView.setText(valueText);
	}

	public void setImage(int imageRes) {

		// A resource id of 0 is skipped, so the image keeps its previous content and visibility.
		if (imageRes != 0) {
			this.imageView.setVisibility(View.VISIBLE);
			ViewUtils.setImageResource(getContext(), this.imageView, imageRes);
		}
	}

	public void setMoreInfoText(String moreInfoText) {

		this.moreInfoView.setVisibility(View.VISIBLE);
		this.moreInfoView.setText(moreInfoText);
	}

	private void inflateLayout(Context context) {

		ContentView rootView = ContentView.inflate(R.layout.key_value_row_view, context, this);

		this.keyView = (TextView) rootView.findView(R.id.key_value_row_key);
		this.valueView = (TextView) rootView.findView(R.id.key_value_row_value);
		this.imageView = (ImageView) rootView.findView(R.id.key_value_row_image);
		this.moreInfoView = (TextView) rootView.findView(R.id.key_value_row_info);
	}
}
