/*
 * Launches the augmented-reality activity with the tours and POIs last passed to showTours, then
 * opens the details of whichever item that activity reports back. An ArState value carries this
 * flow across lifecycle calls: the first onResume checks permissions and starts the activity,
 * onActivityResult records the chosen item, and the next onResume opens its details and resets to
 * START_AR. When camera or location permission is missing, a message layout with a retry button is
 * shown instead. The other TourListView callbacks do nothing.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.application.PermissionRequester;
import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.objects.TreeType;
import de.mirorix.ui.TabbedActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArLaunchFragment extends BaseFragment implements TourListView {
    /**
     * Filled only by showTours. Its contents are copied into the intent when the AR activity
     * starts, so the items must arrive before that.
     */
    private List<TourOrPoi> tourOrPois;
    /**
     * Set from the AR result and cleared once its details have been opened.
     */
    private TourOrPoi selectedPoi;
    private LinearLayout permissionLayout;
    private ArState state;

    private enum ArState {
        START_AR, // state at start
        WAITING_FOR_RESULT, // ar activity is running
        HAS_RESULT, // some data has come, fragment wil call parent activity to
                    // select the poi
        NO_PERMISSION // there is no permission to start ar, wait for onResume
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        tourOrPois = new ArrayList<>();
        state = ArState.START_AR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ContentView v = ContentView.inflate(R.layout.missing_permission_layout, inflater, container);
        permissionLayout = (LinearLayout) v.findView(R.id.permission_layout);
        // Kept hidden until a permission check fails, so nothing shows while the first check runs.
        permissionLayout.setVisibility(View.INVISIBLE);
        TextView permissionText = (TextView) v.findView(R.id.permission_text);
        permissionText.setText(R.string.Zugriff_auf_Standort_oder_Kamera_nicht_moeglich_);

        Button startButton = (Button) v.findView(R.id.permission_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user retry the permission check and the launch after the message has
                // appeared.
                startAr();
            }
        });

        return v.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (state == ArState.NO_PERMISSION) {
            // still no permission to go, show layout
            permissionLayout.setVisibility(View.VISIBLE);
        } else if (state == ArState.START_AR) {
            // start activity the first time
            state = ArState.NO_PERMISSION;
            // The state is set to NO_PERMISSION before the check, so a failed check makes the
            // message reappear on later resumes. A successful check replaces it with
            // WAITING_FOR_RESULT, and in that state onResume does nothing.
            startAr();
        } else if (state == ArState.HAS_RESULT) {
            // when we got some result, fragment can not handle them so ask
            // parent class to fix the tab selection
            ((TabbedActivity) getActivity()).restoreHistorySelection();
            // Resetting to START_AR means the next resume launches the AR activity again.
            state = ArState.START_AR;
            if (selectedPoi != null) {
                DetailsTabActivity.open(getActivity(), selectedPoi);
                selectedPoi = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug(getClass(), "onActivity result " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 165 is the request code passed to startActivityForResult in startAr. Any result code for
        // it, including a cancel, moves the state to HAS_RESULT.
        if (requestCode == 165) {
            // some kind of result has come, now set the state so that it can be
            // handled on the next onResume
            state = ArState.HAS_RESULT;
            if (resultCode == Activity.RESULT_OK) {

                String id = data.getStringExtra("objectId");
                // The returned id is matched against the stored list. If nothing matches,
                // selectedPoi stays null and no details open.
                for (TourOrPoi t : tourOrPois) {
                    if (t.getId().equals(id)) {
                        selectedPoi = t;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void showCategories(List<Category> category, TreeType type) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void showTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> updatedItems) {
        // Replaces the list rather than merging into it; updatedItems is not used.
        tourOrPois.clear();
        tourOrPois.addAll(tours);
    }

    @Override
    public void updateTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> markers) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setTours(Collection<TourOrPoi> items) {
    }

    @Override
    public void selectTour(Collection<TourOrPoi> tours, TourOrPoi tour) {
    }

    private void startAr() {

        // Without an attached activity nothing happens and the state stays unchanged.
        if (hasActivity()) {
            // start activity after request permission
            getBaseActivity().checkPermissions(PermissionRequester.PermissionGroup.AUGMENTED_REALITY,
                    new PermissionRequester.OnChecksReady() {
                @Override
                public void onChecksReady(PermissionRequester.PermissionChecks checks) {
                    // AR needs camera and location; otherwise the permission layout stays visible
                    // and the state is unchanged.
                    if (checks.hasCameraPermission() && checks.hasLocationPermission()) {
                        Intent intent = new Intent(getActivity(), AugmentedReality.class);
                        intent.putExtra("armode", AugmentedReality.ArMode.TOURORPOIS.name());
                        ArrayList<TourOrPoiParcelable> tourOrPoiParcel = new ArrayList<>();
                        for (TourOrPoi t : tourOrPois) {
                            tourOrPoiParcel.add(new TourOrPoiParcelable(t));
                        }
                        // Each item is wrapped in TourOrPoiParcelable so that the list can travel
                        // in the intent.
                        intent.putParcelableArrayListExtra("ar_tourorpois", tourOrPoiParcel);

                        startActivityForResult(intent, 165);
                        // Hides any earlier permission message and marks the fragment as waiting,
                        // so the next onResume neither relaunches nor shows the message.
                        permissionLayout.setVisibility(View.INVISIBLE);
                        state = ArState.WAITING_FOR_RESULT;
                    } else {
                        // Not allowed to go, show the permission message
                        permissionLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

}
