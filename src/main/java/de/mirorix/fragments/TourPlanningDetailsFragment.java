/*
 * Edits the descriptive details of a planned tour: three ratings, the months it suits, difficulty
 * and property choices, and several free-text fields. The TourDescription and ActivityData come
 * from saved state or arguments in onActivityCreated. showTour pushes them into the views in
 * onResume, and collectTourDescription writes the views back into the same TourDescription object
 * on pause and on state save. The twelve months are split over two rows of six tabs, kept in step
 * with an "all seasons" checkbox. Difficulty and property clicks are passed to the host, which
 * must implement TourPlanningListener.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.outdooractive.calendar.MonthNames;
import com.outdooractive.framework.dialog.DialogOptions;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.SelectionButton;

import de.mirorix.tourplanner.ActivityData;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.TourDescription;
import de.mirorix.framework.SwipeRefreshFactory;
import de.mirorix.objects.Property;
import de.mirorix.routing.TourPlanningListener;
import de.mirorix.actions.TextUtils2;
import de.mirorix.views.TabSelectionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TourPlanningDetailsFragment extends BaseFragment {


    /**
     * Set in onAttach and cleared in onDetach, so every use checks for null first.
     */
    private TourPlanningListener actionListener;
    private TourDescription tourDescription;
    private ActivityData activityData;

    private RatingBar experienceRatingBar;
    private RatingBar landscapeRatingBar;
    private RatingBar fitnessRatingBar;
    private View difficultiesDivider;
    private LinearLayout difficultiesLayout;
    private TabSelectionView seasons1Tabs;
    private TabSelectionView seasons2Tabs;
    private CheckBox allSeasonsCheckBox;
    private SelectionButton propertySelection;
    private EditText shortDescriptionEdit;
    private EditText longDescriptionEdit;
    private EditText wayDescriptionEdit;
    private EditText startingPointEdit;
    private EditText destinationEdit;
    private EditText approachEdit;
    private EditText parkingEdit;
    private EditText publicTransportEdit;
    private CheckBox publicTransportFriendlyCheckBox;
    /**
     * Kept in a field so showTour can remove it before setting text in code. It is only ever
     * attached to the short description field.
     */
    private TextWatcher descriptionWatcher;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the original arguments. Both objects are reloaded only when either
        // one is still missing, so data already handed over through showTour is not replaced.
        final Bundle params = savedInstanceState != null ? savedInstanceState : getArguments();
        if (params != null && (tourDescription == null || activityData == null)) {
            tourDescription = params.getParcelable("tour_description");
            activityData = params.getParcelable("activity_data");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final ContentView v = ContentView.inflate(R.layout.fragment_tourplanning_details, inflater, container);

        experienceRatingBar = (RatingBar) v.findView(R.id.fragment_tourplanning_details_experience_rating_bar);
        landscapeRatingBar = (RatingBar) v.findView(R.id.fragment_tourplanning_details_landscape_rating_bar);
        fitnessRatingBar = (RatingBar) v.findView(R.id.fragment_tourplanning_details_fitness_rating_bar);
        difficultiesDivider = v.findView(R.id.fragment_tourplanning_details_difficulties_divider);
        difficultiesLayout = (LinearLayout) v.findView(R.id.fragment_tourplanning_details_difficulties);

        // Shared by both month rows, so toggling any single month recomputes the "all seasons"
        // checkbox.
        final TabSelectionView.OnSelectionChangedListener selectionChangedListener = new TabSelectionView
                .OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged() {
                updateAllSeasonsCheckBox();
            }
        };

        seasons1Tabs = (TabSelectionView) v.findView(R.id.fragment_tourplanning_details_seasons1);
        // Tab index equals month index here, tabs 0 to 5 for months 0 to 5.
        final Vector<String> months1Labels = new Vector<String>();
        months1Labels.add(MonthNames.getName(0));
        months1Labels.add(MonthNames.getName(1));
        months1Labels.add(MonthNames.getName(2));
        months1Labels.add(MonthNames.getName(3));
        months1Labels.add(MonthNames.getName(4));
        months1Labels.add(MonthNames.getName(5));
        seasons1Tabs.setMultiSelect(true);
        seasons1Tabs.setElements(months1Labels);
        seasons1Tabs.setSelectionChangedListener(selectionChangedListener);

        // In this row tab index i stands for month i + 6, an offset that collectTourDescription
        // and showTour both apply.
        seasons2Tabs = (TabSelectionView) v.findView(R.id.fragment_tourplanning_details_seasons2);
        final Vector<String> months2Labels = new Vector<String>();
        months2Labels.add(MonthNames.getName(6));
        months2Labels.add(MonthNames.getName(7));
        months2Labels.add(MonthNames.getName(8));
        months2Labels.add(MonthNames.getName(9));
        months2Labels.add(MonthNames.getName(10));
        months2Labels.add(MonthNames.getName(11));
        seasons2Tabs.setMultiSelect(true);
        seasons2Tabs.setElements(months2Labels);
        seasons2Tabs.setSelectionChangedListener(selectionChangedListener);

        allSeasonsCheckBox = (CheckBox) v.findView(R.id.fragment_tourplanning_details_all_seasons);
        // Attached only after both rows exist, because its handler changes both of them.
        attachAllSeasonsListener();

        propertySelection = (SelectionButton) v.findView(R.id.fragment_tourplanning_details_property_selection);

        shortDescriptionEdit = v.findEditText(R.id.fragment_tourplanning_details_short_description_edit);
        longDescriptionEdit = v.findEditText(R.id.fragment_tourplanning_details_long_description_edit);
        wayDescriptionEdit = v.findEditText(R.id.fragment_tourplanning_details_way_description_edit);
        startingPointEdit = v.findEditText(R.id.fragment_tourplanning_details_starting_point_edit);
        destinationEdit = v.findEditText(R.id.fragment_tourplanning_details_destination_edit);
        approachEdit = v.findEditText(R.id.fragment_tourplanning_details_approach_edit);
        parkingEdit = v.findEditText(R.id.fragment_tourplanning_details_parking_edit);
        publicTransportEdit = v.findEditText(R.id.fragment_tourplanning_details_public_transport_edit);
        publicTransportFriendlyCheckBox = (CheckBox) v.findView(R.id.fragment_tourplanning_details_public_transport_friendly);

        final SelectionButton publicTransitButton = (SelectionButton) v.findView(R.id
                .fragment_tourplanning_details_public_transit_description);
        final List<String> publicTransitText = new ArrayList<String>();
        publicTransitText.add(getString(R.string.OEPNV_freundlich_Kriterium_1));
        publicTransitText.add(getString(R.string.OEPNV_freundlich_Kriterium_2));
        publicTransitText.add(getString(R.string.OEPNV_freundlich_Kriterium_3));
        publicTransitButton.setSubText(TextUtils2.join(publicTransitText, "\n", "- "));

        final TextView publicTransitDetailsButton = (TextView) v.findView(R.id
                .fragment_tourplanning_details_public_transit_more_description);
        publicTransitDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDialog(DialogOptions.builder().message(getString(R.string.OEPNV_freundlich_Infos_detailliert))
                        .positiveButton(R.string.ok).cancelable(true).canceledOnTouchOutside(true).scrollable(true), null);
            }
        });

        return v.getRoot();
    }

    @Override
    public void onPause() {
        // Writes the user's edits into tourDescription before leaving, so the showTour call in
        // onResume redraws the edited values rather than stale ones.
        collectTourDescription();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the fragment's own fields; by now onCreateView has run, so the views exist.
        showTour(activityData, tourDescription);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Both objects are saved only when a description exists, keeping them paired for the
        // restore in onActivityCreated.
        final TourDescription description = collectTourDescription();
        if (description != null) {
            outState.putParcelable("tour_description", description);
            outState.putParcelable("activity_data", activityData);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            actionListener = (TourPlanningListener) context;
        } catch (ClassCastException e) {
            // A host that does not implement the listener fails at attach time with a readable
            // message.
            throw new ClassCastException(context.toString() + " must implement ITourPlanningActionListener");
        }
    }

    @Override
    public void onDetach() {
        actionListener = null;
        super.onDetach();
    }

    /**
     * Collect description info.
     *
     * @return collected tourdetails
     */
    public TourDescription collectTourDescription() {
        // Nothing is copied before onCreateView has created the rating bars, or when no
        // description is loaded. In either case the current field, possibly null, is returned
        // unchanged. Ratings are cut to whole numbers, so 3.5 stars is stored as 3.
        if (tourDescription != null && experienceRatingBar != null) {
            tourDescription.setExperienceRating((int) experienceRatingBar.getRating());
            tourDescription.setLandscapeRating((int) landscapeRatingBar.getRating());
            tourDescription.setFitnessRating((int) fitnessRatingBar.getRating());
            final ArrayList<Integer> selectedIndices = seasons1Tabs.getSelectedTabIndices();
            final ArrayList<Integer> selectedIndices2 = seasons2Tabs.getSelectedTabIndices();
            // the second row holds the months 6 to 11
            for (final Integer i : selectedIndices2) {
                // Example: the third tab of the second row (index 2) becomes month 8 in the
                // combined list.
                selectedIndices.add(i + 6);
            }
            tourDescription.setMonths(selectedIndices);
            tourDescription.setShortDescription(SwipeRefreshFactory.getText(shortDescriptionEdit));
            tourDescription.setLongDescription(SwipeRefreshFactory.getText(longDescriptionEdit));
            tourDescription.setWayDescription(SwipeRefreshFactory.getText(wayDescriptionEdit));
            tourDescription.setStartingPoint(SwipeRefreshFactory.getText(startingPointEdit));
            tourDescription.setDestination(SwipeRefreshFactory.getText(destinationEdit));
            tourDescription.setApproach(SwipeRefreshFactory.getText(approachEdit));
            tourDescription.setParking(SwipeRefreshFactory.getText(parkingEdit));
            tourDescription.setPublicTransport(SwipeRefreshFactory.getText(publicTransportEdit));
            tourDescription.setPublicTransportFriendly(publicTransportFriendlyCheckBox.isChecked());
        }
        return tourDescription;
    }

    /**
     * Show tour in ui.
     *
     * @param data        activity data of the tour
     * @param description description of the tour
     */
    public void showTour(final ActivityData data, final TourDescription description) {
        // The fields are stored even when the views do not exist yet, so onResume can show them
        // later.
        activityData = data;
        tourDescription = description;
        // A non-null shortDescriptionEdit shows that onCreateView has run. Without data or a
        // description, the views are left as they are.
        if (shortDescriptionEdit != null && data != null && description != null) {
            experienceRatingBar.setRating(description.getExperienceRating());
            landscapeRatingBar.setRating(description.getLandscapeRating());
            fitnessRatingBar.setRating(description.getFitnessRating());

            // The difficulty rows are rebuilt from scratch on every call, and the divider is
            // hidden when there are no entries.
            final MenuTreeNode difficultyNode = description.getDifficulties(getContext(), data);
            difficultiesDivider.setVisibility(difficultyNode.hasChildren() ? View.VISIBLE : View.GONE);
            difficultiesLayout.removeAllViews();
            for (int i = 0; i < difficultyNode.getChildCount(); i++) {
                final MenuTreeNode entryNode = difficultyNode.getChild(i);
                difficultiesLayout.addView(createDifficultyButton(entryNode));

            }

            // Expects at least twelve entries, one per month. Example: month 7 being set selects
            // tab 1 of the second row.
            final boolean[] selectedMonths = description.getMonths();
            // Each row is cleared first, so months no longer in the description do not stay
            // selected from an earlier call.
            seasons1Tabs.setAllSelected(false);
            for (int i = 0; i < 6; i++) {
                if (selectedMonths[i]) {
                    seasons1Tabs.selectTab(i);
                }
            }
            seasons2Tabs.setAllSelected(false);
            for (int i = 6; i < 12; i++) {
                if (selectedMonths[i]) {
                    seasons2Tabs.selectTab(i - 6);
                }
            }
            // Recomputed once both rows are fully set from the description.
            updateAllSeasonsCheckBox();

            final List<Property> properties = description.getProperties(data);

            final ArrayList<String> propertyText = new ArrayList<String>();
            for (final Property property : properties) {
                propertyText.add(property.getText());
            }

            // Visibility follows hasProperties, while the sub text lists the texts of
            // getProperties joined by " - ".
            propertySelection.setVisibility(description.hasProperties(getContext(), data) ? View.VISIBLE : View.GONE);
            propertySelection.setSubText(TextUtils2.join(propertyText, " - ", ""));
            propertySelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (actionListener != null) {
                        // The click uses the description and data passed to this showTour call,
                        // not whatever the fields hold at click time.
                        actionListener.onActivitySelected(description.getPropertyTree(getContext(), data));
                    }
                }
            });

            // The watcher is off while the short description is set in code, so loading text does
            // not report onLoadingFinished. Reattaching makes a new watcher after removing the old
            // one, so there is never more than one.
            detachDescriptionWatcher();
            SwipeRefreshFactory.setText(shortDescriptionEdit, description.getShortDescription());
            attachDescriptionWatcher();
            SwipeRefreshFactory.setText(longDescriptionEdit, description.getLongDescription());
            SwipeRefreshFactory.setText(wayDescriptionEdit, description.getWayDescription());
            SwipeRefreshFactory.setText(startingPointEdit, description.getStartingPoint());
            SwipeRefreshFactory.setText(destinationEdit, description.getDestination());
            SwipeRefreshFactory.setText(approachEdit, description.getApproach());
            SwipeRefreshFactory.setText(parkingEdit, description.getParking());
            SwipeRefreshFactory.setText(publicTransportEdit, description.getPublicTransport());
            publicTransportFriendlyCheckBox.setChecked(description.isPublicTransportFriendly());
        }
    }

    /**
     * Builds one button per difficulty category. Its sub text shows the selected child's title;
     * with no selection the button keeps the "no details" hint. A click hands the category node to
     * the host.
     */
    private SelectionButton createDifficultyButton(final MenuTreeNode node) {
        final SelectionButton button = new SelectionButton(getActivity());
        button.setEmptySelectionHint(getString(R.string.Keine_Angabe));
        button.setText(node.getTitle());

        final MenuTreeNode subNode = node.getSelectedChild();
        if (subNode != null) {
            button.setSubText(subNode.getTitle());
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (actionListener != null) {
                    actionListener.onMenuNodeSelected(node);
                }
            }
        });
        return button;
    }

    private void updateAllSeasonsCheckBox() {
        // True only when every one of the six tabs in both rows is selected, that is all twelve
        // months.
        final boolean allSeasonsSelected = seasons1Tabs.getSelectedTabIndices().size() == 6 &&
                seasons2Tabs.getSelectedTabIndices().size() == 6;
        // The handler is detached while the checkbox is set here. Otherwise setChecked would fire
        // it: unchecking after a single month was deselected would clear every month in both rows.
        detachAllSeasonsListener();
        allSeasonsCheckBox.setChecked(allSeasonsSelected);
        attachAllSeasonsListener();
    }

    private void attachAllSeasonsListener() {
        allSeasonsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                // Checking the box selects all twelve months; unchecking clears all of them.
                seasons1Tabs.setAllSelected(isChecked);
                seasons2Tabs.setAllSelected(isChecked);
            }
        });
    }

    private void detachAllSeasonsListener() {
        allSeasonsCheckBox.setOnCheckedChangeListener(null);
    }

    private void attachDescriptionWatcher() {
        descriptionWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Any user edit of the short description is reported to the host through this
                // callback.
                if (actionListener != null) {
                    actionListener.onLoadingFinished();
                }
            }
        };
        shortDescriptionEdit.addTextChangedListener(descriptionWatcher);
    }

    private void detachDescriptionWatcher() {
        // Does nothing before the views exist or before the first watcher has been attached.
        if (shortDescriptionEdit != null && descriptionWatcher != null) {
            shortDescriptionEdit.removeTextChangedListener(descriptionWatcher);
        }
    }
}
