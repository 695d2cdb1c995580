/*
 * Shows one tab of a detail screen for a tour, point of interest or track, choosing a presenter
 * template from the tab kind in its arguments and, on the details tab, from the object's own type.
 * onCreate reads the tab kind, and onCreateView adds a bottom save-offline button only on the
 * offline tab. onResume takes the current object from the hosting DetailsTabActivity and attaches
 * a presenter if none exists yet. createPresenter delegates to createPresenterForPoi, which builds
 * the template.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXTrack;
import de.mirorix.saveoffline.SaveOfflineLauncher;
import de.mirorix.template.ConditionPageBuilder;
import de.mirorix.template.DetailPresenter;
import de.mirorix.template.ElevationProfileTemplate;
import de.mirorix.template.EventTemplate;
import de.mirorix.template.GpxTrackStatisticTemplate;
import de.mirorix.template.LiftsTemplate;
import de.mirorix.template.OfferTemplate;
import de.mirorix.template.OfflineTabTemplate;
import de.mirorix.template.PoiTemplate;
import de.mirorix.template.SkiresortTemplate;
import de.mirorix.template.TourTemplate;
import de.mirorix.tracking.TrackingTabActivity;

public class DetailsFragment extends BaseDetailFragment implements IDetailsFragment, PoiSelectionListener {

    /**
     * Set once in onCreate from the "IDetailsFragment-tabtype" argument, matched by enum constant
     * name. It decides both whether the save-offline button is added and which template
     * createPresenterForPoi builds.
     */
    private TabKind tabType;

    @Override
    protected DetailPresenter createPresenter(Object argument) {
        // The cast is unconditional, so an argument that is not a DetailedTourOrPoi fails with
        // ClassCastException. A null argument passes the cast and yields a null presenter.
        return createPresenterForPoi((DetailedTourOrPoi) argument);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tabType = TabKind.valueOf(getArguments() != null ? getArguments().getString("IDetailsFragment-tabtype") : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On the offline tab this root is cast to FrameLayout below, so the base layout must be a
        // FrameLayout there.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (this.tabType == TabKind.OFFLINE) {
            // Button under content view:
            FrameLayout frameLayout = (FrameLayout) rootView;
            final Button onlineButton = new Button(getActivity());
            // Full width and content height, pinned to the bottom edge so the button overlays the
            // lower part of the content, with 15 px margins on the left, right and bottom.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            fl.setMargins(15, 0, 15, 15);
            onlineButton.setText(R.string.Offline_speichern);
            onlineButton.setLayoutParams(fl);
            onlineButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SaveOfflineLauncher.saveOffline(getBaseActivity(), true);
                }
            });
            frameLayout.addView(onlineButton);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity instanceof DetailsTabActivity) {
            DetailedTourOrPoi poi = ((DetailsTabActivity) activity).getDetailedData();
            // Attaches only once. An existing presenter is kept, and nothing happens while the
            // activity has no data yet.
            if (!hasPresenter() && poi != null) {
                attachPresenter(poi);
            }
        } else if (activity instanceof TrackingTabActivity) {
            GPXTrack track = ((TrackingTabActivity) activity).getCurrentTrack();
            if (track != null) {
                createPresenterForPoi(track);
            }
        }
        super.onResume();
    }

    @Override
    public void showPoi(DetailedTourOrPoi data) {
        // Goes through the base class's loadPoi, not the override below.
        super.loadPoi(data);
    }

    @Override
    public void loadPoi(DetailedTourOrPoi data) {
        // Replaces the base loading path by attaching a presenter for the data directly.
        super.attachPresenter(data);
    }

    @Override
    public void onTrackSelected(GPXTrack track) {
    }

    @SuppressWarnings("incomplete-switch")
    protected DetailPresenter<DetailedTourOrPoi> createPresenterForPoi(DetailedTourOrPoi poi) {

        // Stays null when poi is null or when tabType matches none of the cases below, so callers
        // must handle a null presenter.
        DetailPresenter<DetailedTourOrPoi> presenter = null;

        if (poi != null) {
            switch (this.tabType) {

                case DETAILS:
                    // On the details tab the object's type picks the template. For example, a
                    // PLANNED object gets TourTemplate, and any type not listed falls into default
                    // together with POI and gets PoiTemplate.
                    switch (poi.getType()) {
                        case TOUR:
                        case PLANNED:
                        case TRACK:
                            presenter = new TourTemplate(getContext());
                            break;
                        case POI:
                        default:
                            presenter = new PoiTemplate(getContext());
                            break;
                        case SKIRESORT:
                            presenter = new SkiresortTemplate(getContext());
                            break;
                        case CONDITION:
                            presenter = new ConditionPageBuilder(getContext());
                            break;
                        case OFFER:
                            presenter = new OfferTemplate(getContext());
                            break;
                        case EVENT:
                            presenter = new EventTemplate(getContext());
                            break;
                    }
                    break;

                // Each remaining tab uses one fixed template, whatever the object's type.
                case ELEVATIONPROFILE:
                    presenter = new ElevationProfileTemplate(getContext());
                    break;

                case LIFTS:
                    presenter = new LiftsTemplate(getContext());
                    break;

                case OFFLINE:
                    presenter = new OfflineTabTemplate(getContext());
                    break;

                case TRACK_STATISTIC:
                    presenter = new GpxTrackStatisticTemplate(getContext());
                    break;
            }
        }

        return presenter;
    }

}
