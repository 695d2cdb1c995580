package de.mirorix.fragments;

import android.support.v4.app.Fragment;

/**
 * The content panel's name for {@link PanelDrawerListener}: hides the other panel drawer while
 * the content panel is open.
 */
public class DrawerStateListener extends PanelDrawerListener
{
    public DrawerStateListener(Fragment containerFragment, int otherDrawerId)
    {
        super(containerFragment, otherDrawerId);
    }
}
