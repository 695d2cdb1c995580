/*
 * Holds one menu screen's layout as fixed values read through getters, and carries it between
 * Android components as a Parcelable. The eight fields are written to a Parcel in a fixed order,
 * and the CREATOR reads them back in that same order into a new instance. A change on either side
 * must be made on the other too, or every later field is read from the wrong slot.
 */
package de.mirorix.application;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The layout of a menu screen: background image, whether the navigation sits on top, whether the
 * footer shows, the list layout, the top spacing (icon grid height) and bottom spacing (footer
 * height) in percent of the screen, the table style and whether the layout has fixed heights
 * instead of weighted ones.
 */
public class FooterConfig implements Parcelable {

    private final int backgroundImage;
    private final boolean navbarOnTop;
    private final boolean footerVisible;
    private final ListLayoutType layoutType;
    private final float iconGridHeight;
    private final float footerHeight;
    private final int tableStyle;
    private final boolean fixedLayout;

    public FooterConfig(int backgroundImage, boolean navbarOnTop, boolean footerVisible, ListLayoutType layoutType,
                        float iconGridHeight, float footerHeight, int tableStyle, boolean fixedLayout) {
        this.backgroundImage = backgroundImage;
        this.navbarOnTop = navbarOnTop;
        this.footerVisible = footerVisible;
        this.layoutType = layoutType;
        this.iconGridHeight = iconGridHeight;
        this.footerHeight = footerHeight;
        this.tableStyle = tableStyle;
        this.fixedLayout = fixedLayout;
    }

    /**
     * Shorter form for weighted layouts: fixedLayout is always false here.
     */
    public FooterConfig(int backgroundImage, boolean navbarOnTop, boolean footerVisible, ListLayoutType layoutType,
                        float iconGridHeight, float footerHeight, int tableStyle) {
        this(backgroundImage, navbarOnTop, footerVisible, layoutType, iconGridHeight, footerHeight, tableStyle, false);
    }

    public int getBackgroundImage() {
        return backgroundImage;
    }

    public boolean isNavbarOnTop() {
        return navbarOnTop;
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    public ListLayoutType getLayoutType() {
        return layoutType;
    }

    public float getIconGridHeight() {
        return iconGridHeight;
    }

    public float getFooterHeight() {
        return footerHeight;
    }

    public int getTableStyle() {
        return tableStyle;
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the format that createFromParcel reads back. Booleans go out as ints
        // 1 or 0, because each is read back as readInt() != 0.
        out.writeInt(backgroundImage);
        out.writeInt(navbarOnTop ? 1 : 0);
        out.writeInt(footerVisible ? 1 : 0);
        // A null layout type is written as a null string and read back as null. Otherwise the
        // constant's name is stored, and a name that no longer matches a ListLayoutType constant
        // makes valueOf throw IllegalArgumentException on reading.
        out.writeString(layoutType != null ? layoutType.name() : null);
        out.writeFloat(iconGridHeight);
        out.writeFloat(footerHeight);
        out.writeInt(tableStyle);
        out.writeInt(fixedLayout ? 1 : 0);
    }

    public static final Creator<FooterConfig> CREATOR = new Creator<FooterConfig>() {
        @Override
        public FooterConfig createFromParcel(Parcel in) {
            int backgroundImage = in.readInt();
            boolean navbarOnTop = in.readInt() != 0;
            boolean footerVisible = in.readInt() != 0;
            String layout = in.readString();
            // Java evaluates arguments left to right, so the inline reads of two floats and two
            // ints follow the order writeToParcel used: icon grid height, footer height, table
            // style, fixed flag.
            return new FooterConfig(backgroundImage, navbarOnTop, footerVisible,
                    layout != null ? ListLayoutType.valueOf(layout) : null,
                    in.readFloat(), in.readFloat(), in.readInt(), in.readInt() != 0);
        }

        @Override
        public FooterConfig[] newArray(int size) {
            return new FooterConfig[size];
        }
    };
}
