/*
 * Shows the user's favourite baskets as a menu list and syncs them with the community service;
 * baskets can be created, renamed and deleted. The list is built once from the basket store into a
 * cached root menu item. Every change (create, rename, delete, finished sync) therefore becomes
 * visible by restarting the activity, passing the current edit flag in the intent. Edit mode is a
 * support action mode; its flag survives restarts through the "editmode" extra and the saved
 * state, and onResume reopens the action mode when the flag is set. A pending-reload flag is set
 * when a sync starts, a login succeeds or request 433 returns data, and it triggers that restart
 * when the sync ends or the activity resumes.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.navigation.DetailNavigator;

import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.BasketItem;
import de.mirorix.api.BasketManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.FooterConfig;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.grid.EditableMenuCallbacks;
import de.mirorix.grid.EditableMenuFragment;
import de.mirorix.sync.SyncIndicator;
import de.mirorix.sync.SyncManager;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.TitleInputDialog;

import java.util.List;

/**
 * This activity shows a list of baskets filled with favorites
 */
public class FavoritesBasketsActivity extends SubmenuNavigationActivity implements ActionMode.Callback, EditableMenuCallbacks
{
	/**
	 * Assigned in updateLayout only when baskets can be added and deleted; the action-mode
	 * callbacks use it to switch the list's edit controls on and off.
	 */
	private EditableMenuFragment listAdapter;
	private BasketManager basketStore;
	private MenuItem2 rootItem;
	/**
	 * Mirrors whether the edit action mode is open; it is carried across restarts and holds back
	 * the sync-end restart while editing.
	 */
	private boolean editMode = false;

	private SyncIndicator syncHelper;
	/**
	 * Marks that the list must be rebuilt; onResume consumes it, or handleSyncResult does when a
	 * sync ends.
	 */
	private boolean pendingReload = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitleRes(R.string.Favoriten);

		// Parsed as (saved flag) OR (intent extra), so an extra of true reopens edit mode even
		// when the saved state says false.
		editMode = savedInstanceState != null && savedInstanceState.getBoolean("editmode", false)
				|| getIntent().getBooleanExtra("editmode", false);

		// Set up sync indicator
		if (AppConfig2.hasCommunity())
		{
			syncHelper = new SyncIndicator(this);
			syncHelper.bindSpinner(findViewById(R.id.sync_progress_image), true);
			syncHelper.bindLabel(findViewById(R.id.sync_info_layout),
						(TextView) findViewById(R.id.last_sync_info_text));
			// The indicator reports sync start and end through this listener: a start only marks a
			// reload, and the end performs it.
			syncHelper.setListener(new SyncIndicator.SyncListener()
			{
				@Override
				public void onSyncChanged(boolean active)
				{
					handleSyncResult(active);
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		if (AppConfig2.canAddAndDeleteBaskets())
		{
			// Saved only when editing is possible at all; otherwise onCreate falls back to the
			// intent extra alone.
			state.putBoolean("editmode", editMode);
		}

		super.onSaveInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (editMode)
		{
			startEditMode();
		}

		if (pendingReload)
		{
			// restartActivity finishes this instance, so clearing the flag only affects the
			// outgoing object; the new instance starts with its own default of false.
			restartActivity();
			pendingReload = false;
		}

		if (syncHelper != null)
		{
			syncHelper.startObserving();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (syncHelper != null)
		{
			syncHelper.stopObserving();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 433 counts only with result data. Request 17 is the community login launched by
		// startSync; a successful login only marks a reload for the next onResume, and this path
		// does not call requestFullSync.
		if (requestCode == 433
				&& DetailNavigator.isResultOkWithData(resultCode, data))
		{
			pendingReload = true;
		}
		else if (requestCode == 17
				&& DetailNavigator.isResultOk(resultCode))
		{
			handleSyncResult(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_menu, menu);
		inflater.inflate(R.menu.edit_menu, menu);
		inflater.inflate(R.menu.sync_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.add_menu_item).setVisible(AppConfig2.canAddAndDeleteBaskets());
		// Edit is offered only when at least one basket exists, since otherwise there is nothing
		// to rename or delete.
		menu.findItem(R.id.edit_menu_item).setVisible(AppConfig2.canAddAndDeleteBaskets() && getBasketStore().hasBaskets());
		menu.findItem(R.id.sync_menu_item).setVisible(AppConfig2.hasCommunity());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void updateLayout(Configuration newConfig)
	{
		super.updateLayout(newConfig);
		if (AppConfig2.canAddAndDeleteBaskets())
		{
			listAdapter = (EditableMenuFragment) getContentFragment();
		}
	}

	@Override
	protected FooterConfig getLayoutSettings()
	{
		// The editable submenu layout is used when either the app config or the community resource
		// allows basket changes; otherwise the parent's layout applies.
		if (!AppConfig2.canAddAndDeleteBaskets() && !getResources().getBoolean(R.bool.community_can_add_and_delete_baskets))
		{
			return super.getLayoutSettings();
		}

		return AppConfig2.getToolkit().getSubmenuListLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		if (item.getItemId() == R.id.sync_menu_item)
		{
			loadSavedUrl();
		}
		else if (item.getItemId() == R.id.add_menu_item)
		{
			showCreateListDialog();
		}
		else if (item.getItemId() == R.id.edit_menu_item)
		{
			startEditMode();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
	{
		boolean handled = true;

		switch (requestCode)
		{
			case 30:
				// Request 30 is the no-Wi-Fi dialog from loadSavedUrl. The answer is stored, so a
				// yes skips the dialog next time, while a no leaves the dialog in place for the
				// next attempt.
				boolean confirmed = resultType == DialogUtils.ResultType.POSITIVE;
				AppSettings.getInstance().setSyncOverMobileAllowed(confirmed);
				if (confirmed)
				{
					startSync();
				}
				break;
			default:
				handled = super.onDialogResult(requestCode, resultType, data);
				break;
		}

		return handled;
	}

	@Override
	public MenuItem2 getRootMenuItem()
	{
		// Built once per instance; baskets changed later appear only after restartActivity creates
		// a fresh instance.
		if (rootItem == null)
		{
			List<BasketItem> baskets = getBasketStore().getBaskets();

			rootItem = new MenuItem2(getString(R.string.Favoriten), "submenu://" + baskets.size(), null);
			for (BasketItem basket : baskets)
			{
				MenuItem2 element = new MenuItem2(basket.getTitle(), "menu://favourites/".concat(basket.getId()), basket.getIcon());
				rootItem.addChild(element);
			}
		}

		return rootItem;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Returning true keeps the action mode open, and the list shows its edit controls until
		// onDestroyActionMode.
		listAdapter.setEditMode(true);
		editMode = true;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		listAdapter.setEditMode(false);
		editMode = false;
	}

	@Override
	public void onRenameItem(final MenuItem2 item)
	{
		TitleInputDialog.create(this, new TitleInputDialog.SaveListener()
		{
			@Override
			public void onSave(String title)
			{
				getBasketStore().rename(item.getUrl().replace("menu://favourites/", ""), title);
				// Both save and cancel end editing with a restart, which is what makes the new
				// title appear in the rebuilt list.
				exitEditMode();
			}
		}).setCancelListener(new TitleInputDialog.CancelListener()
		{
			@Override
			public void onCancel()
			{
				exitEditMode();
			}
		}).setTitle(R.string.Neuer_Titel).setText(item.getTitle()).setSelection(item.getTitle().length()).setSaveText(R.string.Umbenennen)
				.show2();
	}

	@Override
	public void onDeleteItem(final MenuItem2 item)
	{
		showDialogWithCallback(
				ListDialogBuilder.create().setMessage(R.string.Soll_die_Liste_wirklich_geloescht_werden_).setPositiveButton(R.string.Loeschen)
						.setNegativeButton(R.string.Abbrechen),
				DialogFactory.wrapCallback(new DialogUtils.ListCallback()
				{
					@Override
					public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
					{
						if (resultType == DialogUtils.ResultType.POSITIVE)
						{
							getBasketStore().delete(item.getUrl().replace("menu://favourites/", ""));
						}
						// Editing ends with a restart whatever the answer, which also drops a
						// deleted basket from the cached menu.
						exitEditMode();
						return true;
					}
				}));
	}

	private void handleSyncResult(boolean syncing)
	{
		// While a sync runs, only the flag is set. When it ends the activity restarts, unless edit
		// mode is open; in that case the flag stays set for the next onResume.
		if (syncing)
		{
			pendingReload = true;
		}
		else if (pendingReload && !editMode)
		{
			restartActivity();
			pendingReload = false;
		}
	}

	private void loadSavedUrl()
	{
		// Checks run in this order: no connection shows an error, mobile data without prior
		// consent asks through dialog 30, and anything else syncs at once.
		if (!NetworkUtils.isConnected())
		{
			showMessage(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
		}
		else if (!NetworkUtils.isWifiConnected() && !AppSettings.getInstance().isSyncOverMobileAllowed())
		{
			showCustomDialog(
					30,
					R.string.Keine_WLAN_Verbindung,
					R.string.Liste_trotzdem_synchronisieren_,
					R.string.yes,
					R.string.no,
					true);
		}
		else
		{
			startSync();
		}
	}

	private void startSync()
	{
		// Without a login, the community screen opens first under request 17 instead of syncing.
		if (!AppSettings.getInstance().isLoggedIn())
		{
			startActivityForResult(CommunityLink.communityIntent(this), 17);
		}
		else
		{
			// Marked before requesting, so the list reloads once the indicator reports the end of
			// the sync or the activity resumes.
			pendingReload = true;
			SyncManager.requestFullSync();
		}
	}

	private BasketManager getBasketStore()
	{
		if (basketStore == null)
		{
			basketStore = BasketHelper.getBasketManager(this);
		}
		return basketStore;
	}

	private void startEditMode()
	{
		// startSupportActionMode may return null, in which case no title is set;
		// onCreateActionMode does the actual mode setup.
		ActionMode mode = startSupportActionMode(this);
		if (mode != null)
		{
			mode.setTitle(R.string.Bearbeiten);
		}
	}

	private void showCreateListDialog()
	{
		TitleInputDialog.create(this, new TitleInputDialog.SaveListener()
		{
			@Override
			public void onSave(String title)
			{
				// A null result means nothing was created, and the list stays as it is.
				BasketItem id = getBasketStore().create(title);
				if (id != null)
				{
					restartActivity();
				}
			}
		}).setTitle(R.string.Neue_Liste).setSaveText(R.string.Erstellen).show2();
	}

	private void exitEditMode()
	{
		// Cleared before restarting so the new instance receives an "editmode" extra of false.
		editMode = false;
		restartActivity();
	}

	private void restartActivity()
	{
		// Starts a fresh copy and finishes this one. Transitions are disabled around both steps so
		// the swap looks like an in-place refresh.
		Intent intent = new Intent(this, FavoritesBasketsActivity.class);
		intent.putExtra("editmode", editMode);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
	}
}
