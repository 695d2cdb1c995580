/*
 * Lets the user edit one image's title, author, source, license and primary flag, then hands the
 * edited image back to the caller. onCreateView fills the form from the fragment arguments. It
 * wires "known/unknown" radio pairs that enable the author and source fields, and it opens a menu
 * activity to pick a license, whose result arrives in onActivityResult. The save button runs
 * readImage, which writes the form into the passed-in image object, and returns that object with
 * its index and the primary flag before finishing the activity. Whether the collapsible edit
 * section is open survives recreation through the saved instance state.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.activities.GroupedMenuActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.image.GalleryIntents;
import de.mirorix.image.ImageLoader;
import de.mirorix.images.ImageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditImageFragment extends BaseFragment {

    /**
     * Comes from the "image" argument. readImage writes the edits into this same object and
     * returns it.
     */
    private ImageInfo image;
    private EditText titleEdit;
    private Switch primarySwitch;
    private EditText authorEdit;
    private EditText sourceEdit;
    private TextView licenseTextView;
    /**
     * Captures the first parenthesised run of letters, digits, underscores, whitespace or hyphens;
     * readImage uses it to shorten license labels into captions.
     */
    private Pattern parenPattern;
    private ViewGroup editLayout;
    private RadioGroupSelector authorSelector;
    private RadioGroupSelector sourceSelector;
    private MenuTreeNode menuTree;
    /**
     * Read from the arguments and sent back unchanged with the result, so the caller can tell
     * which image was edited.
     */
    private int imageIndex;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parenPattern = Pattern.compile("\\(([-\\w\\s]+)\\)");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        ContentView contentView = ContentView.inflate(R.layout.fragment_edit_image, inflater, container);

        // Defaults to true. When false, both the primary switch and the whole collapsible author,
        // source and license section are hidden.
        final boolean showSourceInfo = getArguments().getBoolean("showSourceInfo", true);

        final ImageView image_view = (ImageView) contentView.findView(R.id.edit_image_image);
        titleEdit = contentView.findEditText(R.id.edit_image_title_edit);
        primarySwitch = (Switch) contentView.findView(R.id.edit_image_use_as_primary_switch);
        primarySwitch.setVisibility(showSourceInfo ? View.VISIBLE : View.GONE);
        authorEdit = (EditText) contentView.findView(R.id.edit_image_author_edit);
        sourceEdit = (EditText) contentView.findView(R.id.edit_image_source_edit);

        image = getArguments().getParcelable("image");
        ImageLoader.displayThumbnail(getActivity(), image, image_view);

        image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Reads the current form values first, which also writes them into the image
                // object, so the preview shows the image as edited so far.
                final ImageInfo image = readImage();

                startActivity(GalleryIntents.createIntent(getActivity(), R.string.Vorschau, null,
                              new String[] {image.getLocalUriString()}, new String[] {image.getCaption()}, 0, false));

            }
        });

        titleEdit.setText(image.getTitle());
        titleEdit.setSelection(titleEdit.getText().length()); // put the cursor in the end of string

        primarySwitch.setChecked(getArguments().getBoolean("imageIsPrimary"));
        imageIndex = getArguments().getInt("imageIndex");
        menuTree = getArguments().getParcelable("menu_tree");

        // radio buttons for author info
        final boolean hasAuthor = StringUtils.isNotEmpty(image.getAuthor());
        final boolean hasSource = StringUtils.isNotEmpty(image.getSource());

        final RadioButton radioAuthorKnown = (RadioButton) contentView.findView(R.id.radio_author_known);
        final RadioButton radioAuthorUnknown = (RadioButton) contentView.findView(R.id.radio_author_unknown);
        // The author listener enables the author field only while "known" is checked. Because the
        // listener is set after the buttons are added, the initial state reaches it only through
        // checkButtonById, and only when that call actually changes the checked button.
        authorSelector = new RadioGroupSelector()
        .addButton(radioAuthorKnown)
        .addButton(radioAuthorUnknown)
        .setCheckedListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                authorEdit.setEnabled(checkedId == R.id.radio_author_known);
            }
        });
        authorSelector.checkButtonById(hasAuthor ? R.id.radio_author_known : R.id.radio_author_unknown);


        final RadioButton radioSourceKnown = (RadioButton) contentView.findView(R.id.radio_source_known);
        final RadioButton radioSourceUnknown = (RadioButton) contentView.findView(R.id.radio_source_unknown);
        sourceSelector = new RadioGroupSelector()
        .addButton(radioSourceKnown)
        .addButton(radioSourceUnknown)
        .setCheckedListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                sourceEdit.setEnabled(checkedId == R.id.radio_source_known);
            }
        });
        sourceSelector.checkButtonById(hasSource ? R.id.radio_source_known : R.id.radio_source_unknown);

        // An empty author or source is prefilled with the app default, but the matching "unknown"
        // radio is checked in that case. readImage therefore still stores an empty string unless
        // the user switches to "known".
        authorEdit.setText(hasAuthor ? image.getAuthor() : AppSettings.getInstance().getDefaultAuthor());
        sourceEdit.setText(hasSource ? image.getSource() : AppSettings.getInstance().getDefaultSource());

        editLayout = (ViewGroup) contentView.findView(R.id.edit_image_edit_layout);
        // Starts collapsed. The dropdown row toggles it and swaps the chevron between up and down.
        editLayout.setVisibility(View.GONE);
        LinearLayout dopdownLayout = (LinearLayout) contentView.findView(R.id.edit_image_edit_dropdown_layout);
        dopdownLayout.setVisibility(showSourceInfo ? View.VISIBLE : View.GONE);
        final TextView dropdownText = (TextView) contentView.findView(R.id.edit_image_edit_dropdown_textview);
        dopdownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (editLayout.getVisibility() == View.GONE) {
                    dropdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_up, 0);
                    editLayout.setVisibility(View.VISIBLE);
                } else {
                    dropdownText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_down, 0);
                    editLayout.setVisibility(View.GONE);
                }
            }
        });

        licenseTextView = (TextView) contentView.findView(R.id.edit_image_license_textview);
        licenseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getActivity(), GroupedMenuActivity.class);
                intent.putExtra("menu_tree", menuTree);
                // Request code 7 is what onActivityResult checks to take the picked license.
                startActivityForResult(intent, 7);
            }
        });

        // Preselects the child node whose id, as a decimal string, equals the image's license id;
        // for example, license id "3" matches the child with id 3. Null children are skipped, and
        // with no match the text and tag stay untouched.
        if (StringUtils.isNotEmpty(image.getLicenseId())) {
            for (int i = 0; i < menuTree.getChildCount(); i++) {
                MenuTreeNode licenseNode = menuTree.getChild(i);
                if (licenseNode != null && image.getLicenseId().equals(Integer.toString(licenseNode.getId()))) {
                    licenseTextView.setText(licenseNode.getLabel());
                    licenseTextView.setTag(licenseNode);
                    break;
                }
            }
        }

        Button saveButton = (Button) contentView.findView(R.id.edit_image_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent();
                intent.putExtra("image", readImage());
                intent.putExtra("imageIndex", imageIndex);
                // Returns the edited image, its original index and the switch state to the caller,
                // then closes the hosting activity.
                intent.putExtra("imageIsPrimary", isUseAsPrimary());
                DetailNavigator.returnResult(getActivity(), intent);
                getActivity().finish();
            }
        });

        // The edit section was just set to GONE, so a simulated click reopens it and shows the up
        // chevron, restoring the state that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            int editlayoutVisibility = savedInstanceState.getInt("state_edit_layout_visibility", View.GONE);
            if (editlayoutVisibility == View.VISIBLE) {
                dopdownLayout.performClick();
            }
        }

        return contentView.getRootView();
    }

    /**
     * Copies the form into the image object and returns that same object. Author and source are
     * kept only when their "known" radio is checked and the field is non-empty; otherwise they
     * become empty strings. The license changes only when a node was preselected or picked,
     * because the node lives in the label's tag.
     */
    public ImageInfo readImage() {
        image.setTitle(titleEdit.getText().toString());

        if (authorSelector.getCheckedId() == R.id.radio_author_known && authorEdit.getText().length() > 0) {
            image.setAuthor(authorEdit.getText().toString());
        } else {
            image.setAuthor("");
        }

        if (sourceSelector.getCheckedId() == R.id.radio_source_known && sourceEdit.getText().length() > 0) {
            image.setSource(sourceEdit.getText().toString());
        } else {
            image.setSource("");
        }

        if ((licenseTextView.getTag()) != null) {
            MenuTreeNode licenseNode = (MenuTreeNode) licenseTextView.getTag();
            // A node id of -1 clears the license.
            if (licenseNode.getId() == -1) {
                image.setLicense(null, null);
            } else {
                String caption = null;
                // The caption is the text inside the first parentheses when there is one. For
                // example, the label "Name (Short-Form)" yields "Short-Form", while a label
                // without parentheses is used whole.
                Matcher m = parenPattern.matcher(licenseNode.getLabel());
                if (m.find()) {
                    caption = m.group(1);
                } else {
                    caption = licenseNode.getLabel();
                }
                image.setLicense(Integer.toString(licenseNode.getId()), caption);
            }
        }
        return image;
    }

    public boolean isUseAsPrimary() {

        return primarySwitch.isChecked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the edit section's visibility is stored here; onCreateView reopens the section from
        // it on restore.
        outState.putInt("state_edit_layout_visibility", editLayout.getVisibility());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Accepts only the license picker's successful result. The chosen node replaces both the
        // label and the tag that readImage reads.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK
            && data != null) {
            MenuTreeNode resultNode = data.getParcelableExtra("menu_tree");
            licenseTextView.setText(resultNode.getLabel());
            licenseTextView.setTag(resultNode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A RadioGroupSelector consists of RadioButtons that are linked like a RadioGroup. But in opposition to a
     * RadioGroup it can be defined differently which RadioButtons reside in the same Group.
     */
    private class RadioGroupSelector implements CompoundButton.OnCheckedChangeListener {

        /**
         * The button last reported as checked. getCheckedId returns 0 while it is null.
         */
        private RadioButton checkedButton;
        private RadioGroup.OnCheckedChangeListener listener;
        private List<RadioButton> buttons = new ArrayList<RadioButton>();

        /**
         * If the button is already checked when added, it becomes the selection at once and
         * buttons added earlier are unchecked. Its own change listener is registered only after
         * that.
         */
        private RadioGroupSelector addButton(final RadioButton button) {
            buttons.add(button);

            if (button.isChecked() && button != checkedButton) {
                onCheckedChanged(button, button.isChecked());
            }

            button.setOnCheckedChangeListener(this);
            return this;
        }

        private RadioGroupSelector setCheckedListener(final RadioGroup.OnCheckedChangeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks the first button with the given id. If that button is already checked, nothing
         * happens and no listener is called. Otherwise setChecked fires onCheckedChanged through
         * the registered listener, which updates the rest.
         */
        private void checkButtonById(final int id) {
            for (RadioButton button : buttons) {
                if (button.getId() == id && !button.isChecked()) {
                    button.setChecked(true);
                    break;
                }
            }
        }

        private int getCheckedId() {
            return checkedButton != null ? checkedButton.getId() : 0;
        }

        /**
         * Ignores unchecking events, including those caused by its own setChecked(false) calls in
         * the loop. On a check it unchecks every other button and records the new one. It notifies
         * the outer listener, with a null group, only when the selection actually changed.
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (isChecked) {
                RadioButton previousCheckedButton = checkedButton;

                for (RadioButton button : buttons) {
                    if (button != buttonView) {
                        button.setChecked(false);
                    } else {
                        checkedButton = button;
                    }
                }

                if (listener != null && previousCheckedButton != checkedButton) {
                    listener.onCheckedChanged(null, checkedButton.getId());
                }
            }
        }
    }

}
