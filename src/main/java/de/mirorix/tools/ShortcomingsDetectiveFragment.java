/*
 * Collects a shortcoming report. It shows the related object's title, a free-text description and
 * an embedded PhotoSelectionFragment, and hands all three to the host activity when the send menu
 * item is chosen. The host must implement ShortcomingsDetectiveListener, which onAttach enforces.
 * Selected images survive recreation because they are saved under "images" and passed into the new
 * photo fragment's arguments.
 */
package de.mirorix.tools;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.PhotoSelectionFragment;
import de.mirorix.images.ShortcomingsImages;

public class ShortcomingsDetectiveFragment extends Fragment {

	private ShortcomingsDetectiveListener listener;
	private EditText descriptionField;
	private String relatedTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the send menu is inflated and its item selections reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shortcomings_detective_main, container, false);

		// Arguments must be present. A missing or empty title hides the title view, and the empty
		// string is what gets sent.
		relatedTitle = getArguments().getString("relatedObjectTitle", "");
		TextView titleView = (TextView) view.findViewById(R.id.shortcomings_detective_title);
		if (relatedTitle != null && relatedTitle.length() > 0) {
			titleView.setText(relatedTitle);
		} else {
			titleView.setVisibility(View.GONE);
		}

		descriptionField = (EditText) view.findViewById(R.id.shortcomings_detective_description);

		final Bundle photoSelectionArguments = new Bundle();
		photoSelectionArguments.putBoolean("showSourceInfo", false);

		// Because the replace below installs a fresh photo fragment each time the view is built,
		// the saved images are handed to that new instance.
		if (savedInstanceState != null) {
			photoSelectionArguments.putParcelable("images", savedInstanceState.getParcelable("images"));
		}

		PhotoSelectionFragment photoSelectionFragment = new PhotoSelectionFragment();
		photoSelectionFragment.setArguments(photoSelectionArguments);

		// getImages finds the child by this tag, so the tag and the lookup must stay the same.
		getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.photo_fragment_container, photoSelectionFragment, PhotoSelectionFragment.class.getName())
			.commit();

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("images", getImages());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.send_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.send_menu_item:
				// Sends the shown title, the current description text and the selected images to
				// the host.
				listener.onSend(relatedTitle, descriptionField.getText().toString(), getImages());
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try {
			listener = (ShortcomingsDetectiveListener) context;
		} catch (final ClassCastException ex) {
			throw new ClassCastException(context.toString() + " must implement IShortcomingsDetectiveActionListener");
		}
	}

	/**
	 * Precondition: the child added in onCreateView must already be registered under its
	 * class-name tag.
	 */
	private ShortcomingsImages getImages() {
		PhotoSelectionFragment photoSelectionFragment =
			(PhotoSelectionFragment) getChildFragmentManager().findFragmentByTag(PhotoSelectionFragment.class.getName());
		return photoSelectionFragment.getImages();
	}
}
