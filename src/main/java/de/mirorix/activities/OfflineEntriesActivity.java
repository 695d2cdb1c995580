/*
 * Shows offline content or offline maps, depending on the intent's "type" extra, after first
 * passing through SaveOfflineActivity. For "ooi" it prepares a task that loads stored entry ids,
 * opens them in DetailListTabActivity and finishes. For "map" it hosts an OfflineMapsFragment and
 * a task that loads map entries into it. The task prepared in loadTask is started from onResume
 * once SaveOfflineActivity has returned; deletions and sync broadcasts replace it with a new task
 * that starts immediately. Each task opens an OfflineEntryManager, reads or deletes, and closes it
 * in the background.
 */
package de.mirorix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.fragments.OfflineMapsFragment;
import de.mirorix.fragments.OfflineMapsFragment.MapsEntryListener;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.actions.SyncStatusReceiver;
import de.mirorix.saveoffline.OfflineEntryManager;
import de.mirorix.saveoffline.OfflineEntryManager.OfflineMapEntry;
import de.mirorix.saveoffline.SaveOfflineActivity;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.Set;

public class OfflineEntriesActivity extends FragmentContainerActivity implements MapsEntryListener
{
    /**
     * Holds the most recently created task. onResume, the sync receiver and onDestroy check its
     * status through this field.
     */
    private ProgressAsyncTask<String, Void, ?> loadTask;
    /**
     * Set in onActivityResult and cleared in onStop. It decides whether onResume starts
     * SaveOfflineActivity or the prepared task.
     */
    private boolean returnedFromSaveOffline;
    private SyncStatusReceiver syncReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        returnedFromSaveOffline = false;
        String type = getIntent().getStringExtra("type");
        if (type == null)
        {
            finish();
        }
        else
        {
            if (type.equals("ooi"))
            {
                setToolbarTitleRes(R.string.Offline_Inhalte);
                createEntriesTask();
            }
            else if (type.equals("map"))
            {
                setToolbarTitleRes(R.string.Offline_Karten);
                if (savedInstanceState == null)
                {
                    // The fragment is added only on a fresh create; after recreation the restored
                    // fragment is reused, while the map load task is prepared each time.
                    showFragment(new OfflineMapsFragment());
                }
                loadOfflineMaps();
            }
        }

        syncReceiver = new SyncStatusReceiver()
        {

            @Override
            public void onSyncStatus(String status)
            {
                // In map mode, a sync status causes a reload only if the current task has already
                // been started. A still-pending task is left for onResume.
                if (getIntent().getStringExtra("type").equals("map")
                        && (loadTask.getStatus() != AsyncTask.Status.PENDING))
                {
                    loadOfflineMaps();
                    loadTask.startTask(new String[0]);
                }
            }

        };
        // Registered here and unregistered in onDestroy, so it receives broadcasts for the whole
        // life of the activity.
        registerReceiver(syncReceiver, syncReceiver.createIntentFilter());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // the prepared task is only started once SaveOfflineActivity has returned
        if (!returnedFromSaveOffline)
        {
            Intent intent = new Intent(this, SaveOfflineActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 1103);
        }
        else if (loadTask.getStatus() == AsyncTask.Status.PENDING)
        {
            loadTask.startTask(new String[0]);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // After the activity leaves the foreground, the next resume passes through
        // SaveOfflineActivity again.
        this.returnedFromSaveOffline = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1103)
        {
            returnedFromSaveOffline = true;
            // Any result other than RESULT_OK closes this screen.
            if (resultCode != Activity.RESULT_OK)
            {
                finish();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (loadTask != null)
        {
            // cancel(false) does not interrupt a background run already in progress.
            loadTask.cancel(false);
        }

        unregisterReceiver(syncReceiver);
    }

    @Override
    public void onEntriesDeleted(Set<OfflineMapEntry> selectedEntries)
    {
        int index = 0;
        // The ids of the selected entries are copied into an array that becomes the task's
        // parameters.
        String[] entryIds = new String[selectedEntries.size()];
        for (OfflineMapEntry entry : selectedEntries)
        {
            entryIds[index++] = entry.id;
        }
        // The result is the set of entries left after deletion, which replaces the fragment's
        // selection.
        loadTask = new ProgressAsyncTask<String, Void, Set<OfflineMapEntry>>(OfflineEntriesActivity.this,
                R.string._Wird_geloescht___, false)
        {

            @Override
            protected Set<OfflineMapEntry> doInBackground(String... params)
            {
                return deleteMaps(params);
            }

            @Override
            protected void onPostExecute(Set<OfflineMapEntry> result)
            {
                onMapsDeleted(result);
            }

            protected Set<OfflineMapEntry> deleteMaps(String... offlineMapsFd)
            {
                OfflineEntryManager manager = new OfflineEntryManager(OfflineEntriesActivity.this);
                manager.open();
                manager.deleteEntries(offlineMapsFd);
                Set<OfflineMapEntry> allEntries = manager.getOfflineMapEntries();
                manager.close();
                return allEntries;
            }

            protected void onMapsDeleted(Set<OfflineMapEntry> allEntries)
            {
                // Keeps the base class's onPostExecute behaviour, which the override above
                // bypasses by calling this method instead.
                super.onPostExecute(allEntries);

                getOfflineMapFragment().setSelection(allEntries);
                invalidateOptionsMenu();
            }
        };
        loadTask.startTask(entryIds);
    }

    private void createEntriesTask()
    {
        loadTask = new ProgressAsyncTask<String, Void, Set<String>>(OfflineEntriesActivity.this)
        {

            @Override
            protected Set<String> doInBackground(String... params)
            {
                return loadEntryIds(params);
            }

            @Override
            protected void onPostExecute(Set<String> result)
            {
                onEntryIdsLoaded(result);
            }

            protected Set<String> loadEntryIds(String... params)
            {
                OfflineEntryManager manager = new OfflineEntryManager(OfflineEntriesActivity.this);
                manager.open();
                Set<String> allEntries = manager.getOfflineEntryIds();
                manager.close();
                return allEntries;
            }

            protected void onEntryIdsLoaded(Set<String> allEntries)
            {
                super.onPostExecute(allEntries);

                // With entries, opens the list in mode 15 with comma-joined ids, for example
                // {"a","b"} gives "a,b", then finishes without a transition. A null or empty
                // result just finishes.
                if (allEntries != null && !allEntries.isEmpty())
                {
                    Intent intent = new Intent(OfflineEntriesActivity.this, DetailListTabActivity.class);
                    intent.putExtra("ACTIVITY_MODE", 15);
                    ActivityHelper.putHeaderResId(intent, R.string.Offline_Inhalte);
                    intent.putExtra("externalObjectIds", TextUtils.join(",", allEntries));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
                else
                {
                    finish();
                }
            }

            @Override
            protected void onDialogCancelled()
            {
                finish();
            }
        };
    }

    private void loadOfflineMaps()
    {

        loadTask = new ProgressAsyncTask<String, Void, Set<OfflineMapEntry>>(OfflineEntriesActivity.this)
        {

            @Override
            protected Set<OfflineMapEntry> doInBackground(String... params)
            {
                return loadOfflineMapIds(params);
            }

            @Override
            protected void onPostExecute(Set<OfflineMapEntry> result)
            {
                onOfflineMapsLoaded(result);
            }

            protected Set<OfflineMapEntry> loadOfflineMapIds(String... params)
            {
                OfflineEntryManager manager = new OfflineEntryManager(OfflineEntriesActivity.this);
                manager.open();
                Set<OfflineMapEntry> allEntries = manager.getOfflineMapEntries();
                manager.close();
                return allEntries;
            }

            protected void onOfflineMapsLoaded(Set<OfflineMapEntry> allEntries)
            {
                super.onPostExecute(allEntries);

                getOfflineMapFragment().setSelection(allEntries);
                invalidateOptionsMenu();
            }

            @Override
            protected void onDialogCancelled()
            {
                finish();
            }
        };
    }

    private OfflineMapsFragment getOfflineMapFragment()
    {
        // The maps fragment is looked up by its class through findDialog.
        return findDialog(OfflineMapsFragment.class);
    }
}
