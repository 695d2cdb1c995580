/*
 * Shows a community user profile with a collapsing header and, when it is the logged-in user's own
 * profile, editing and sync. The profile comes from the "userprofile" intent extra or from saved
 * state. MyProfileFragment displays it and ProfileSaveFragment saves it. The edit button pushes
 * ProfileEditFragment and opens an action mode that greys the images and makes them pickable.
 * Closing the action mode runs onDestroyActionMode, which asks about unsaved changes unless
 * exitEditMode tagged the mode first. A SyncIndicator drives the toolbar spinner and restarts the
 * activity after a sync, and HeaderScrollListener moves the profile image as the header collapses.
 */
package de.mirorix.community;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.util.async.TaskRunner;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.CommunityLink;
import de.mirorix.image.ImageLoader;
import de.mirorix.sync.SyncIndicator;
import de.mirorix.sync.SyncManager;
import de.mirorix.ui.FragmentContainerActivity;

public class CommunityProfileActivity extends FragmentContainerActivity implements ActionMode.Callback,
		MyProfileFragment.MyProfileFragmentListener, CommunityProfileActionListener
{
	/**
	 * The profile being shown; onSaveInstanceState writes it under "userprofile" and onCreate
	 * restores it from there.
	 */
	private UserProfile profile;
	/**
	 * Non-null from enterEditMode until exitEditMode; onSaveInstanceState stores whether it is set
	 * as the edit flag, and the sync listener skips restarts while it is set.
	 */
	private ActionMode actionMode;

	private ImageView headerImage;
	private TextView headerEditLabel;
	private ImageView profileImage;
	private FloatingActionButton editButton;

	/**
	 * Options menu captured in onPrepareOptionsMenu so applyToolbarTheme can swap its icons later;
	 * null until the menu is first prepared.
	 */
	private Menu menu;

	private SyncIndicator syncController;
	/**
	 * Set only when a starting sync hid the edit button, so the end of a sync triggers a restart
	 * only if that sync hid the button.
	 */
	private boolean fabHiddenBySync;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On Lollipop and later the window draws the system bar background itself and the status
		// bar is transparent, so the layout can draw behind it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}

		headerImage = (ImageView) findViewById(R.id.image_header);
		headerEditLabel = (TextView) findViewById(R.id.image_header_edit);
		profileImage = (ImageView) findViewById(R.id.image_profile);

		editButton = (FloatingActionButton) findViewById(R.id.fab_edit);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ProfileEditFragment editFragment = new ProfileEditFragment();
				editFragment.setArguments(CommunityProfileActivity.this.createProfileArguments());

				pushFragment(editFragment);
				enterEditMode();
			}
		});

		new HeaderScrollListener().attach(getAppBarLayout(), (NestedScrollView) findViewById(R.id.nested_scrollview));

		// On first launch the profile and the fragments are created; on recreation only the
		// profile and the edit flag are read back from the bundle.
		if(savedInstanceState == null)
		{
			UserProfile current = getIntent().getParcelableExtra("userprofile");
			profile = new UserProfile(current);

			setToolbarTitle(profile.getName());

			// ProfileSaveFragment is added separately from the shown MyProfileFragment and is
			// later looked up by class in getEditorFragment to perform saves.
			addFragment(new ProfileSaveFragment());
			MyProfileFragment profileFragment = new MyProfileFragment();
			profileFragment.setArguments(createProfileArguments());
			showFragment(profileFragment);
		}
		else
		{
			profile = savedInstanceState.getParcelable("userprofile");
			if(profile != null)
			{
				setToolbarTitle(profile.getName());
			}
			// Re-enters edit mode when the saved flag says the action mode was open, which
			// restores the grey images and their click handlers.
			if(savedInstanceState.getBoolean(PROFILE_STATE_KEY, false))
			{
				enterEditMode();
			}
		}

		if(!isOwnProfile(profile))
		{
			// hide edit button for foreign users
			editButton.setVisibility(View.GONE);
		}

		updateImages();

		// monitor sync state
		fabHiddenBySync = false;
		// Sync monitoring exists only for the own profile; otherwise syncController stays null,
		// which onPause and onResume check for.
		if(isOwnProfile(profile))
		{
			syncController = new SyncIndicator(this);
			syncController.bindSpinner(findViewById(R.id.toolbar_progress), false);
			syncController.setListener(new SyncIndicator.SyncListener()
			{
				@Override
				public void onSyncChanged(boolean active)
				{
					// A starting sync hides the button and records that it did; when the sync
					// ends, the activity restarts only if this sync had hidden the button and no
					// edit is in progress, so an open edit is not lost to the restart.
					if(active)
					{
						// hide FAB when starting sync while staying on this activity
						CommunityProfileActivity.this.fabHiddenBySync = true;
						CommunityProfileActivity.this.editButton.setVisibility(View.GONE);
					}
					else if(CommunityProfileActivity.this.fabHiddenBySync && CommunityProfileActivity.this.actionMode == null)
					{
						// restart when a sync was running and is now finished
						CommunityProfileActivity.this.fabHiddenBySync = false;
						CommunityProfileActivity.this.onRestartRequested();
						CommunityProfileActivity.this.editButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if(syncController != null)
		{
			syncController.stopObserving();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(syncController != null)
		{
			syncController.startObserving();
		}
	}

	/**
	 * True only when AppSettings holds a user id and it equals the profile's id; with no stored
	 * user id, every profile counts as foreign.
	 */
	protected static boolean isOwnProfile(UserProfile profile)
	{
		return AppSettings.getInstance().getUserId() != null &&
				AppSettings.getInstance().getUserId().equals(profile.getId());
	}

	@Override
	public int onTitleCancelled()
	{
		return R.layout.activity_community;
	}

	@Override
	public void showMessage(int messageResId)
	{
		setProgressVisible(false);
		displayMessage(messageResId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(isOwnProfile(profile))
		{
			MenuInflater i = getMenuInflater();
			i.inflate(R.menu.sync_menu, menu);
			i.inflate(R.menu.settings_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		this.menu = menu;

		// light main theme
		applyToolbarTheme(R.color.oa_white);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.sync_menu_item)
		{
			startSync();
		}
		else if(item.getItemId() == R.id.settings_menu_item)
		{
			// Settings open CommunityAccountActivity with the profile; if it returns RESULT_OK,
			// onActivityResult finishes this activity too.
			Intent intent = new Intent(this, CommunityAccountActivity.class);
			intent.putExtra("userprofile", profile);
			startActivityForResult(intent, REQUEST_CODE_END_COMMUNITY_ACTIVITY);
		}

		return super.onOptionsItemSelected(item);
	}

	private static final int REQUEST_SYNC_PROFILE = 30;
	private static final int REQUEST_CODE_END_COMMUNITY_ACTIVITY = 11;

	/**
	 * Without a network only a message is shown. Over WLAN, or on mobile data when the user has
	 * allowed it, a full sync starts at once. Otherwise a confirmation dialog asks first, and its
	 * answer arrives in onDialogResult as REQUEST_SYNC_PROFILE.
	 */
	private void startSync()
	{
		if(!NetworkUtils.isConnected())
		{
			displayMessage(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
		}
		else if(NetworkUtils.isWifiConnected() || AppSettings.getInstance().isMobileSyncAllowed())
		{
			SyncManager.requestFullSync();
		}
		else
		{
			showConfirmDialog(REQUEST_SYNC_PROFILE, R.string.Keine_WLAN_Verbindung, R.string.Profil_trotzdem_synchronisieren_,
					R.string.yes, R.string.no, true);
		}
	}

	@Override
	public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
	{
		boolean handled = true;

		switch(requestCode)
		{
			case DIALOG_CONFIRM_LEAVE_PROFILE_EDIT:
				// A yes saves first, while ProfileEditFragment can still be found, and then edit
				// mode closes either way, so a no discards the changes.
				if(resultType == DialogUtils.ResultType.POSITIVE)
				{
					saveChanges();
				}
				exitEditMode();
				break;
			case REQUEST_SYNC_PROFILE:
				// The answer is stored as the mobile sync setting: after a yes, later syncs on
				// mobile data skip the dialog; a no is stored as well.
				boolean allow = resultType == DialogUtils.ResultType.POSITIVE;
				AppSettings.getInstance().setMobileSyncAllowed(allow);
				if(allow)
				{
					SyncManager.requestFullSync();
				}
				break;
			default:
				handled = super.onDialogResult(requestCode, resultType, data);
				break;
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_END_COMMUNITY_ACTIVITY && resultCode == RESULT_OK)
		{
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final String PROFILE_STATE_KEY = "editmode";
	private static final int DIALOG_CONFIRM_LEAVE_PROFILE_EDIT = 1;

	private Bundle createProfileArguments()
	{
		Bundle args = new Bundle();
		// Each fragment receives a new UserProfile built from the field, not the field itself.
		args.putParcelable("userprofile", new UserProfile(profile));
		args.putParcelable("qualifications", getIntent().getParcelableExtra("qualifications"));
		args.putParcelable("sports", getIntent().getParcelableExtra("sports"));
		return args;
	}

	/**
	 * Starts the action mode, greys both images with a zero-saturation colour filter and sends
	 * their taps to ProfileEditFragment's image pickers; the header edit label appears only when
	 * the profile has no header image yet.
	 */
	private void enterEditMode()
	{
		editButton.setVisibility(View.GONE);

		// start edit action mode
		actionMode = startSupportActionMode(this);
		actionMode.setTitle(R.string.Profil_bearbeiten);

		ColorMatrix grayScale = new ColorMatrix();
		grayScale.setSaturation(0);
		ColorMatrixColorFilter gsFilter = new ColorMatrixColorFilter(grayScale);

		profileImage.setColorFilter(gsFilter);
		profileImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findFragment(ProfileEditFragment.class).pickProfileImage(profileImage);
			}
		});

		headerImage.setColorFilter(gsFilter);
		headerImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findFragment(ProfileEditFragment.class).pickBackgroundImage(headerImage, headerEditLabel);
			}
		});
		if(!profile.hasHeaderImage())
		{
			headerEditLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Undoes enterEditMode: it pops the edit fragment, restores the button, filters, click
	 * handlers and label, and finishes the action mode.
	 */
	private void exitEditMode()
	{
		getSupportFragmentManager().popBackStack(); // remove ProfileEditFragment
		editButton.setVisibility(View.VISIBLE);
		profileImage.setColorFilter(null);
		profileImage.setOnClickListener(null);
		headerImage.setColorFilter(null);
		headerImage.setOnClickListener(null);
		headerEditLabel.setVisibility(View.GONE);
		if(actionMode != null)
		{
			// The tag marks this finish as coming from code, so onDestroyActionMode, which finish
			// runs, skips the unsaved-changes check and does not call back into exitEditMode.
			actionMode.setTag(true);
			actionMode.finish();
			actionMode = null;
		}

		setToolbarTitle(profile.getName());
		// Runs after actionMode is cleared, so updateImages falls back to the stored profile and
		// drops any previewed picks.
		updateImages(); // reset to old image
	}

	/**
	 * Hands both the current and the edited profile to ProfileSaveFragment; does nothing when
	 * there is no edit fragment or no edited profile, and does not leave edit mode by itself.
	 */
	public void saveChanges()
	{
		ProfileEditFragment editFragment = findFragment(ProfileEditFragment.class);
		if(editFragment != null)
		{
			UserProfile editedProfile = editFragment.getProfile();
			if(editedProfile != null)
			{

				getEditorFragment().saveProfile(profile, editedProfile);
			}
		}
	}

	/**
	 * TaskRunner builds the own-profile intent; its callback finishes this activity and starts the
	 * new one without animation, and also suppresses the exit transition when asked to.
	 */
	private void restartActivity(final boolean overwritePendingTransition)
	{
		TaskRunner.execute(new TaskRunner.Task<Intent>()
				{
					@Override
					public Intent run(AsyncTaskBase<Void, Void, Intent> task)
					{
						return CommunityLink.ownProfileIntent(CommunityProfileActivity.this);
					}
				},
				new TaskRunner.Callback<Intent>()
				{

					@Override
					public void onResult(Intent intent)
					{
						CommunityProfileActivity.this.finish();
						if(overwritePendingTransition)
						{
							CommunityProfileActivity.this.overridePendingTransition(0, 0);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						CommunityProfileActivity.this.startActivity(intent);
					}
				});
	}

	@Override
	public void onRestartRequested()
	{
		restartActivity(true);
	}

	private void updateImages()
	{
		ProfileEditFragment editFragment;
		// In edit mode the edit fragment's profile takes priority, so picked but unsaved images
		// are previewed; outside edit mode, or when that profile is null, the stored profile is
		// used.
		UserProfile effectiveProfile = (actionMode != null &&
				(editFragment = findFragment(ProfileEditFragment.class)) != null) ? editFragment.getProfile() : null;
		if(effectiveProfile == null)
		{
			effectiveProfile = profile;
		}

		if(effectiveProfile.hasHeaderImage())
		{
			ImageLoader.displayImage(this, effectiveProfile.getHeaderImage(), headerImage);
		}
		else
		{
			headerImage.setImageResource(0);
		}

		if(effectiveProfile.hasProfileImage())
		{
			ImageLoader.displayThumbnail(this, effectiveProfile.getProfileImage(), profileImage);
		}
		else
		{
			profileImage.setImageResource(R.drawable.default_user);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("userprofile", profile);
		outState.putBoolean(PROFILE_STATE_KEY, actionMode != null);
	}

	private ProfileSaveFragment getEditorFragment()
	{
		return findFragment(ProfileSaveFragment.class);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, final Menu menu)
	{
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.save_menu_item:
				saveChanges();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// A null tag means the user closed the action mode. If the edited profile differs from the
		// stored one, a save dialog answers through onDialogResult; otherwise edit mode closes
		// directly.
		if(mode.getTag() == null)
		{
			ProfileEditFragment editFragment = findFragment(ProfileEditFragment.class);
			if(editFragment != null && editFragment.getProfile() != null && editFragment.getProfile().differsFrom(profile))
			{
				ListDialogBuilder builder = ListDialogBuilder.create()
						.setTitle(R.string.Bearbeitung_beenden)
						.setMessage(R.string.Aenderungen_speichern_)
						.setPositiveButton(R.string.yes)
						.setNegativeButton(R.string.no);
				showDialogWithListener(DIALOG_CONFIRM_LEAVE_PROFILE_EDIT, builder);
			}
			else
			{
				exitEditMode();
			}
		}
	}

	@Override
	public void onSyncRequired()
	{
		startSync();
	}

	/**
	 * Acts only when the application theme read from the package manager is AppThemeFullLight; if
	 * that lookup fails, the theme stays 0 and nothing changes. ImageButton children of the
	 * toolbar are tinted with MULTIPLY, and the sync and settings icons switch to white variants
	 * for oa_white and to black ones otherwise.
	 */
	private void applyToolbarTheme(int colorResId)
	{
		int theme = 0;
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			theme = packageInfo.applicationInfo.theme;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(theme == R.style.AppThemeFullLight)
		{
			// Theme specific colors
			Toolbar toolbar = getToolbar();
			if(toolbar != null)
			{
				int color = ContextCompat.getColor(this, colorResId);

				for(int i = 0; i < toolbar.getChildCount(); i++)
				{
					View toolbarItem = toolbar.getChildAt(i);
					if(toolbarItem instanceof ImageButton)
					{
						((ImageButton) toolbarItem).getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					}
				}
			}

			if(menu != null)
			{
				boolean isOneOfDarkColors = colorResId == R.color.oa_white;
				MenuItem item = menu.findItem(R.id.sync_menu_item);
				if(item != null)
				{
					item.setIcon(isOneOfDarkColors ?
							R.drawable.ic_material_sync_white :
							R.drawable.ic_material_sync_black);
				}
				MenuItem item2 = menu.findItem(R.id.settings_menu_item);
				if(item2 != null)
				{
					item2.setIcon(isOneOfDarkColors ?
							R.drawable.ic_material_settings_white :
							R.drawable.ic_material_settings_black);
				}
			}
		}
	}

	/**
	 * Ties the profile image to the header collapse: while the app bar collapses, the image moves
	 * down in proportion; once the bar is fully collapsed, the image is set to its full shift and
	 * then moves up with the scroll view content.
	 */
	private class HeaderScrollListener implements AppBarLayout.OnOffsetChangedListener, NestedScrollView.OnScrollChangeListener
	{
		/**
		 * Full downward shift of the profile image: half its height plus fab_margin, or plus half
		 * of fab_margin before Lollipop.
		 */
		private float fabTranslation;
		/**
		 * Header scroll pixels per pixel of image shift; for example, a scroll range of 300 and a
		 * fabTranslation of 100 give 3.
		 */
		private float collapseRatio;

		private AppBarLayout appBar;
		private NestedScrollView scrollView;

		private boolean collapsed = false;
		private int totalScrollRange = 0;

		/**
		 * Listeners are registered on the first global layout, when the profile image height that
		 * onOffsetChanged needs is known; the layout listener then removes itself so this runs
		 * once.
		 */
		private void attach(AppBarLayout appBar, NestedScrollView scrollView)
		{
			this.appBar = appBar;
			this.scrollView = scrollView;

			profileImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					HeaderScrollListener.this.appBar.addOnOffsetChangedListener(HeaderScrollListener.this);
					HeaderScrollListener.this.scrollView.setOnScrollChangeListener(HeaderScrollListener.this);

					HeaderScrollListener.this.appBar.setExpanded(true);
					HeaderScrollListener.this.scrollView.scrollTo(0, 0);

					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						profileImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else
					{
						profileImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}

		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
		{
			// Measurements are taken on the first offset event and taken again on later events
			// while the scroll range is still 0.
			if(totalScrollRange == 0)
			{
				totalScrollRange = appBarLayout.getTotalScrollRange();
				fabTranslation = profileImage.getHeight() / 2.0f;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					fabTranslation += getResources().getDimension(R.dimen.fab_margin);
				}
				else
				{
					fabTranslation += getResources().getDimension(R.dimen.fab_margin) / 2.0f;
				}

				collapseRatio = (float) totalScrollRange / fabTranslation;
			}

			int range = Math.abs(verticalOffset);

			if(range < totalScrollRange)
			{
				if(collapsed)
				{
					collapsed = false;
					applyToolbarTheme(R.color.oa_white);

					profileImage.bringToFront();
				}
				// With a ratio of 3, an offset of -150 gives a range of 150 and shifts the image
				// by 50 pixels.
				profileImage.setTranslationY(range / collapseRatio);
			}
			else if(!collapsed)
			{
				// Reached once per full collapse: the toolbar switches to the dark colour, the app
				// bar is drawn above the image, and the image sits at its full shift.
				applyToolbarTheme(R.color.oa_black);

				appBarLayout.bringToFront();
				profileImage.setTranslationY(fabTranslation);

				collapsed = true;

				// Applies the current scroll position right away instead of waiting for the next
				// scroll event.
				onScrollChange(scrollView, scrollView.getScrollX(), scrollView.getScrollY(), scrollView.getScrollX(), scrollView.getScrollY());
			}
		}

		@Override
		public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
		{
			if(collapsed)
			{
				// While the bar is collapsed, the image moves up as the content scrolls: a scrollY
				// of 40 with a fabTranslation of 100 gives 60.
				profileImage.setTranslationY(fabTranslation - scrollY);
			}
		}
	}
}
