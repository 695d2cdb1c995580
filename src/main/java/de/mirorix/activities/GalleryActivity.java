/*
 * Shows a swipeable full-screen pager of images given as URL strings in the intent, with an
 * optional caption per image and a toolbar, both of which slide in and out. A tap toggles both.
 * After a fresh start, or when a scroll stops while the info is shown, a handler hides them after
 * three seconds. When deletion is allowed, a removal first scrolls to a neighbour page; the item
 * is dropped from the lists only once the pager is idle again, and the adapter is then rebuilt
 * from the shortened list. Removals are reported as the activity result: the starting URL array
 * with removed entries set to null, so each entry keeps its original index.
 */
package de.mirorix.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.util.StringUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.FullscreenImageFragment;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gallery to navigate through a list of images while showing their caption and an overlay toolbar.
 */
public class GalleryActivity extends FragmentContainerActivity implements ViewPager.OnPageChangeListener
{
	private ViewPager pager;
	private TextView additionalInfoView;
	/**
	 * Backing list of the pager adapter; it shrinks as images are removed.
	 */
	private List<String> itemUrls;
	/**
	 * Either empty or exactly as long as itemUrls, so one index addresses both lists.
	 */
	private List<String> itemDescriptions;
	/**
	 * Copy of the starting URLs in which removed entries become null; it is created only when
	 * deletion is allowed.
	 */
	private String[] remainingItems;
	private List<PageScrollListener> pageScrollListeners;
	private boolean allowDeletion;
	private Handler hideHandler;
	private Runnable hideInfoRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String[] items = getIntent().getStringArrayExtra("extra_items");
		itemUrls = new ArrayList<>();
		if (items != null)
		{
			for (String item : items)
			{
				// Local file URLs containing encoded spaces are decoded before use; all other
				// strings are kept unchanged.
				if (item.startsWith("file:///") && item.contains("%20"))
				{
					String url = Uri.decode(item);
					itemUrls.add(url);
				}
				else
				{
					itemUrls.add(item);
				}
			}
		}

		String[] descriptions = getIntent().getStringArrayExtra("extra_descriptions");
		itemDescriptions = new ArrayList<>();
		// Descriptions whose count differs from the images are dropped entirely; for example, 3
		// images with 2 captions show no captions at all.
		if (descriptions != null && descriptions.length == itemUrls.size())
		{
			itemDescriptions.addAll(Arrays.asList(descriptions));
		}

		allowDeletion = getIntent().getBooleanExtra("extra_allow_deletion", false);
		if (allowDeletion)
		{
			remainingItems = new String[itemUrls.size()];
			itemUrls.toArray(remainingItems);
		}

		pager = (ViewPager) findViewById(R.id.galleryPager);
		pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
		pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		// Keeps two pages on each side of the current one alive.
		pager.setOffscreenPageLimit(2);
		additionalInfoView = (TextView) findViewById(R.id.galleryTextViewAdditional);
		additionalInfoView.setTextColor(ContextCompat.getColor(this,
				getApplicationInfo().theme == R.style.AppThemeFullLight ? R.color.oa_black : R.color.oa_white));

		if (itemDescriptions.size() == 0)
		{
			additionalInfoView.setVisibility(View.GONE);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// -1 means no start page was given, which leaves the pager on page 0.
		int index = getIntent().getIntExtra("extra_index", -1);
		if (index != -1)
		{
			pager.setCurrentItem(index);
		}

		updateDescription(pager.getCurrentItem());

		pageScrollListeners = new ArrayList<>();
		pager.addOnPageChangeListener(this);
		hideHandler = new Handler();
		hideInfoRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				hideAllInfo();
			}
		};
		// On a fresh start the info is shown and hidden after 3 s. On a restore the saved
		// visibility is reapplied, and a visible state restarts the hide timer.
		if (savedInstanceState == null)
		{
			hideHandler.postDelayed(hideInfoRunnable, 3000);
		}
		else if (savedInstanceState.getBoolean("info_visible", false))
		{
			getAppBarLayout().setVisibility(View.VISIBLE);
			additionalInfoView.setVisibility(View.VISIBLE);
			hideHandler.postDelayed(hideInfoRunnable, 3000);
		}
		else
		{
			getAppBarLayout().setVisibility(View.INVISIBLE);
			additionalInfoView.setVisibility(View.INVISIBLE);
		}

		String titleText = getIntent().getStringExtra("extra_title");
		String subTitleText = getIntent().getStringExtra("extra_subtitle");
		// A subtitle is shown alongside a title, or alone under an empty title; with neither, the
		// default gallery title is used.
		if (titleText != null && titleText.length() > 0)
		{
			setToolbarTitle(titleText);
			if (subTitleText != null && subTitleText.length() > 0)
			{
				setToolbarSubtitle(subTitleText);
			}
		}
		else if (StringUtils.hasText(subTitleText))
		{
			setToolbarTitle("");
			setToolbarSubtitle(subTitleText);
		}
		else
		{
			setToolbarTitleRes(R.string.Galerie);
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.gallery_activity;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The toolbar's visibility stands for the whole info overlay.
		outState.putBoolean("info_visible", getAppBarLayout().getVisibility() == View.VISIBLE);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.remove_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.item_remove).setVisible(allowDeletion);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.item_remove)
		{
			// The page to delete is fixed when the menu item is tapped, not when the dialog is
			// answered.
			final int currentIndex = pager.getCurrentItem();

			showDialogWithCallback(
					ListDialogBuilder.create().setMessage(R.string.Soll_dieses_Bild_entfernt_werden_).setPositiveButton(R.string.yes)
							.setNegativeButton(R.string.no),
					DialogFactory.wrapCallback(new DialogUtils.ListCallback()
					{
						@Override
						public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data)
						{
							if (resultType == DialogUtils.ResultType.POSITIVE)
							{
								// With a single image, the result is set and the gallery closes
								// without any scrolling.
								if (itemUrls.size() == 1)
								{
									removeItemAt(0);
									itemUrls.clear();
									finish();
								}
								else
								{
									// The tag marks a pending deletion; onPageScrollStateChanged
									// carries it out once this scroll settles.
									pager.setTag(currentIndex);
									// Scrolls back from the last page and forward from any other,
									// so there is always a neighbour to land on.
									if (currentIndex == pager.getAdapter().getCount() - 1)
									{
										pager.setCurrentItem(currentIndex - 1, true);
									}
									else
									{
										pager.setCurrentItem(currentIndex + 1, true);
									}
								}
							}
							return true;
						}
					}));
		}

		return super.onOptionsItemSelected(item);
	}

	private void removeItemAt(int index)
	{
		// Maps an index in the shortened itemUrls to its slot in remainingItems by skipping slots
		// already nulled. Example: with remaining [a, null, c, d] and list [a, c, d], removing
		// index 1 works like this: at i=1 the null raises index to 2, the loop ends after i=2, and
		// c is nulled.
		for (int i = 0; i < remainingItems.length && i <= index; i++)
		{
			if (remainingItems[i] == null)
			{
				index++;
			}
		}
		remainingItems[index] = null;

		// The result is replaced on every removal, so the latest one carries all removals so far.
		Intent intent = new Intent();
		intent.putExtra("extra_items", remainingItems);
		setResult(Activity.RESULT_OK, intent);
	}

	private boolean hasDescription(int index)
	{
		// Bounds are checked because pages are addressed by pager position, and the list may be
		// empty.
		return itemDescriptions.size() > 0 && index >= 0 && index < itemDescriptions.size() && itemDescriptions.get(index) != null && itemDescriptions.get(index).length() > 0;
	}

	private void updateDescription(int page)
	{
		// The text is updated for every page with a caption, but shown only while the toolbar is
		// visible; a page without a caption hides the caption view.
		if (hasDescription(page))
		{
			additionalInfoView.setText(itemDescriptions.get(page));

			if (isInfoVisible())
			{
				showDescription();
			}
		}
		else if (isInfoVisible())
		{
			hideDescription();
		}
	}

	/** A tap on the image shows or hides the information about it. */
	public void onLayerChanged()
	{
		toggleInfo();
	}

	public void toggleInfo()
	{
		if (isInfoVisible())
		{
			hideAllInfo();
		}
		else
		{
			showAllInfo();
		}
	}

	private boolean isInfoVisible()
	{
		// The toolbar's visibility decides the state, and the caption follows it.
		return getAppBarLayout() != null && getAppBarLayout().getVisibility() == View.VISIBLE;
	}

	private void showAllInfo()
	{
		showDescription();
		new ViewSlideAnimator(getAppBarLayout(), View.VISIBLE, View.VISIBLE,
				-getAppBarLayout().getHeight(), 0).start2();
	}

	private void showDescription()
	{
		// Only an INVISIBLE caption slides in; a GONE caption, set when there are no descriptions,
		// stays hidden.
		if (additionalInfoView.getVisibility() == View.INVISIBLE && hasDescription(pager.getCurrentItem()))
		{
			// Starts one own height below its resting place and slides up.
			new ViewSlideAnimator(additionalInfoView, View.VISIBLE, View.VISIBLE, additionalInfoView.getHeight(), 0).start2();
		}
	}

	private void hideAllInfo()
	{
		hideDescription();
		new ViewSlideAnimator(getAppBarLayout(), View.VISIBLE, View.INVISIBLE, 0,
				-getAppBarLayout().getHeight()).start2();
	}

	private void hideDescription()
	{
		if (additionalInfoView.getVisibility() == View.VISIBLE)
		{
			new ViewSlideAnimator(additionalInfoView, View.VISIBLE, View.INVISIBLE, 0,
					additionalInfoView.getHeight()).start2();
		}
	}

	public void addPageScrollListener(PageScrollListener listener)
	{
		// Ignored before onCreate creates the list, and a listener already present is not added
		// twice.
		if (pageScrollListeners != null && !pageScrollListeners.contains(listener))
		{
			pageScrollListeners.add(listener);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Ignore
	}

	@Override
	public void onPageSelected(int position)
	{
		updateDescription(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// A tag left by the delete dialog means the scroll to the neighbour has settled, so the
		// marked item is removed now.
		if (pager.getTag() != null && state == ViewPager.SCROLL_STATE_IDLE)
		{
			int position = (Integer) pager.getTag();
			pager.setTag(null);
			itemUrls.remove(position);
			if (itemDescriptions.size() > 0)
			{
				itemDescriptions.remove(position);
			}
			removeItemAt(position);
			// A new adapter makes the pager rebuild its pages from the shortened list.
			pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
			// Example: deleting page 2 of 3 scrolls to page 1; here position 2 is removed and the
			// count becomes 2, so page 1 is shown. Deleting page 0 of 3 scrolls to page 1; the
			// count becomes 2, and page 0 now shows the former page 1.
			pager.setCurrentItem(position == pager.getAdapter().getCount() ? (position - 1) : position);
			Toast.makeText(this, R.string.Das_Foto_wurde_entfernt_, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Listeners are notified of every state change that does not complete a pending
			// deletion.
			for (PageScrollListener scrollListener : pageScrollListeners)
			{
				if (scrollListener != null)
				{
					scrollListener.onScrollStateChange(pager.getCurrentItem(), state);
				}
			}

			// Any scroll cancels the pending hide; it is rescheduled for 3 s only when scrolling
			// stops with the info shown.
			hideHandler.removeCallbacks(hideInfoRunnable);

			if (state == ViewPager.SCROLL_STATE_IDLE && isInfoVisible())
			{
				hideHandler.postDelayed(hideInfoRunnable, 3000);
			}
		}
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter
	{
		public ImagePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return itemUrls.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// Local file and content URIs are loaded as given; anything else is first turned into
			// a full-screen image URL.
			if (itemUrls.get(position).startsWith("file:///") || itemUrls.get(position).startsWith("content://"))
			{
				return FullscreenImageFragment.newInstance(itemUrls.get(position), position);
			}
			else
			{
				ImageUrlBuilder urlBuilder = new ImageUrlBuilder(
						ImageUrlBuilder.ImageType.FULLSCREEN, itemUrls.get(position));
				return FullscreenImageFragment.newInstance(urlBuilder.getUrl(), position);
			}
		}
	}

	public interface PageScrollListener
	{
		/**
		 * Receives the pager's current page and the ViewPager scroll state.
		 */
		void onScrollStateChange(int pagerPosition, int state);
	}

	/**
	 * Slides a view vertically between two translations, setting one visibility at the start and
	 * another at the end; if cancelled, it restores the earlier visibility and translation.
	 */
	private class ViewSlideAnimator implements Animator.AnimatorListener
	{
		private View targetView;
		private int previousVisibility;
		private int targetVisibility;
		private int endVisibility;
		private float previousTranslationY;
		private float startTranslationY;
		private float endTranslationY;

		/**
		 * before is the visibility applied when the animation starts and after the one applied
		 * when it ends; start and end are translationY values in pixels.
		 */
		private ViewSlideAnimator(View anchorView, int before, int after, float start, float end)
		{
			targetView = anchorView;
			targetVisibility = before;
			endVisibility = after;
			startTranslationY = start;
			endTranslationY = end;
		}

		public void start2()
		{
			// Saved so that a cancelled animation can put the view back as it was.
			previousTranslationY = targetView.getTranslationY();
			previousVisibility = targetView.getVisibility();
			if (targetView.getVisibility() != targetVisibility)
			{
				targetView.setVisibility(targetVisibility);
			}
			targetView.setTranslationY(startTranslationY);
			// Starting from 0 means sliding out, which accelerates; sliding in from an offset
			// decelerates.
			BaseInterpolator interpolator =
					(startTranslationY == 0 ? new AccelerateInterpolator(2)
							: new DecelerateInterpolator(2));
			targetView.animate().translationY(endTranslationY)
					.setInterpolator(interpolator).setListener(this).start();
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
			// Nothing to do
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// For example, hiding sets INVISIBLE only here, so the view stays visible while it
			// moves out.
			if (targetView.getVisibility() != endVisibility)
			{
				targetView.setVisibility(endVisibility);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
			if (targetView.getVisibility() != previousVisibility)
			{
				targetView.setVisibility(previousVisibility);
			}
			targetView.setTranslationY(previousTranslationY);
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
			// Nothing to do
		}
	}
}
