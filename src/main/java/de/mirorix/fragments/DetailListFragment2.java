/*
 * A list screen for either the waypoints or the images of the host TrackingActivity's active
 * track, chosen by the tab kind in the fragment arguments. The host is captured in onAttach and
 * released in onDetach. Each onResume pulls its active track through onTrackLoaded, the same entry
 * used when a track is pushed to this PoiSelectionListener. The Edit menu item starts an action
 * mode that turns on multi-selection and offers Delete, which hands the selected items to the
 * host. Ending the mode turns multi-selection off again.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.GpxWaypointAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.GalleryIntents;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.TrackingActivity;

import java.util.List;
import java.util.Set;

public class DetailListFragment2 extends RecyclerFragment<GPXWaypoint> implements ActionMode.Callback, PoiSelectionListener {

	/**
	 * Fixed in onCreate; it decides both the list source in onTrackLoaded and which host delete
	 * method runs.
	 */
	private IDetailsFragment.TabKind tabType;

	private TrackingActivity trackingActivity;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The arguments must hold a TabKind constant name under this key; Enum.valueOf throws for
		// a missing or unknown name.
		tabType = IDetailsFragment.TabKind.valueOf(getArguments().getString("IDetailsFragment-tabtype"));

		setHasOptionsMenu(true);

	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Tab kinds other than these two keep the default empty text.
		switch (tabType) {

			case WAYPOINTS:
				setEmptyText(R.string.Noch_keine_Wegpunkte_vorhanden);
				break;

			case IMAGES:
				setEmptyText(R.string.Noch_keine_Bilder_vorhanden);
				break;

			default:
				break;
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// The host is null outside onAttach..onDetach, so the refresh is skipped then.
		if (trackingActivity != null) {

			onTrackLoaded(trackingActivity.getActiveTrack());
		}
	}

	@Override
	public void onAttach(final Context context) {

		super.onAttach(context);

		// Any host that is not a TrackingActivity makes attachment fail at once with a descriptive
		// exception.
		try {

			trackingActivity = (TrackingActivity) context;

		} catch (final ClassCastException e) {

			throw new ClassCastException(context.toString() + " must implement ITrackingActivity");

		}

	}

	@Override
	public void onDetach() {

		// Cleared so onResume and the delete action skip the host once detached.
		trackingActivity = null;

		super.onDetach();

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		inflater.inflate(R.menu.detaillistfragment_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {

		final MenuItem itemEdit = menu.findItem(R.id.detaillistfragment_menu_edit);

		if (itemEdit != null) {

			// Edit is offered only when the list has items, and the country item is always hidden
			// in this fragment.
			itemEdit.setVisible(hasItems());

		}

		final MenuItem itemSelectCountry = menu.findItem(R.id.detaillistfragment_menu_country);

		if (itemSelectCountry != null) {

			itemSelectCountry.setVisible(false);

		}

		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = false;

		if (item.getItemId() == R.id.detaillistfragment_menu_edit) {

			startActionMode(this, 0);
			result = true;

		} else {

			result = super.onOptionsItemSelected(item);

		}

		return result;

	}

	@Override
	public void onItemSelected(final GPXWaypoint item) {

		super.onItemSelected(item);

		// Only image items open the gallery; ids and names are filled in list order, so the start
		// index from indexOf matches them (tapping the second of three items starts at 1).
		if (item instanceof GPXImage) {

			final List<GPXWaypoint> imageList = getItems();

			final String[] ids = new String[imageList.size()];
			final String[] names = new String[imageList.size()];

			for (int i = 0; i < imageList.size(); i++) {

				ids[i] = imageList.get(i).getId();
				names[i] = imageList.get(i).getTitle();

			}

			startActivity(GalleryIntents.createGalleryIntent(getActivity(), R.string.Galerie, item.getTitle(), ids, names, imageList.indexOf(item), false));

		}

	}

	@Override
	public void onTrackLoaded(final GPXTrack activeTrack) {

		if (activeTrack == null) {

			return;
		}

		switch (tabType) {

			case WAYPOINTS:
				// The list is replaced only when the item count differs (3 shown, track has 4 →
				// setItems; 4 and 4 → only the empty state is refreshed), and a null list also
				// just refreshes the empty state.
				if (activeTrack.getGpxWaypoints() != null && activeTrack.getGpxWaypoints().size() != getItemCount2()) {
					setItems(activeTrack.getGpxWaypoints());
				} else {
					updateEmptyState();
				}
				break;

			case IMAGES:
				if (activeTrack.getGpxImages() != null && activeTrack.getGpxImages().size() != getItemCount2()) {
					setItems(activeTrack.getGpxImages());
				} else {
					updateEmptyState();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {

		setMultiSelectable(true);

		final MenuInflater menuInflater = mode.getMenuInflater();
		menuInflater.inflate(R.menu.delete_menu, menu);

		return true;

	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {

		// False tells the framework the action menu was left unchanged.
		return false;

	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

		boolean result = false;

		if (item.getItemId() == R.id.item_delete) {

			if (hasSelection()) {

				final Set<GPXWaypoint> deleteWaypoints = takeSelectedItems();
				// Without a host the selected items are still taken, but nothing is deleted.
				if (trackingActivity != null) {

					switch (tabType) {

						case WAYPOINTS:
							trackingActivity.deleteWaypoints(deleteWaypoints);
							break;

						case IMAGES:
							trackingActivity.deleteImages(deleteWaypoints);
							break;

						default:
							break;
					}
				}

				// Finishing the mode calls onDestroyActionMode, which turns multi-selection back
				// off.
				mode.finish();

			} else {

				// With nothing selected the mode stays open so the user can still choose items.
				Toast.makeText(getActivity(), R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
			}

			// A Delete click is consumed whether or not anything was deleted; other items report
			// false.
			result = true;

		}

		return result;

	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {

		setMultiSelectable(false);

	}

	@Override
	protected BaseFavoriteAdapter<GPXWaypoint> createAdapter(final Context context) {

		return new GpxWaypointAdapter(context);
	}

}
