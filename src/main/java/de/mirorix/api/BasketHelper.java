/*
 * Static entry point for basket operations: one lazily created BasketManager is shared by every
 * method. Helpers build a menu of target baskets, add, move and delete items, and report results
 * through OperationCallback. saveToBasket starts one delete per item, some synchronous and some
 * through CommunityActions, and a counting callback merges their results into a single success or
 * error.
 */
package de.mirorix.api;

import android.app.Activity;
import android.content.Context;

import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.community.CommunityActions;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.TourOrPoi;

import java.util.List;

public final class BasketHelper {

	/**
	 * Receives the outcome of an operation; onError gets a string resource id for the message to
	 * show.
	 */
	public interface OperationCallback {

		void onSuccess();

		void onError(final int errorMessageId);

	}

	/**
	 * Created on the first getBasketManager call and then kept, so only the first caller's context
	 * reaches BasketManager.
	 */
	private static BasketManager basketManager;

	public static BasketManager getBasketManager(final Context context) {
		if (basketManager == null) {
			basketManager = new BasketManager(context);
		}
		return basketManager;
	}

	/**
	 * The root node has no title. Children get ids 1, 2, 3 in list order, and only baskets that
	 * pass the filter use up a number, so a skipped basket leaves no gap.
	 */
	public static MenuTreeNode buildBasketMenu(final Context context, final String selectedBasketId) {
		final MenuTreeNode itemMenu = new MenuTreeNode(null, 0);

		int i = 1;
		for (final BasketItem basketItem : getBasketManager(context).getBaskets()) {
			final String basketId = basketItem.getId();
			// The currently selected basket and the recent, own tours, comments and conditions
			// lists are not offered as targets.
			if (basketId.equals(selectedBasketId) || basketItem.isType(BasketType.RECENT)
					|| basketItem.isType(BasketType.OWNTOURS) || basketItem.isType(BasketType.MYCOMMENTS)
					|| basketItem.isType(BasketType.MYCONDITIONS)) {
				continue;
			}

			final MenuTreeNode newsTreeNode = new MenuTreeNode(basketItem.getTitle(), basketId, i++);
			itemMenu.addChild(newsTreeNode);
		}
		// The create entry gets id -1 so a handler can tell it apart from basket entries, whose
		// ids start at 1.
		if (AppConfig2.canAddAndDeleteBaskets()) {
			final String newBasketName = context.getString(R.string.Neue_Liste) + " ...";
			itemMenu.addChild(new MenuTreeNode(newBasketName, -1));
		}
		return itemMenu;
	}

	public static void addToBasket(final Context context, final List<TourOrPoi> tourOrPois, final String basketId) {
		getBasketManager(context).addItems(tourOrPois, basketId);
	}

	/**
	 * Items are added to the target before they are removed from the source; the return value
	 * reflects only the removal.
	 */
	public static boolean moveToBasket(final Context context, final List<TourOrPoi> tourOrPois, final String fromBasket, final String toBasket) {
		final BasketManager basketManager = getBasketManager(context);
		basketManager.addItems(tourOrPois, toBasket);
		return basketManager.removeItems(tourOrPois, fromBasket);
	}

	public static void addToBasketCallback(final Context context, final List<TourOrPoi> tourOrPois, final String basketId,
	                                       final OperationCallback callback) {
		final BasketManager basketManager = getBasketManager(context);
		final boolean success = basketManager.removeItems(tourOrPois, basketId);
		// A null callback is allowed, and the result is then dropped.
		if (callback != null) {
			if (success) {
				callback.onSuccess();
			} else {
				callback.onError(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
			}
		}
	}

	public static void saveToBasket(final Activity activity, final List<TourOrPoi> tourOrPois,
	                                final OperationCallback callback) {
		// The counter expects one result per item, so each branch below reports once, either
		// directly or through CommunityActions.
		final CommunityActions.DeleteCallback completionCallback = createCompletionCallback(tourOrPois.size(), callback);
		final BasketManager basketManager = getBasketManager(activity);
		for (final TourOrPoi tourOrPoi : tourOrPois) {
			switch (tourOrPoi.getType()) {
				case TRACK:
				case PLANNED:
					// Local tracks and planned routes are removed in place, so success is reported
					// at once.
					basketManager.deleteItem(tourOrPoi);
					completionCallback.onSuccess();
					break;
				case CONDITION:
					CommunityActions.deleteCondition(tourOrPoi.getId(), activity, completionCallback);
					break;
				case TOUR:
					CommunityActions.deleteTour(tourOrPoi, activity, completionCallback);
					break;
				// Other types need no delete and count as success at once.
				default:
					completionCallback.onSuccess();
			}
		}
		// Runs right after the deletes are started, without waiting for the asynchronous ones to
		// report.
		basketManager.addItems(tourOrPois, basketManager.getDefaultBasketId());
	}

	// reports to the callback once all expected results have arrived
	private static CommunityActions.DeleteCallback createCompletionCallback(final int expected, final OperationCallback callback) {
		// The counters live in this anonymous instance, so each call keeps its own tally. For
		// example, with three items and one failed delete, the third result makes successes 2 plus
		// failures 1 reach 3, and onError fires once. With an empty list nothing reports, so the
		// callback is not called.
		return new CommunityActions.DeleteCallback() {

			int successes = 0;
			int failures = 0;
			final OperationCallback resultCallback = callback;

			@Override
			public void onError(final int resError) {
				++failures;
				checkFinished();
			}

			@Override
			public void onSuccess() {
				++successes;
				checkFinished();
			}

			private void checkFinished() {
				if (successes + failures >= expected && callback != null) {
					if (failures == 0) {
						resultCallback.onSuccess();
					} else {
						resultCallback.onError(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
					}
				}
			}

		};
	}

}
