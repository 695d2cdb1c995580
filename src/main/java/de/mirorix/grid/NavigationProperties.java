package de.mirorix.grid;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.application.FooterConfig;
import de.mirorix.application.ListLayoutType;
import de.mirorix.deeplink.MenuItem2;

import java.util.ArrayList;
import java.util.List;

/**
 * What a navigation fragment shows and how: the menu whose entries it lists, the layout settings
 * of the screen and the orientation. Passed to the fragment as the argument
 * "navigation_properties".
 */
public class NavigationProperties implements Parcelable
{
    /** The entries of the menu, addressed by their index. */
    public static class Menu
    {
        private final List<MenuItem2> items;

        Menu(List<MenuItem2> items)
        {
            this.items = items;
        }

        public MenuItem2 getItem(int index)
        {
            return items.get(index);
        }

        public int getCount()
        {
            return items.size();
        }
    }

    /** A share of the screen height. */
    public static class Spacing
    {
        private final float percent;

        Spacing(float percent)
        {
            this.percent = percent;
        }

        public float getPercent()
        {
            return percent;
        }
    }

    private MenuItem2 menuItem;
    private FooterConfig layoutSettings;
    /**
     * Portrait until setConfiguration is called.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Stays 0 until setConfiguration, so only landscape makes the layout wide.
     */
    private int screenWidthDp;

    public NavigationProperties()
    {
    }

    public NavigationProperties setMenuItem(MenuItem2 menuItem)
    {
        this.menuItem = menuItem;
        return this;
    }

    public NavigationProperties setLayoutSettings(FooterConfig layoutSettings)
    {
        this.layoutSettings = layoutSettings;
        return this;
    }

    /**
     * Only the orientation and the width in dp are kept. These are what goes into the parcel.
     */
    public NavigationProperties setConfiguration(Configuration configuration)
    {
        this.orientation = configuration.orientation;
        this.screenWidthDp = configuration.screenWidthDp;
        return this;
    }

    public MenuItem2 getMenuItem()
    {
        return menuItem;
    }

    public FooterConfig getLayoutSettings()
    {
        return layoutSettings;
    }

    public boolean hasItems()
    {
        return menuItem != null && menuItem.getChildCount() > 0;
    }

    /** The entries of the menu; empty without a menu. */
    public List<MenuItem2> getItems()
    {
        // Without a menu, or without children, this is a new empty list.
        return menuItem != null && menuItem.getChildren() != null ? menuItem.getChildren() : new ArrayList<MenuItem2>();
    }

    public Menu getMenu()
    {
        return new Menu(getItems());
    }

    public ListLayoutType getDisplayType()
    {
        // Without layout settings the menu is a plain list.
        return layoutSettings != null ? layoutSettings.getLayoutType() : ListLayoutType.LIST;
    }

    /** Icon grids drawn over the background image. */
    public boolean isTransparent()
    {
        return getDisplayType().isTransparentIconGrid();
    }

    /** Landscape or a wide screen (600 dp and more). */
    public boolean isWideLayout()
    {
        // A phone held upright at 411 dp is narrow. A tablet held upright at 600 dp is wide.
        return orientation == Configuration.ORIENTATION_LANDSCAPE || screenWidthDp >= 600;
    }

    /** Whether space is kept free above the menu, see {@link #getTopSpacing()}. */
    public boolean hasTopSpacing()
    {
        // A grid height of 0 or less, or no settings, keeps no space above the menu.
        return layoutSettings != null && layoutSettings.getIconGridHeight() > 0;
    }

    /** The share of the screen height above the menu, where the background image shows. */
    public Spacing getTopSpacing()
    {
        return new Spacing(layoutSettings != null ? layoutSettings.getIconGridHeight() : 0f);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of the fields here must match the order in which the parcel constructor reads
        // them.
        out.writeParcelable(menuItem, flags);
        out.writeParcelable(layoutSettings, flags);
        out.writeInt(orientation);
        out.writeInt(screenWidthDp);
    }

    private NavigationProperties(Parcel in)
    {
        // The class loaders are needed to rebuild the types that are not platform types.
        menuItem = in.readParcelable(MenuItem2.class.getClassLoader());
        layoutSettings = in.readParcelable(FooterConfig.class.getClassLoader());
        orientation = in.readInt();
        screenWidthDp = in.readInt();
    }

    public static final Creator<NavigationProperties> CREATOR = new Creator<NavigationProperties>()
    {
        @Override
        public NavigationProperties createFromParcel(Parcel in)
        {
            return new NavigationProperties(in);
        }

        @Override
        public NavigationProperties[] newArray(int size)
        {
            return new NavigationProperties[size];
        }
    };
}
