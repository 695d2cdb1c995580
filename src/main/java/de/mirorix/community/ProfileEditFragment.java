/*
 * Lets the user edit a community profile: names, an about-me text, eight link fields, activities,
 * qualifications, and profile and background images. The profile is read from the arguments bundle
 * under "userprofile" when the view is first built. onResume copies it into the fields, and onStop
 * writes the edited copy back under the same key, so the arguments act as the saved state between
 * stops and restarts. Activities and qualifications are picked in GroupedMenuActivity and come
 * back through onActivityResult under request codes 3 and 4. Image changes go through a list
 * dialog. The pending view fields carry the target image from that dialog to the gallery result,
 * which arrives under 771.
 */
package de.mirorix.community;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;
import com.outdooractive.framework.views.Separator;

import de.mirorix.activities.GroupedMenuActivity;
import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.framework.InputRegistry;
import de.mirorix.image.BitmapEncoder;
import de.mirorix.image.GalleryIntents;
import de.mirorix.images.ImageInfo;
import de.mirorix.objects.Property;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.PropertyMenuBuilder;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.HashSet;

public class ProfileEditFragment extends BaseFragment {

	/**
	 * Edited in place: getProfile writes the field values into this same object, and the selection
	 * results replace its lists.
	 */
	private UserProfile userProfile;

	/**
	 * Null until onCreateView runs; getProfile and populateFields test this field to tell whether
	 * the views exist yet.
	 */
	private EditText forenameEdit;
	private EditText lastnameEdit;
	private EditText aboutMeEdit;

	/**
	 * Link fields are normalized to an https URL when read in getProfile, but populateLinks shows
	 * the stored values unchanged.
	 */
	private EditText websiteEdit;
	private EditText googleEdit;
	private EditText facebookEdit;
	private EditText twitterEdit;
	private EditText instagramEdit;
	private EditText youtubeEdit;
	private EditText xingEdit;
	private EditText linkedInEdit;

	/**
	 * Image view targeted by the open image dialog; its tag holds the ImageInfo that a removal or
	 * a gallery pick changes.
	 */
	private ImageView pendingImageView;
	/**
	 * Optional overlay shown while no image is set; null for the profile image.
	 */
	private View pendingOverlayView;

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		ContentView contentView = ContentView.inflate(
			R.layout.community_editmyprofile_fragment, inflater, container
		);

		// Reads the arguments only when setProfile has not already supplied a profile, so a
		// profile handed in directly wins, and a re-created view keeps the object edited so far.
		if (userProfile == null) {
			restoreProfile(getArguments());
		}

		InputRegistry inputRegistry = new InputRegistry(getContext());

		forenameEdit = contentView.findEditText(R.id.forename_edit);
		inputRegistry.register(forenameEdit);

		lastnameEdit = contentView.findEditText(R.id.lastname_edit);
		inputRegistry.register(lastnameEdit);

		aboutMeEdit = contentView.findEditText(R.id.aboutme_edit);
		inputRegistry.register(aboutMeEdit);

		// One heading covers both lists because both buttons sit under it.
		Separator separatorActivities = contentView.findView(R.id.separator_activities);
		separatorActivities.setText(
			getString(R.string.Aktivitaeten) + " / " + getString(R.string.Qualifikationen)
		);

		ListButton buttonActivities = contentView.findView(R.id.activities);
		buttonActivities.setOnClickListener(v -> openActivities());

		ListButton buttonQualifications = contentView.findView(R.id.select_qualifications_layout);
		buttonQualifications.setOnClickListener(v -> openQualifications());

		websiteEdit = contentView.findEditText(R.id.website_edit);
		inputRegistry.register(websiteEdit);

		googleEdit = contentView.findEditText(R.id.google_edit);
		inputRegistry.register(googleEdit);

		facebookEdit = contentView.findEditText(R.id.facebook_edit);
		inputRegistry.register(facebookEdit);

		twitterEdit = contentView.findEditText(R.id.twitter_edit);
		inputRegistry.register(twitterEdit);

		instagramEdit = contentView.findEditText(R.id.instagram_edit);
		inputRegistry.register(instagramEdit);

		youtubeEdit = contentView.findEditText(R.id.youtube_edit);
		inputRegistry.register(youtubeEdit);

		xingEdit = contentView.findEditText(R.id.xing_edit);
		inputRegistry.register(xingEdit);

		linkedInEdit = contentView.findEditText(R.id.linked_in_edit);
		inputRegistry.register(linkedInEdit);
		return contentView.getRoot();
	}

	/**
	 * Runs on every resume, so the fields are refilled from userProfile; onStop copied the typed
	 * text into it first, so edits survive a stop and restart.
	 */
	@Override
	public void onResume() {
		super.onResume();
		populateFields();
	}

	/**
	 * Needs a non-null arguments bundle, which also serves as the store that restoreProfile and
	 * getProfile read.
	 */
	@Override
	public void onStop() {
		super.onStop();
		saveProfileState(getArguments());
	}

	/**
	 * Before the views exist, or without a profile, falls back to the copy last saved in the
	 * arguments.
	 */
	public UserProfile getProfile() {
		if (forenameEdit != null && userProfile != null) {
			userProfile.setForename(forenameEdit.getText().toString());
			userProfile.setLastname(lastnameEdit.getText().toString());
			userProfile.setAboutMe(aboutMeEdit.getText().toString());
			userProfile.setWebsite(normalizeUrl(websiteEdit.getText().toString()));
			userProfile.setGoogle(normalizeUrl(googleEdit.getText().toString()));
			userProfile.setFacebook(normalizeUrl(facebookEdit.getText().toString()));
			userProfile.setTwitter(normalizeUrl(twitterEdit.getText().toString()));
			userProfile.setInstagram(normalizeUrl(instagramEdit.getText().toString()));
			userProfile.setYoutube(normalizeUrl(youtubeEdit.getText().toString()));
			userProfile.setXing(normalizeUrl(xingEdit.getText().toString()));
			userProfile.setLinkedIn(normalizeUrl(linkedInEdit.getText().toString()));
			return userProfile;
		} else {
			return getArguments().getParcelable("userprofile");
		}
	}

	private String normalizeUrl(String url) {
		if (!StringUtils.isNotEmpty(url)) {
			return "";
		}
		if (!url.trim().startsWith("http://") && !url.trim().startsWith("https://")) {
			return "https://" + url.trim();
		} else
			return url.trim();
	}

	public void setProfile(UserProfile profile) {
		if (profile != null) {
			userProfile = profile;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent pData) {
		super.onActivityResult(requestCode, resultCode, pData);

		// DetailNavigator judges success from both the result code and the returned data; every
		// branch below relies on pData being present.
		if (DetailNavigator.isResultOk(resultCode, pData)) {
			if (requestCode == 3) {
				// activities
				MenuTreeNode menuRoot = pData.getParcelableExtra("menu_tree");
				if (menuRoot != null) {
					// Replaces the whole activity list with the ids selected in the returned tree.
					userProfile.setActivities(menuRoot.getSelectedIds());
				}

			} else if (requestCode == 4) {
				// qualifications
				MenuTreeNode menuRoot = pData.getParcelableExtra("menu_tree");
				if (menuRoot != null) {
					// The tree holds only the chosen special group: what it shows is replaced by
					// its selection (false gives the leaf qualifications, true their groups), the
					// rest of the profile's qualifications and groups is kept.
					ArrayList<Integer> qualifications = new ArrayList<>(userProfile.getQualifications());
					ArrayList<Integer> groups = new ArrayList<>(userProfile.getQualificationGroups());
					// Example: the profile has [5, 7, 9], the tree's groups hold 7 and 9, and the
					// user keeps only 9. Removal leaves [5], and the final list is [5, 9].
					for (MenuTreeNode group : menuRoot.getChildren()) {
						// Integer.valueOf makes ArrayList.remove remove by value instead of by
						// index; only the first match is removed.
						groups.remove(Integer.valueOf(group.getId()));
						for (MenuTreeNode qualification : group.getChildren()) {
							qualifications.remove(Integer.valueOf(qualification.getId()));
						}
					}
					qualifications.addAll(menuRoot.getSelection(false));
					groups.addAll(menuRoot.getSelection(true));
					userProfile.setQualifications(qualifications);
					userProfile.setQualificationGroups(groups);
				}

			} else if (requestCode == 771) {
				// Result of the gallery picker started from the image dialog.
				Uri selectedImage = pData.getData();
				if (selectedImage != null) {
					applyPickedImage(selectedImage);
				}
			}
		}
	}

	/**
	 * A removed profile image falls back to the default user drawable.
	 */
	public void pickProfileImage(ImageView imageView) {
		showImageOptions(userProfile.getProfileImage(), imageView, null, R.drawable.default_user, R.string.Profilbild_aendern);
	}

	public void pickBackgroundImage(ImageView imageView, View overlayView) {
		// Placeholder 0 makes setImageResource leave the background view without an image.
		showImageOptions(userProfile.getBackgroundImage(), imageView, overlayView, 0, R.string.Hintergrundbild_aendern);
	}

	/**
	 * The delete entry is offered only when the image has content and is not already removed, so
	 * index 2 is reachable only in that case.
	 */
	private void showImageOptions(ImageInfo imageInfo, ImageView imageView, View overlayView, int placeholderResId, int title) {
		pendingImageView = imageView;
		pendingImageView.setTag(imageInfo);
		pendingOverlayView = overlayView;
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.Foto_aufnehmen));
		items.add(getString(R.string.Aus_Bibliothek_waehlen));
		if (imageInfo.hasContent() && !imageInfo.isRemoved()) {
			items.add(getString(R.string.Bild_loeschen));
		}

		showDialog(
			ListDialogBuilder.create().setTitleRes(title).setItems(items).setNegativeButton(R.string.Abbrechen).setCancelable(true),
			DialogFactory.createListener(new DialogUtils.ListCallback() {
				@Override public boolean onResult(int index, DialogUtils.ResultType resultType, Intent pData) {
					if (resultType == DialogUtils.ResultType.ITEM_SELECTED) {
						switch (DialogUtils.getSelectedIndex(pData)) {
							case 0:
								// The camera is started through GalleryIntents with this fragment
								// as the caller.
								GalleryIntents.startCamera(ProfileEditFragment.this);
								break;
							case 1:
								Intent imagePicker = GalleryIntents.createPickImageIntent();
								startActivityForResult(imagePicker, 771);
								break;
							case 2:
								// remove picture
								if (pendingImageView != null) {
									// Unlike a gallery pick, removal keeps the pending view and
									// its tag. markRemoved drops any local Uri and sets the
									// removed flag on the ImageInfo.
									pendingImageView.setImageResource(placeholderResId);
								}
								if (pendingOverlayView != null) {
									pendingOverlayView.setVisibility(View.VISIBLE);
								}
								((ImageInfo) pendingImageView.getTag()).markRemoved();
								break;
						}
					}
					return true;
				}
			})
		);
	}

	private void applyPickedImage(Uri uri) {
		// Without a pending view and its ImageInfo tag, which showImageOptions sets, the picked
		// Uri is ignored.
		if (pendingImageView != null && pendingImageView.getTag() != null) {
			Drawable drawable = BitmapEncoder.loadDrawable(getActivity(), uri);
			pendingImageView.setImageDrawable(drawable);
			((ImageInfo) pendingImageView.getTag()).setLocalUri(uri);

			// Clearing the tag and the pending references means a later result that arrives
			// without a new dialog does nothing.
			pendingImageView.setTag(null);
			pendingImageView = null;

			if (pendingOverlayView != null) {
				pendingOverlayView.setVisibility(View.GONE);
				pendingOverlayView = null;
			}
		}
	}

	/**
	 * When getProfile returns null, the previous entry in the bundle stays as it was.
	 */
	private void saveProfileState(Bundle pState) {
		UserProfile profile = getProfile();
		if (profile != null) {
			pState.putParcelable("userprofile", profile);
		}
	}

	/**
	 * setProfile ignores null, so a missing entry leaves userProfile null and populateFields then
	 * changes nothing.
	 */
	private void restoreProfile(Bundle pState) {
		UserProfile profile = pState.getParcelable("userprofile");
		setProfile(profile);
	}

	/**
	 * Logs how many activities the profile holds, then fills the fields only when both the views
	 * and the profile exist.
	 */
	private void populateFields() {
		DebugLog.logError(getClass(), "Profile: updating profile: "
			+ (userProfile != null ? userProfile.getActivities().size() : 0));

		if (forenameEdit != null && userProfile != null) {
			forenameEdit.setText(userProfile.getForename());
			lastnameEdit.setText(userProfile.getLastname());
			aboutMeEdit.setText(userProfile.getAboutMe());

			populateLinks();
		}
	}

	/**
	 * Builds a multi-select menu from the "sports" tree with the current activities preselected;
	 * without a tree nothing opens.
	 */
	private void openActivities() {
		ActivityTree tree = getArguments().getParcelable("sports");
		if (tree != null) {
			Intent intent = new Intent(getActivity(), GroupedMenuActivity.class);
			MenuTreeNode menu = tree.buildMenu(getString(R.string.Aktivitaeten), new HashSet<>(userProfile.getActivities()));
			intent.putExtra("menu_tree", menu);
			intent.putExtra("single_selection", false);
			intent.putExtra("auto_finish_selection", false);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Second step of the qualification flow: opens a menu for only the chosen special group,
	 * preselected with the current qualifications; its result returns under code 4.
	 */
	private void applyQualifications(MenuTreeNode rootNode) {
		Property rootList = getArguments().getParcelable("qualifications");

		MenuTreeNode menuRoot = PropertyMenuBuilder.buildQualificationMenu(
			getContext(), rootList, userProfile.getQualifications(), rootNode);
		if (menuRoot != null) {
			Intent intent = new Intent(getActivity(), GroupedMenuActivity.class);
			intent.putExtra("actionbar_subtitle", rootNode.getTitle());
			intent.putExtra("menu_tree", menuRoot);
			intent.putExtra("single_selection", false);
			intent.putExtra("auto_finish_selection", false);
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * Needs the views and userProfile to be set; populateFields calls it only after checking both.
	 */
	public void populateLinks() {
		websiteEdit.setText(userProfile.getWebsite());
		googleEdit.setText(userProfile.getGoogle());
		facebookEdit.setText(userProfile.getFacebook());
		twitterEdit.setText(userProfile.getTwitter());
		instagramEdit.setText(userProfile.getInstagram());
		youtubeEdit.setText(userProfile.getYoutube());
		xingEdit.setText(userProfile.getXing());
		linkedInEdit.setText(userProfile.getLinkedIn());
	}

	/**
	 * First step of the qualification flow: a dialog without checkboxes lists the special
	 * qualification groups, and the chosen node is handed on to applyQualifications.
	 */
	private void openQualifications() {
		Property rootList = getArguments().getParcelable("qualifications");
		MenuTreeNode rootNode = PropertyMenuBuilder.buildSpecialQualifications(
			getContext(), rootList
		);
		showDialog(
			ListDialogBuilder.create()
				.setTitle(getString(R.string.Besondere_Qualifikationen))
				.setNegativeButton(R.string.Abbrechen)
				.setMenuTree(rootNode)
				.setShowCheckboxes(false)
				.setCancelable(true),
			DialogFactory.createListener(new DialogUtils.ListCallback() {
				@Override
				public boolean onResult(int index, DialogUtils.ResultType resultType, Intent pData) {
					if (resultType == DialogUtils.ResultType.ITEM_SELECTED) {
						MenuTreeNode menuRoot = DialogUtils.getSelectedMenuTree(pData);
						if (menuRoot != null) {
							applyQualifications(menuRoot);
						}
					}
					return true;
				}
			})
		);
	}
}
