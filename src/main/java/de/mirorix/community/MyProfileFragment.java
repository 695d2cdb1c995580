/*
 * Shows a community user's profile, passed in the arguments as a parcelable under "userprofile",
 * along with "sports" and "qualifications" catalogs used to resolve the profile's ids.
 * onCreateView caches the view references and then calls bindProfile. bindProfile fills in the
 * counts, the text fields, the activity tags, the qualification columns and the social icons. For
 * the user's own profile, counts come from local baskets through a background task once a sync has
 * happened. Before the first sync, tapping a count asks the host, which must implement
 * MyProfileFragmentListener, to start one. Each count view keeps its number in its tag, and one
 * shared click listener reads that tag to show a "none yet" message or open DetailListTabActivity.
 */
package de.mirorix.community;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.views.Separator;
import com.outdooractive.framework.views.TagCloudView;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.image.ImageLoader;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.Property;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.sync.SyncManager;
import de.mirorix.tourplanner.Activity2;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyProfileFragment extends BaseFragment
{
	private TextView                    aboutMeView;
	private TextView                    homebaseView;
	private TextView                    townView;
	private TextView                    writesToView;
	private TextView                    sourceView;
	private TextView                    tourCountView;
	private TextView                    conditionCountView;
	private TextView                    commentCountView;
	private TextView                    purchaseCountView;
	/**
	 * A plain View rather than a Separator; it stays hidden until the own-profile task returns
	 * four counts.
	 */
	private View                        purchaseSeparator;
	private TextView                    websiteView;
	private ImageView                   sourceFaviconView;
	private ImageView                   townIconView;
	private TagCloudView                activitiesView;
	private LinearLayout                qualificationsView;
	private LinearLayout                qualificationsView2;
	private TagCloudView                socialView;
	private Separator                   activitiesSeparator;
	private Separator                   qualificationsSeparator;
	private Separator                   websiteSeparator;
	private Separator                   socialSeparator;
	/**
	 * At most one count load is kept; bindProfile cancels the previous one before replacing it,
	 * and onDestroyView cancels and clears it.
	 */
	private AsyncTaskBase<Void, Void, int[]> loadTask;
	/**
	 * Set in onAttach from the host context and cleared in onDetach.
	 */
	private MyProfileFragmentListener   listener;

	/**
	 * Implemented by the hosting activity; called when an own-profile count is tapped before any
	 * sync and no sync is running.
	 */
	public static interface MyProfileFragmentListener
	{
		public void onSyncRequired();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_myprofile, container, false);
		aboutMeView = (TextView) view.findViewById(R.id.aboutme);
		homebaseView = (TextView) view.findViewById(R.id.homebase);
		townView = (TextView) view.findViewById(R.id.town);
		writesToView = (TextView) view.findViewById(R.id.schreibtfuer);
		sourceView = (TextView) view.findViewById(R.id.source);
		websiteView = (TextView) view.findViewById(R.id.website);
		sourceFaviconView = (ImageView) view.findViewById(R.id.image_source_favicon_icon);
		townIconView = (ImageView) view.findViewById(R.id.image_townicon);
		purchaseCountView = (TextView) view.findViewById(R.id.purchasecount);
		// The purchase row starts hidden; only the own-profile task with four results makes it
		// visible.
		purchaseCountView.setVisibility(View.GONE);
		purchaseSeparator = view.findViewById(R.id.purchasecount_separator);
		purchaseSeparator.setVisibility(View.GONE);
		tourCountView = (TextView) view.findViewById(R.id.tourcount);
		conditionCountView = (TextView) view.findViewById(R.id.conditioncount);
		commentCountView = (TextView) view.findViewById(R.id.commentcount);
		activitiesView = (TagCloudView) view.findViewById(R.id.activities);
		qualificationsView = (LinearLayout) view.findViewById(R.id.qualifications);
		qualificationsView2 = (LinearLayout) view.findViewById(R.id.qualifications2);
		socialView = (TagCloudView) view.findViewById(R.id.social);
		activitiesSeparator = (Separator) view.findViewById(R.id.separator_activities);
		qualificationsSeparator = (Separator) view.findViewById(R.id.separator_qualifications);
		websiteSeparator = (Separator) view.findViewById(R.id.separator_website);
		socialSeparator = (Separator) view.findViewById(R.id.separator_social);
		// Without arguments nothing is bound and the views keep their layout defaults; bindProfile
		// also reads "sports" and "qualifications" from this same bundle.
		if (getArguments() != null)
		{
			UserProfile profile = getArguments().getParcelable("userprofile");
			bindProfile(profile);
		}
		return view;
	}

	/**
	 * Opens the list activity on a local basket: the basket id and tree type name tell it which
	 * stored items to show under headerText.
	 */
	private void startDetailList(BasketType basketType, TreeType treeType, String headerText)
	{
		Intent intent = new Intent(getActivity(), DetailListTabActivity.class);
		intent.putExtra("ACTIVITY_MODE", 12);
		intent.putExtra("basket_id", basketType.getId());
		ActivityHelper.putHeaderText(intent, headerText);
		intent.putExtra("treeType", treeType.name());
		intent.putExtra("ACTIVITY_RESULT_KEY", 433);
		startActivity(intent);
	}

	/**
	 * Opens the list activity on another user's content held on the server. Tours and conditions
	 * pass a full URL, made of the client's base URL plus the user-specific path. Comments pass
	 * only the user id. Each header is a label, a joining string and the profile's display name.
	 */
	private void startDetailListForProfile(OoiType me, UserProfile profile)
	{
		ApiClient httpClient = new ApiClient(getHostContext());
		Intent intent = new Intent(getHostContext(), DetailListTabActivity.class);
		switch (me)
		{
		case CONDITION:
			intent.putExtra("ACTIVITY_MODE", 14);
			intent.putExtra("idListRequest", httpClient.getBaseUrl().concat(httpClient.getUserConditionsPath(profile.getId())));
			ActivityHelper.putHeaderText(intent, getString(R.string.Aktuelle_Bedingungen).concat(getString(R.string._von_)).concat(profile.getDisplayName()));
			break;
		case COMMENT:
			intent.putExtra("ACTIVITY_MODE", 16);
			intent.putExtra("userId", profile.getId());
			ActivityHelper.putHeaderText(intent, getString(R.string.Kommentare).concat(getString(R.string._von_)).concat(profile.getDisplayName()));
			break;
		case TOUR:
			intent.putExtra("ACTIVITY_MODE", 14);
			intent.putExtra("idListRequest", httpClient.getBaseUrl().concat(httpClient.getUserToursPath(profile.getId())));
			intent.putExtra("treeType", TreeType.TOUR.name());
			ActivityHelper.putHeaderText(intent, getString(R.string.Touren).concat(getString(R.string._von_)).concat(profile.getDisplayName()));
			break;
		}
		intent.putExtra("ACTIVITY_RESULT_KEY", 433);
		startActivity(intent);
	}

	/**
	 * Renders "label (count)" with Locale.ENGLISH so the number keeps ASCII digits, e.g. a count
	 * of 5 gives "label (5)". The count goes into the tag only when a listener is given, and
	 * createCountClickListener ignores taps on views without a tag.
	 */
	private void setCountText(TextView view, int stringResId, int count, View.OnClickListener clickListener)
	{
		view.setText(String.format(Locale.ENGLISH, "%s (%d)", getString(stringResId), count));
		if (clickListener != null)
		{
			view.setClickable(true);
			view.setOnClickListener(clickListener);
			view.setTag(Integer.valueOf(count));
		}
		else
		{
			view.setClickable(false);
		}
	}

	/**
	 * A null profile leaves every view as inflated.
	 */
	private void bindProfile(final UserProfile profile)
	{
		if (profile != null)
		{
			if (CommunityProfileActivity.isOwnProfile(profile))
			{
				// A positive last sync time means local baskets are filled, so own counts are read
				// from them instead of from the profile's stored numbers.
				if (AppSettings.getInstance().getLastSyncTime() > 0)
				{
					if (loadTask != null)
					{
						// Cancelling the earlier load keeps a stale result from overwriting the
						// counts being bound now.
						loadTask.cancel(false);
					}
					loadTask = new AsyncTaskBase<Void, Void, int[]>()
					{

						@Override
						protected int[] doInBackground(Void... nothing)
						{
							// The order of the basket types sets the result indexes: 0 tours, 1
							// conditions, 2 comments, and 3 purchases when requested.
							if (profile.hasPurchases())
							{
								return BasketHelper.getBasketManager(MyProfileFragment.this.getActivity()).getCounts(BasketType.OWNTOURS, BasketType.MYCONDITIONS, BasketType.MYCOMMENTS, BasketType.OWNPURCHASES);
							}

							return BasketHelper.getBasketManager(MyProfileFragment.this.getActivity()).getCounts(BasketType.OWNTOURS, BasketType.MYCONDITIONS, BasketType.MYCOMMENTS);
						}

						@Override
						protected void onPostExecute(int[] result)
						{
							// A missing or short result leaves the count views untouched.
							if (result == null || (result.length < 3))
							{
								return;
							}
							View.OnClickListener onClickListener = createCountClickListener(profile);

							setCountText(tourCountView, R.string.Meine_Touren, result[0], onClickListener);
							setCountText(conditionCountView, R.string.Meine_aktuellen_Bedingungen, result[1], onClickListener);
							setCountText(commentCountView, R.string.Meine_Kommentare, result[2], onClickListener);

							// A length of four only comes from the hasPurchases branch, so this is
							// the only path that shows the purchase row.
							if (result.length == 4)
							{
								purchaseSeparator.setVisibility(View.VISIBLE);
								purchaseCountView.setVisibility(View.VISIBLE);
								setCountText(purchaseCountView, R.string.Einkaeufe, result[3], onClickListener);
							}
						}
					};
					loadTask.startTask();
				}
				else
				{
					// Before the first sync the counts come from the profile itself. The listener
					// does not look at the tag; every tap requests a sync unless one is already in
					// progress.
					OnClickListener onClickListener = new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if(!SyncManager.isSyncInProgress())
							{
							    listener.onSyncRequired();
							}
						}
					};
					setCountText(tourCountView, R.string.Meine_Touren, profile.getTourCount(), onClickListener);
					setCountText(conditionCountView, R.string.Meine_aktuellen_Bedingungen, profile.getConditionCount(), onClickListener);
					setCountText(commentCountView, R.string.Meine_Kommentare, profile.getCommentCount(), onClickListener);
				}
			}
			else
			{
				// For another user the generic labels are used, and taps lead to server-backed
				// lists through createCountClickListener.
				View.OnClickListener onClickListener = createCountClickListener(profile);

				setCountText(tourCountView, R.string.Touren, profile.getTourCount(), onClickListener);
				setCountText(conditionCountView, R.string.Aktuelle_Bedingungen, profile.getConditionCount(), onClickListener);
				setCountText(commentCountView, R.string.Kommentare, profile.getCommentCount(), onClickListener);
			}

			activitiesSeparator.setText(getString(R.string.Lieblingsaktivitaeten));
			qualificationsSeparator.setText(getString(R.string.Besondere_Qualifikationen));
			websiteSeparator.setText(getString(R.string.Webseite));
			socialSeparator.setText(getString(R.string.soziale_profile));

			aboutMeView.setText(profile.getAboutMe());

			// The town row, icon included, is hidden whenever StringUtils.isNotEmpty rejects the
			// town.
			if (!StringUtils.isNotEmpty(profile.getTown()))
			{
				townIconView.setVisibility(View.GONE);
				townView.setVisibility(View.GONE);
			}
			else
			{
				townIconView.setImageResource(R.drawable.icon_position);
				townView.setText(profile.getTown());
			}

			// The home region id is looked up in the offline region data; an id it cannot find
			// hides the line.
			Region region = OfflineDataManager.getInstance(getContext()).getUpdater().findRegionById(profile.getHomeRegionId());
			if (region != null)
			{
				String text = getString(R.string.Heimatregion) + ": " + region.getName();
				homebaseView.setText(text);
			}
			else
			{
				homebaseView.setVisibility(View.GONE);
			}

			writesToView.setText(getString(R.string.Schreibt));
			sourceView.setText(profile.getSource());

			if (profile.hasSourceFavicon())
			{
				ImageLoader.displayImage(getHostContext(), profile.getSourceFaviconUrl(), sourceFaviconView);
			}
			else
			{
				sourceFaviconView.setVisibility(View.GONE);
			}

			// An empty website hides both the link and its separator; otherwise a tap opens the
			// address as an ACTION_VIEW intent through ActivityHelper.
			if (profile.getWebsite().isEmpty())
			{
				websiteView.setVisibility(View.GONE);
				websiteSeparator.setVisibility(View.GONE);
			}
			else
			{
				websiteView.setText(profile.getWebsite());
				websiteView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(profile.getWebsite()));
						ActivityHelper.startFragmentActivitySafely(MyProfileFragment.this, intent);
					}
				});
			}

			// Profile ids are resolved against these catalogs; ids with no match are skipped, and
			// a missing catalog or empty list hides the section's separator.
			ActivityTree sports       = getArguments().getParcelable("sports");
			Property qualifications 	= getArguments().getParcelable("qualifications");
			List<String> myActivities 	= profile.getActivities();
			if (sports == null || myActivities.isEmpty())
			{
				activitiesSeparator.setVisibility(View.GONE);
			}
			else
			{
				// Each resolved activity becomes one inflated tag item with an icon loaded from
				// the ImageUrlBuilder URL and the activity title.
				for (int i = 0; i < myActivities.size(); i++)
				{
					Activity2 activity = sports.findById(myActivities.get(i));

					if (activity != null)
					{
						View tagItem     = View.inflate(getContext(), R.layout.tagcloud_activities, null);
						ImageView tagImage = (ImageView) tagItem.findViewById(R.id.tagImageView);
						ImageUrlBuilder urlBuilder = new ImageUrlBuilder(activity.getIconId());
						ImageLoader.displayImage(getContext(), urlBuilder.getUrl(), tagImage);
						TextView tagText = (TextView) tagItem.findViewById(R.id.tagTextView);
						tagText.setText(activity.getTitle());
						activitiesView.addView(tagItem);
					}
				}
			}

			ArrayList<Integer> myQualifications = profile.getQualifications();
			if (qualifications == null || myQualifications.isEmpty())
			{
				qualificationsSeparator.setVisibility(View.GONE);
			}
			else
			{
				// Two separate roots so the qualifications can be split over the two column
				// layouts.
				MenuTreeNode rootMenuTree = new MenuTreeNode(null, -1);
				MenuTreeNode rootMenuTree2 = new MenuTreeNode(null, -2);
				Property property;
				// i is the position in the profile's list, unresolved ids included. In landscape
				// the ids [a, b, c] put a and c in the first column and b in the second. If b does
				// not resolve, the second column stays empty and is hidden.
				for (int i = 0; i < myQualifications.size(); i++)
				{
					property = qualifications.findById(myQualifications.get(i));
					if (property != null)
					{
						MenuTreeNode child = new MenuTreeNode(property.getText(), property.getId());
						child.setSelectable(false);
						// in landscape every second qualification goes into the second column
						if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (i % 2 == 1))
						{
							rootMenuTree2.addChild(child);
						}
						else
						{
							rootMenuTree.addChild(child);
						}
					}
				}
				// The first column is always rendered; the second only when it received a child,
				// so in portrait it is always hidden.
				DialogFactory.with(getActivity()).setMenuTree(rootMenuTree).setCompact(true).showIn(qualificationsView);
				if (rootMenuTree2.getChildCount() > 0)
				{
					DialogFactory.with(getActivity()).setMenuTree(rootMenuTree2).setCompact(true).showIn(qualificationsView2);
				}
				else
				{
					qualificationsView2.setVisibility(View.GONE);
				}
			}

			// Each of the seven networks gets an icon only when its URL is non-empty, see
			// addSocialIcon.
			if (profile.hasSocialProfiles())
			{
				addSocialIcon(profile.getGoogleUrl(), R.drawable.icon_google);
				addSocialIcon(profile.getFacebookUrl(), R.drawable.icon_facebook);
				addSocialIcon(profile.getTwitterUrl(), R.drawable.icon_twitter);
				addSocialIcon(profile.getInstagramUrl(), R.drawable.icon_instagram);
				addSocialIcon(profile.getYoutubeUrl(), R.drawable.icon_youtube);
				addSocialIcon(profile.getXingUrl(), R.drawable.icon_xing);
				addSocialIcon(profile.getLinkedInUrl(), R.drawable.icon_linked_in);
			}
			else
			{
				socialSeparator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Inflates one social tag whose icon opens url as an ACTION_VIEW intent; a null or empty url
	 * adds nothing.
	 */
	private void addSocialIcon(final String url, @DrawableRes int iconId)
	{
		if (StringUtils.isNotEmpty(url))
		{
			View tagItem = View.inflate(getContext(), R.layout.tagcloud_socialprofiles, null);
			ImageView tagImage = (ImageView) tagItem.findViewById(R.id.tagImageView);
			tagImage.setImageResource(iconId);
			tagImage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					ActivityHelper.startFragmentActivitySafely(MyProfileFragment.this, intent);
				}
			});
			socialView.addView(tagItem);
		}
	}

	/**
	 * One listener serves all count views and tells them apart by identity. The tag set by
	 * setCountText gives the count, and views without a tag are ignored.
	 */
	private View.OnClickListener createCountClickListener(final UserProfile profile)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view.getTag() == null)
				{
					return;
				}

				int count = (Integer) view.getTag();

				// Own tours open the basket even at zero, while another user's zero tours only
				// show a message.
				if (view == tourCountView)
				{
					if (CommunityProfileActivity.isOwnProfile(profile))
					{
						startDetailList(BasketType.OWNTOURS, TreeType.TOUR, getString(R.string.Touren));
					}
					else
					{
						if (count == 0)
						{
							getBaseActivity().showMessage(R.string.Es_gibt_noch_keine_Touren_);
						}
						else
						{
							startDetailListForProfile(OoiType.TOUR, profile);
						}
					}
				}

				// For conditions and comments, a zero count shows a message whether or not the
				// profile is the user's own.
				if (view == conditionCountView)
				{
					if (count == 0)
					{
						getBaseActivity().showMessage(R.string.Es_gibt_noch_keine_aktuellen_Bedingungen_);
					}
					else
					{
						if (CommunityProfileActivity.isOwnProfile(profile))
						{
							startDetailList(BasketType.MYCONDITIONS, TreeType.CONDITION, getString(R.string.Meine_aktuellen_Bedingungen));
						}
						else
						{
							startDetailListForProfile(OoiType.CONDITION, profile);
						}
					}
				}

				if (view == commentCountView)
				{
					if (count == 0)
					{
						getBaseActivity().showMessage(R.string.Es_gibt_noch_keine_Kommentare_);
					}
					else
					{
						if (CommunityProfileActivity.isOwnProfile(profile))
						{
							startDetailList(BasketType.MYCOMMENTS, TreeType.POI, getString(R.string.Meine_Kommentare));
						}
						else
						{
							startDetailListForProfile(OoiType.COMMENT, profile);
						}
					}
				}

				// Purchases open only for the user's own profile and only when it has purchases;
				// there is no zero check.
				if (view == purchaseCountView)
				{
					if (CommunityProfileActivity.isOwnProfile(profile))
					{
						if (profile.hasPurchases())
						{
							startDetailList(BasketType.OWNPURCHASES, TreeType.TOUR, getString(R.string.Einkaeufe));
						}
					}
				}
			}
		};
	}

	@Override
	public void onDestroyView()
	{
		// Cancelling and dropping the task lets a recreated view start a fresh load instead of
		// reusing one tied to the old views.
		if (loadTask != null)
		{
			loadTask.cancel(false);
			loadTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The host context must implement MyProfileFragmentListener; otherwise attaching fails
			// with a ClassCastException naming the context.
			listener = (MyProfileFragmentListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement MyProfileFragmentListener");
		}
	}

	@Override
	public void onDetach()
	{
		listener = null;
		super.onDetach();
	}
}
