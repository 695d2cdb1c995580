/*
 * Dialog for picking a writable directory. It starts at the given initial path, or at external
 * storage when that path is not a readable and writable directory. navigateTo lists only
 * subdirectories, sorted, into the list that backs the adapter. It then sets currentDirectory and
 * watches that directory with a FileObserver, so created, deleted or moved entries trigger a
 * relist. updateButtons enables confirm and create-folder only for a writable directory, and
 * navigate-up only when a parent exists. The chosen path goes to the listener set through
 * setListener. That listener is not kept in saved state and has to be set again after recreation.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.TitleInputDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryChooserFragment extends DialogFragment implements View.OnClickListener {

    /**
     * One key serves both the arguments and the saved state, so a restored dialog reopens at the
     * directory it last showed.
     */
    private static final String INITIAL_DIRECTORY = "INITIAL_DIRECTORY";

    private Button confirmButton;
    private Button cancelButton;
    private ImageButton navUpButton;
    private ImageButton createFolderButton;
    private TextView selectedFolderView;

    private ArrayAdapter<String> folderAdapter;
    private ArrayList<String> folderNames;

    /**
     * Changed only by navigateTo, and only after the new directory has been listed successfully.
     */
    private File currentDirectory;
    /**
     * Exactly one observer exists at a time, and it always watches currentDirectory.
     */
    private FileObserver observer;
    private OnDirectoryChosenListener listener;
    private String initialDirectory;

    public static DirectoryChooserFragment newInstance(final String initialDirectory) {
        final DirectoryChooserFragment frag = new DirectoryChooserFragment();
        final Bundle args = new Bundle();
        args.putString(INITIAL_DIRECTORY, initialDirectory);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current directory is saved under the initial-directory key so that onCreate restores
        // it as the starting point.
        if (currentDirectory != null) {
            // Save current dir when dialog is destroyed
            outState.putString(INITIAL_DIRECTORY, currentDirectory.getAbsolutePath());
        }
    }

    public void setListener(final OnDirectoryChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments; if neither exists, the start falls back to external
        // storage.
        if (savedInstanceState != null) {
            initialDirectory = savedInstanceState.getString(INITIAL_DIRECTORY);
        } else if (getArguments() != null) {
            initialDirectory = getArguments().getString(INITIAL_DIRECTORY);
        }

        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.directory_chooser, container, false);

        confirmButton = (Button) rootView.findViewById(R.id.btnConfirm);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        navUpButton = (ImageButton) rootView.findViewById(R.id.btnNavUp);
        createFolderButton = (ImageButton) rootView.findViewById(R.id.btnCreateFolder);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        navUpButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);

        selectedFolderView = (TextView) rootView.findViewById(R.id.txtvSelectedFolder);

        final ListView listView = (ListView) rootView.findViewById(R.id.directoryList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View arg1, final int index, final long arg3) {
                if (currentDirectory != null) {
                    // Guards against stale positions while the list is being replaced.
                    if (folderNames != null && index >= 0 && index < folderNames.size()) {
                        navigateTo(new File(currentDirectory, folderNames.get(index)));
                    }
                }
            }
        });

        // This list is the adapter's backing store. navigateTo clears and refills it in place, so
        // replacing the list object would cut the adapter off from updates.
        folderNames = new ArrayList<String>();
        folderAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, folderNames);
        listView.setAdapter(folderAdapter);

        // For example, an initial path that can be read but not written is skipped, and browsing
        // starts at external storage instead.
        final File startDirectory = (initialDirectory != null && isWritableDirectory(new File(initialDirectory))) ? new File(initialDirectory) : Environment
                .getExternalStorageDirectory();

        navigateTo(startDirectory);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (observer != null) {
            // Watching stops while paused and restarts in onResume with the same observer.
            observer.stopWatching();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (observer != null) {
            observer.startWatching();
        }
    }

    private FileObserver createObserver(final String path) {
        // Only entries being created, deleted or moved in or out trigger a refresh; changes to
        // file contents do not.
        return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE
                | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(final int event, final String file) {
                // FileObserver delivers events on its own background thread, so the refresh is
                // posted to the UI thread. Events that arrive while the fragment is detached are
                // dropped.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentDirectory != null) {
                                // Navigating to the same directory relists it and replaces the
                                // observer with a fresh one.
                                navigateTo(currentDirectory);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Updates the list view to the given directory
     *
     * @param newDir the new directory
     */
    private void navigateTo(final File newDir) {
        // A missing path, or one that is not a directory, is ignored without touching the list or
        // the buttons.
        if (newDir != null && newDir.exists() && newDir.isDirectory()) {
            // Filter to only show directories.
            final File[] newFolders = newDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    return pathname.isDirectory();
                }
            });

            // On a null listing, the previous list, current directory and observer are all kept.
            if (newFolders != null) {
                folderNames.clear();

                for (final File folder : newFolders) {
                    folderNames.add(folder.getName());
                }
                // Plain string order, which is case-sensitive: "Zeta" sorts before "alpha".
                Collections.sort(folderNames);
                currentDirectory = newDir;
                folderAdapter.notifyDataSetChanged();
                // The old observer is stopped first, so only the new directory is watched.
                if (observer != null) {
                    observer.stopWatching();
                }
                observer = createObserver(newDir.getAbsolutePath());
                observer.startWatching();
            } else {
                DebugLog.logDebug(getClass(),
                        "Could not change folder: contents of dir were null");
            }
            // Runs even after a failed listing, reflecting the unchanged current directory.
            updateButtons();
        }
    }

    private void updateButtons() {
        if (currentDirectory != null) {
            selectedFolderView.setText(currentDirectory.getAbsolutePath());
            confirmButton.setEnabled(isWritableDirectory(currentDirectory));
            // Alpha 75 dims the icon. Create-folder follows the confirm button, so folders can
            // only be made where a choice would be accepted.
            createFolderButton.getDrawable().setAlpha(confirmButton.isEnabled() ? 255 : 75);
            createFolderButton.setEnabled(confirmButton.isEnabled());

            // A root directory has no parent, so navigate-up is dimmed and disabled there.
            navUpButton.getDrawable().setAlpha(currentDirectory.getParentFile() == null ? 75 : 255);
            navUpButton.setEnabled(currentDirectory.getParentFile() != null);
        }
    }

    /**
     * Encapsulates a result caused by a user trying to create a folder. If the current directory (global variable) is
     * not writeable, then the operation fails. If a file or folder already exists with the specified name, the
     * operation fails. If there is an error while doing FS operations to create the folder, then the operation
     * fails. Only if all FS operations return with no errors, the operation succeeds.
     *
     * @param folderName name of the folder to create
     * @return string resource id of the result message
     */
    private int getCreateFolderResult(final String folderName) {
        // The generic failure message stays in place when mkdir fails or when currentDirectory is
        // null.
        int result = R.string.Ordner_konnte_nicht_erstellt_werden_;
        boolean createdFolder = false;

        if (currentDirectory != null && currentDirectory.canWrite()) {
            final File newFolder = new File(currentDirectory, folderName);

            if (!newFolder.exists()) {
                createdFolder = newFolder.mkdir();
                if (createdFolder) {
                    result = R.string.Ordner_wurde_erstellt;
                }
            } else {
                // New folder already exists.
                result = R.string.Dieser_Ordner_existiert_bereits_;
            }

        } else {
            /* New folder operation failed, current directory is null or not writeable. */
            if (currentDirectory != null && !currentDirectory.canWrite()) {
                // Chosen only when a directory exists but cannot be written.
                result = R.string.Keine_Berechtigung_um_in_diesem_Ordner_zu_schreiben_;
            }
        }

        return result;
    }

    private boolean isWritableDirectory(final File file) {
        // Requires read access as well as write access.
        return file != null && file.isDirectory() && file.canRead() && file.canWrite();
    }

    @Override
    public void onClick(final View view) {
        if (view == confirmButton) {
            // Confirm always dismisses the dialog, but the listener hears of it only when the
            // directory is writable at that moment.
            if (listener != null && isWritableDirectory(currentDirectory)) {
                listener.onDirectoryChosen(currentDirectory.getAbsolutePath());
            }
            dismiss();
        }
        if (view == cancelButton) {
            dismiss();
        }
        if (view == navUpButton && currentDirectory != null && currentDirectory.getParentFile() != null) {
            navigateTo(currentDirectory.getParentFile());
        }
        if (view == createFolderButton) {
            showCreateFolderDialog();
        }
    }

    private void showCreateFolderDialog() {

        TitleInputDialog.create(getActivity(), new TitleInputDialog.SaveListener() {

            @Override
            public void onSave(final String name) {
                // The list is not refreshed here; a successful mkdir inside the watched directory
                // raises a create event, and the observer relists.
                Toast.makeText(getActivity(), getCreateFolderResult(name), Toast.LENGTH_SHORT).show();
            }

        }).setValidator(new TitleInputDialog.Validator() {

            @Override
            public boolean validate(final String value) {
                // Rejects names that already exist in the current directory; the dialog then shows
                // its duplicate message.
                return !new File(currentDirectory, value).exists();
            }

        }).setTitle(R.string.Ordner_erstellen).setSaveText(R.string.Erstellen).setDuplicateMessage(R.string.Dieser_Ordner_existiert_bereits_).show2();

    }

    /**
     * Callback interface for selected directory
     */
    public interface OnDirectoryChosenListener {
        /**
         * Receives the absolute path of the directory that was confirmed.
         */
        void onDirectoryChosen(final String chosenFolder);
    }

}
