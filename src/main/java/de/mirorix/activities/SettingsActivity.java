/*
 * Builds the offline settings screen in code: three rows in a scroll view, one showing the current
 * storage place and two opening the saved content and the saved maps. Tapping the storage row
 * offers the storage options in a single-choice dialog. An option that applyStorageOption does not
 * take leads on to a directory chooser. Either way the row's value text is refreshed from the
 * OfflineStorage instance that onCreate creates and both dialogs share.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.saveoffline.DirectoryChooserFragment;
import de.mirorix.saveoffline.OfflineStorage;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.views.DialogFactory;

/**
 * The offline settings: where offline content is stored (internal or external storage, or a
 * directory of the user's choice), and the lists of the content and maps saved offline.
 */
public class SettingsActivity extends FragmentContainerActivity
{
    /**
     * Created in onCreate and used by both dialogs for the options, the current label and the
     * chosen place.
     */
    private OfflineStorage storage;
    /**
     * The value text of the storage row, set again after each change of storage place.
     */
    private TextView storageValue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(ActivityHelper.getHeaderText(this, R.string.Einstellungen));
        storage = new OfflineStorage(this);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        View storageRow = addRow(content, getString(R.string.Offline_speichern), storage.getCurrentStorageLabel());
        // addRow keeps the value view as the row's tag so its text can be changed later; rows
        // given a null value have no tag.
        storageValue = (TextView) storageRow.getTag();
        storageRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                chooseStorage();
            }
        });
        addRow(content, getString(R.string.Offline_Inhalte), null).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // OfflineEntriesActivity gets "ooi" here and "map" from the maps row as its "type"
                // extra.
                openOfflineEntries("ooi");
            }
        });
        addRow(content, getString(R.string.Offline_Karten), null).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openOfflineEntries("map");
            }
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        ((ViewGroup) findViewById(R.id.fragment_container)).addView(scroll,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Adds a row with a title and an optional value below; the value view is the row's tag. */
    private View addRow(LinearLayout parent, String title, String value)
    {
        // 16 dp converted to pixels for the screen density, e.g. 32 px at a density of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setClickable(true);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(titleView);
        if (value != null)
        {
            TextView valueView = new TextView(this);
            valueView.setText(value);
            row.addView(valueView);
            row.setTag(valueView);
        }
        parent.addView(row);
        return row;
    }

    private void openOfflineEntries(String type)
    {
        Intent intent = new Intent(this, OfflineEntriesActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void chooseStorage()
    {
        showDialogWithCallback(ListDialogBuilder.create().setTitle(R.string.Offline_speichern)
                .setMenuTree(storage.buildStorageOptions()).setSingleChoice(true)
                .setNegativeButton(R.string.Abbrechen).setCancelable(true),
            DialogFactory.wrap(new DialogUtils.ListCallback()
            {
                @Override
                public boolean onResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
                {
                    // Any result other than a selected item leaves the storage unchanged.
                    MenuTreeNode node = DialogUtils.getSelectedMenuTree(data);
                    if (resultType == DialogUtils.ResultType.ITEM_SELECTED && node != null)
                    {
                        // A false return from applyStorageOption sends the user to the directory
                        // chooser instead of updating the label.
                        if (storage.applyStorageOption(node))
                        {
                            storageValue.setText(storage.getCurrentStorageLabel());
                        }
                        else
                        {
                            chooseDirectory();
                        }
                    }
                    return true;
                }
            }));
    }

    /** Lets the user pick a directory, which becomes the storage place. */
    private void chooseDirectory()
    {
        // The chooser starts at the current storage directory.
        DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance(storage.getStorageDir().getAbsolutePath());
        chooser.setListener(new DirectoryChooserFragment.OnDirectoryChosenListener()
        {
            @Override
            public void onDirectoryChosen(String chosenFolder)
            {
                // The path is saved in the preferences first, then passed to applyStorageOption as
                // a node titled with the path and id -3.
                AppSettings.getPrefs().setCustomDirPath(chosenFolder);
                MenuTreeNode custom = new MenuTreeNode(chosenFolder, -3);
                storage.applyStorageOption(custom);
                storageValue.setText(storage.getCurrentStorageLabel());
            }
        });
        // The fragment's class name serves as its tag in the fragment manager.
        chooser.show(getSupportFragmentManager(), DirectoryChooserFragment.class.getName());
    }
}
