/*
 * Runs the classic filter screen, with "what" and "where" buttons, a toggle for the user's
 * position, a free-text field and a find button. Clicks go to the base class, which opens the
 * dialogs or starts the search through the host callbacks. updateViews clears any half-set
 * category or region pair and then reflects the state in the button labels, the position icon and
 * the search hint. The find button is enabled when a category is chosen or the trimmed text is not
 * empty. The position button's tag records whether the region is the user's location.
 */
package de.mirorix.filter;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.Connectivity;
import de.mirorix.views.ClearableEditText;

/**
 * WWFilterFragment keeps all information from the user. It also needs to get the callback from the region bundingbox
 * so, if there is an bundingBox this one must be fetched in onCreate()
 * 
 */
public class DefaultWwFilterFragment extends BaseWwFilterFragment {

    private Button whatButton;
    private Button whereButton;
    private Button findButton;
    private ImageButton positionButton;
    private ClearableEditText searchEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_ww_filter, container, false);

        searchEditText = (ClearableEditText) view.findViewById(
                R.id.ww_filter_edittext);
        searchEditText.addListener(new ClearableEditText.Listener() {
            @Override
            public void onTextChanged2() {
                // Every text change re-checks whether the find button may be enabled.
                updateFindButton();
            }

            @Override
            public void onSubmitted(IBinder token, String currentValue, String previousValue) {
                // Hides the keyboard using the window token supplied by the edit text, then
                // searches with the trimmed text, or with null when the text is blank.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                //hide virtual keyboard
                imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                //start the search
                search(getSearchText());
            }

            @Override
            public void onCleared(IBinder token, String currentValue) {
                //nothing to do
            }
        });

        whatButton = (Button) view.findViewById(R.id.ww_filter_btn_what);
        whatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhatDialog();
            }
        });

        whereButton = (Button) view.findViewById(R.id.ww_filter_btn_where);
        whereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWhereDialog();
            }
        });
        findButton = (Button) view.findViewById(R.id.ww_filter_btn_find);
        findButton.setText(getFindButtonLabel());
        // Starts out disabled; the updateViews call below sets the real state.
        findButton.setEnabled(false);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(getSearchText());
            }
        });

        positionButton = (ImageButton) view.findViewById(R.id.ww_filter_btn_use_position);
        positionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tag of true means the region is currently the user's location, so a tap clears
                // it. A null or false tag requests the location instead. The tag stays null until
                // updateViews first sets it.
                if (positionButton.getTag() != null && (boolean) positionButton.getTag()) {
                    clearLocation();
                } else {
                    requestLocation();
                }

            }
        });

        updateViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Remove -users position- selection if and only if region is set with user's location and the internet connection
        // is not available.
        if ("useUserLocationAsRegion".equals(regionId) && !Connectivity.isConnected(getContext())) {
            clearLocation();
        }
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        searchEditText.clearText();
    }

    @Override
    public void updateViews() {
        updateFindButton();
        // A category with only an id or only a name is cleared completely. For example, an id of
        // "5" with a null name becomes null and null, and the button shows the selection prompt.
        if (categoryIds != null && categoryName != null) {
            whatButton.setText(categoryName);
        } else {
            categoryIds = null;
            categoryName = null;
            whatButton.setText(getSelectionTitle());
        }

        if (regionId != null && regionName != null) {
            whereButton.setText(regionName);
            // The region id "useUserLocationAsRegion" marks the user's position: the icon switches
            // to its selected form and the tag becomes true.
            if (regionId.equals("useUserLocationAsRegion")) {
                positionButton.setImageResource(R.drawable.img_icon_position_sel);
                positionButton.setTag(true);
            } else {
                positionButton.setImageResource(R.drawable.img_icon_position);
                positionButton.setTag(false);
            }

        } else {
            regionId = null;
            regionName = null;
            whereButton.setText(R.string.Region_waehlen);
            // region==null -> no user location!
            positionButton.setTag(false);
            positionButton.setImageResource(R.drawable.img_icon_position);
        }

        // Builds the hint as "Suche in A / B" when category A and region B are both set. When only
        // one is set, just that name appears. With neither, the full-text prompt is shown.
        if (categoryName != null && regionName != null) {
            searchEditText.setHint(getString(R.string.Suche) + " "
                    + getString(R.string.in)
                    + " " + categoryName + " / " + regionName);
        } else if (categoryName != null) {
            searchEditText.setHint(getString(R.string.Suche) + " "
                    + getString(R.string.in) + " " + categoryName);
        } else if (regionName != null) {
            searchEditText.setHint(getString(R.string.Suche) + " "
                    + getString(R.string.in) + " " + regionName);
        } else {
            searchEditText.setHint(getString(R.string.Volltextsuche));
        }

    }

    /**
     * Returns the trimmed text, or null when it is empty or only whitespace. For example, "  hut "
     * gives "hut" and "   " gives null.
     */
    private String getSearchText() {

        String searchText = "";
        if (searchEditText != null) {
            searchText = searchEditText.getText();
        }

        return searchText.trim().length() > 0 ? searchText.trim() : null;
    }

    /**
     * Enables the find button: either user selected category and region or entered search text.
     */
    private void updateFindButton() {
        // && binds tighter than ||, so the button is enabled when the full category pair is set or
        // the search text is not blank.
        findButton.setEnabled(
                categoryIds != null && categoryName != null ||
                        getSearchText() != null);
    }
}
