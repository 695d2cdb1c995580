/*
 * Defines the contract the planning host activity implements. The planning fragments cast their
 * Context to it in onAttach and report every user action, task state and message through these
 * methods.
 */
package de.mirorix.routing;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.PhotoSelectionFragment;
import de.mirorix.framework.FragmentListener;
import de.mirorix.images.RoutingRequest;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.tourplanner.ActivityTree;

import com.outdooractive.framework.menu.MenuTreeNode;

public interface TourPlanningListener extends FragmentListener, PhotoSelectionFragment.PhotoSelectionListener {

	/**
	 * Names the follow-up actions of the planner, each with the string resource shown for it.
	 */
	public enum TourAction {
		/**
		 * A message resource of 0 means the action has no string of its own.
		 */
		NONE(0),

		SAVE_TOUR(R.string.Tour_speichern),

		PUBLISH_TOUR(R.string.Tour_veroeffentlichen),

		CLOSE_TOUR_PLANNER(0);

		private int messageRes;

		private TourAction(int messageRes) {
			this.messageRes = messageRes;
		}

		public int getMessageRes() {
			return messageRes;
		}
	}

	public void onTourUpdated(RoutingRequest updated);

	public void onTourSaveRequested(RoutingRequest saved, TourAction nextAction);

	public void onMenuNodeSelected(MenuTreeNode node);

	public void onMenuNodeDisabled(MenuTreeNode node);

	public void onActivitySelected(ActivityData activity);

	public void onActivityConfigured(ActivityTree activityCatalog);

	public void onLayerChanged();

	public void onTourDeleted(RoutingRequest removed);

	public void onActionSelected(TourAction action);

	public void onActionDisabled(TourAction action);

	public void onActionHidden(TourAction action);

	public void setPublishEnabled(boolean enabled);

	public void onLoadingFinished();

	public void showToast(int messageRes);

	/** Shows a message about the tour in a dialog (the host activity's showMessage). */
	public void showMessage(int messageRes);

	public void showProgress(int messageRes);

	public void onCloseRequested();

	public void openWaypoints();

	public void openMap();
}
