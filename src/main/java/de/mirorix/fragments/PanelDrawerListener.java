package de.mirorix.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * Listens to one of the two panel drawers of a map screen and keeps the other one (given by its
 * view id in the container fragment) out of the way: while this drawer is open the other one is
 * hidden, and it comes back when this drawer is closed.
 */
@SuppressWarnings("deprecation")
public class PanelDrawerListener implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener
{
    /**
     * The fragment is held rather than its view, so the other drawer is looked up anew on each
     * event.
     */
    private final Fragment containerFragment;
    private final int otherDrawerId;

    public PanelDrawerListener(Fragment containerFragment, int otherDrawerId)
    {
        this.containerFragment = containerFragment;
        this.otherDrawerId = otherDrawerId;
    }

    @Override
    public void onDrawerOpened()
    {
        setOtherDrawerVisible(false);
    }

    @Override
    public void onDrawerClosed()
    {
        setOtherDrawerVisible(true);
    }

    private void setOtherDrawerVisible(boolean visible)
    {
        // The container's view is null before its view is created and after it is destroyed; then
        // neither drawer is touched.
        View root = containerFragment.getView();
        View other = root != null ? root.findViewById(otherDrawerId) : null;
        if (other != null)
        {
            // GONE also removes the other drawer from the layout, not only from sight.
            other.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
