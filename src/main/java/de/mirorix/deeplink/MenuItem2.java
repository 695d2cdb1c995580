package de.mirorix.deeplink;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import de.mirorix.application.MyApplication;
import de.mirorix.image.IconDrawable;
import de.mirorix.objects.BasketType;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the app's navigation: title, link and icon (a drawable resource or an icon name).
 * A link "submenu://<n>" marks an entry whose n children form a sub menu.
 */
public class MenuItem2 implements Parcelable {

    public static final String SUBMENU_PREFIX = "submenu://";

    private String title;
    private String url;
    private int iconResId;
    private String iconName;
    private String subtitle;
    /**
     * Transient and not written to the parcel, so after unparceling getIcon loads the drawable
     * again.
     */
    private transient Drawable icon;
    private final ArrayList<MenuItem2> children = new ArrayList<>();

    public MenuItem2(String title, String url) {
        this.title = title;
        // A null link becomes "", so the link checks below never see null.
        this.url = url != null ? url : "";
    }

    public MenuItem2(String title, String url, int iconResId) {
        this(title, url);
        this.iconResId = iconResId;
    }

    public MenuItem2(String title, String url, String iconName) {
        this(title, url);
        this.iconName = iconName;
    }

    /**
     * Must read in exactly the order writeToParcel writes: title, url, iconResId, iconName,
     * subtitle, children.
     */
    protected MenuItem2(Parcel in) {
        title = in.readString();
        url = in.readString();
        iconResId = in.readInt();
        iconName = in.readString();
        subtitle = in.readString();
        in.readTypedList(children, CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeInt(iconResId);
        out.writeString(iconName);
        out.writeString(subtitle);
        // Children are written with their own writeToParcel, so the whole subtree travels in the
        // parcel.
        out.writeTypedList(children);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MenuItem2> CREATOR = new Creator<MenuItem2>() {
        @Override
        public MenuItem2 createFromParcel(Parcel in) {
            return new MenuItem2(in);
        }

        @Override
        public MenuItem2[] newArray(int size) {
            return new MenuItem2[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The title as shown in the grid: "\\n" in the configured text breaks the line.
     */
    public String getDisplayTitle() {
        // Replaces the two characters backslash and "n" with a real line break.
        return title != null ? title.replace("\\n", "\n") : null;
    }

    /**
     * The second line of an entry; entries without one show their title.
     */
    public String getSubtitle() {
        // An empty subtitle also falls back to the title.
        return subtitle != null && subtitle.length() > 0 ? subtitle : title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSelectionText() {
        return getSubtitle();
    }

    /**
     * The icon from the drawable resource or the drawable named by the icon name; null when
     * there is none. The same drawable is returned on every call.
     */
    public Drawable getIcon() {
        // Only a found drawable is cached; when none is found, the lookup runs again on every
        // call. A resource id takes precedence over the icon name.
        if (icon == null) {
            Context context = MyApplication.getAppContext();
            int resId = iconResId;
            if (resId == 0 && hasIconName()) {
                resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            }
            if (resId != 0) {
                icon = ContextCompat.getDrawable(context, resId);
            }
        }
        return icon;
    }

    public boolean hasColoredImage() {
        return getIcon() != null;
    }

    public IconDrawable getColoredImage() {
        // Each call wraps the same cached drawable in a new IconDrawable.
        return hasColoredImage() ? new IconDrawable(getIcon()) : null;
    }

    /**
     * Fixed entries are pinned; only the user's own baskets ("menu://favourites/<custom id>") are
     * not.
     */
    public boolean isPinned() {
        return !(url.startsWith("menu://favourites/") && BasketType.isCustom(url.substring("menu://favourites/".length())));
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return url;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean hasIconName() {
        return iconName != null && iconName.length() > 0;
    }

    public boolean hasSubmenu() {
        return url.startsWith(SUBMENU_PREFIX) || !children.isEmpty();
    }

    public List<MenuItem2> getChildren() {
        // Returns the live list, so changes made through it change this item.
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public MenuItem2 getChild(int index) {
        return children.get(index);
    }

    public void addChild(MenuItem2 child) {
        children.add(child);
    }

    public void addItem(MenuItem2 child) {
        addChild(child);
    }

    public int getItemCount() {
        return children.size();
    }

    public MenuItem2 getItem(int index) {
        return children.get(index);
    }

    public void insertItem(int index, MenuItem2 child) {
        children.add(index, child);
    }

    public boolean removeChild(MenuItem2 child) {
        return children.remove(child);
    }

    /**
     * The first entry in this menu or below whose link equals url, or null.
     */
    public MenuItem2 findByUrl(String url) {
        // Only descendants are searched, never this item itself.
        for (MenuItem2 item : flatten()) {
            if (item.url.equals(url)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The first entry in this menu or below whose link ends with the file name, e.g.
     * "pro_premium.html"; null when there is none.
     */
    public MenuItem2 findByFile(String fileName) {
        for (MenuItem2 item : flatten()) {
            if (item.url.endsWith("/" + fileName) || item.url.endsWith("://" + fileName)) {
                return item;
            }
        }
        return null;
    }

    public MenuItem2 findChild(String fileName) {
        return findByFile(fileName);
    }

    public MenuItem2 findByTitle(String title) {
        for (MenuItem2 item : flatten()) {
            // A null title argument throws. Entries whose title is null never match.
            if (title.equals(item.title)) {
                return item;
            }
        }
        return null;
    }

    public MenuItem2 findByUrlContaining(String part) {
        for (MenuItem2 item : flatten()) {
            if (item.url.contains(part)) {
                return item;
            }
        }
        return null;
    }

    public List<MenuItem2> findAllByUrlPrefix(String prefix) {
        List<MenuItem2> result = new ArrayList<>();
        for (MenuItem2 item : flatten()) {
            if (item.url.startsWith(prefix)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<MenuItem2> findChildrenWithPrefix(String prefix) {
        return findAllByUrlPrefix(prefix);
    }

    /**
     * All entries below this one, depth first.
     */
    private List<MenuItem2> flatten() {
        // Builds a new list on every search, in pre-order: a child comes before its own children,
        // which come before its next sibling.
        List<MenuItem2> result = new ArrayList<>();
        for (MenuItem2 child : children) {
            result.add(child);
            result.addAll(child.flatten());
        }
        return result;
    }

    @Override
    public String toString() {
        return title + " (" + url + ")";
    }
}
