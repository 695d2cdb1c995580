/*
 * Lets the user choose one of four PDF layouts, whether to include pictures, and a map scale, then
 * hands a PdfLayout to the host activity. The picture flag and scale start from AppSettings
 * defaults and are saved back in onPause. The scale falls back to a length-based value when the
 * stored one is missing or does not fit this tour's length. Each layout button builds a PdfLayout
 * from the current flag and scale and passes it to the listener.
 */
package de.mirorix.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.outdooractive.framework.dialog.DialogOptions;
import com.outdooractive.framework.dialog.DialogResult;
import com.outdooractive.framework.views.SelectionButton;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.share.PdfLayout.LayoutType;
import de.mirorix.share.PdfLayout.PdfScale;
import de.mirorix.views.DialogListenerAdapter;

public class PdfLayoutFragment extends BaseFragment {

    private PdfLayoutListener listener;
    private boolean includePictures;
    /**
     * Never null once onCreateView has run, because of the length-based fallback.
     */
    private PdfScale mapScale;
    /**
     * Kept as a field because updateScaleSubtext writes the scale label into it.
     */
    private SelectionButton fullscreenMapButton;

    public interface PdfLayoutListener {
        void onLayoutSelected(PdfLayout layout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_layout_selection, container, false);

        SelectionButton completeTourButton = (SelectionButton) view.findViewById(R.id.pdf_layout_complete_tour_button);
        completeTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(LayoutType.COMPLETE_TOUR);
            }
        });

        SelectionButton tourMapButton = (SelectionButton) view.findViewById(R.id.pdf_layout_tour_map_button);
        tourMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(LayoutType.TOUR_MAP);
            }
        });

        fullscreenMapButton = (SelectionButton) view.findViewById(R.id.pdf_layout_fullscreen_map_button);
        fullscreenMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(LayoutType.FULLSCREEN_MAP);
            }
        });

        SelectionButton foldedMapButton = (SelectionButton) view.findViewById(R.id.pdf_layout_folded_map_button);
        foldedMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLayout(LayoutType.FOLDED_MAP);
            }
        });

        // Mirrors the stored default, and the checkbox listener keeps it current.
        includePictures = AppSettings.getInstance().getDefaultIncludePictures();
        CheckBox pictureCheckbox = (CheckBox) view.findViewById(R.id.pdf_layout_picture_checkbox);
        pictureCheckbox.setChecked(includePictures);
        pictureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                includePictures = isChecked;
            }
        });

        // Final so the scale dialog listener can use it; it is 0 if the argument is missing.
        final int tourLength = getArguments().getInt("TOURLENGTH");
        mapScale = AppSettings.getInstance().getDefaultScale();
        // A missing stored scale, or one not valid for this tour length, is replaced by the scale
        // PdfScale.forLength picks.
        if (mapScale == null || !mapScale.isValidFor(tourLength)) {
            mapScale = PdfScale.forLength(tourLength);
        }
        // Must run after fullscreenMapButton is assigned above, since the label is written into
        // that button.
        updateScaleSubtext();
        Button scaleButton = (Button) view.findViewById(R.id.pdf_layout_map_scale_button);
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options are rebuilt on each click from the tour length and the current
                // scale.
                showDialog(DialogOptions.builder().title(R.string.Massstab_waehlen).singleChoice(true).items(PdfScale.getOptions(tourLength, mapScale)).cancelable(true),
                        DialogListenerAdapter.wrap(new DialogResult.Listener() {
                            @Override
                            public boolean onDialogResult(int requestCode, DialogResult.Action requestResult, Intent data) {
                                if (requestResult == DialogResult.Action.ITEM_SELECTED) {
                                    // The selected index is turned back into a scale, and the
                                    // subtext is refreshed.
                                    mapScale = PdfScale.fromIndex(DialogResult.getSelectedIndex(data));
                                    updateScaleSubtext();
                                }
                                // Returns true for every dialog action, including cancel.
                                return true;
                            }
                        }));
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (PdfLayoutListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IPdfLayoutSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save settings for next use when pausing the fragment.
        AppSettings.getInstance().saveLayoutSettings(includePictures, mapScale);
    }

    /**
     * The layout is built fresh from the current picture flag and scale at the moment of the
     * click.
     */
    private void selectLayout(LayoutType layoutType) {
        PdfLayout layout = new PdfLayout(layoutType);
        layout.setScale(mapScale);
        layout.setIncludePictures(includePictures);
        // Clicks while the fragment is detached produce no callback.
        if (listener != null) {
            listener.onLayoutSelected(layout);
        }
    }

    private void updateScaleSubtext() {
        // Two lines: a fixed description, then the scale label on its own line.
        String label = getString(R.string.Tourenverlauf_auf_mehreren_Seiten).concat("\n")
                .concat(getString(R.string.Massstab)).concat(" ").concat(mapScale.getLabel());
        fullscreenMapButton.setSubText(label);
    }
}
