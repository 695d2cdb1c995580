package de.mirorix.deeplink;

/**
 * Callbacks of the navigation menus.
 */
public final class NavigationItemAdapter {

    /**
     * Implemented by navigation screens: opens a picked entry (its link or its sub menu).
     */
    public interface OnNavigationItemListener extends IntentRouter.ItemClickListener {

        void openNavigationItem(MenuItem2 navigationItem);

        @Override
        default void onItemClick(MenuItem2 item) {
            openNavigationItem(item);
        }
    }

    private NavigationItemAdapter() {
    }
}
