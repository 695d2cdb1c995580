// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.menu;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a selection menu: a title, a numeric id and an optional string key, flags for the
 * check state, and child nodes. Menu dialogs show the tree and hand the chosen node (or the
 * whole tree with its check marks) back as the Parcelable extra "menu_tree".
 */
public class MenuTreeNode implements Parcelable {

    private final String title;
    private final String key;
    private final int id;
    private int itemId;
    private String tag;
    private String menuTree;
    private boolean checkable;
    private boolean checked;
    private boolean enabled = true;
    private boolean selectable = true;
    private MenuTreeNode parent;
    private final List<MenuTreeNode> children = new ArrayList<>();

    public MenuTreeNode(String title, int id) {
        this(title, null, id);
    }

    public MenuTreeNode(String title, String key) {
        this(title, key, 0);
    }

    public MenuTreeNode(String title, String key, int id) {
        this.title = title;
        this.key = key;
        this.id = id;
        this.itemId = id;
    }

    /**
     * Copies an options menu item with its sub menu. The item's intent may carry the extra
     * "menu_tree", which becomes {@link #getMenuTree()}.
     */
    public MenuTreeNode(MenuItem item) {
        this(item.getTitle() != null ? item.getTitle().toString() : null, null, item.getItemId());
        checkable = item.isCheckable();
        checked = item.isChecked();
        enabled = item.isEnabled();
        if (item.getIntent() != null) {
            menuTree = item.getIntent().getStringExtra("menu_tree");
        }
        if (item.hasSubMenu()) {
            Menu subMenu = item.getSubMenu();
            for (int i = 0; i < subMenu.size(); i++) {
                if (subMenu.getItem(i).isVisible()) {
                    addChild(new MenuTreeNode(subMenu.getItem(i)));
                }
            }
        }
    }

    protected MenuTreeNode(Parcel in) {
        title = in.readString();
        key = in.readString();
        id = in.readInt();
        itemId = in.readInt();
        tag = in.readString();
        menuTree = in.readString();
        checkable = in.readInt() != 0;
        checked = in.readInt() != 0;
        enabled = in.readInt() != 0;
        selectable = in.readInt() != 0;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            addChild(new MenuTreeNode(in));
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(key);
        out.writeInt(id);
        out.writeInt(itemId);
        out.writeString(tag);
        out.writeString(menuTree);
        out.writeInt(checkable ? 1 : 0);
        out.writeInt(checked ? 1 : 0);
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(selectable ? 1 : 0);
        out.writeInt(children.size());
        for (MenuTreeNode child : children) {
            child.writeToParcel(out, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MenuTreeNode> CREATOR = new Creator<MenuTreeNode>() {
        @Override
        public MenuTreeNode createFromParcel(Parcel in) {
            return new MenuTreeNode(in);
        }

        @Override
        public MenuTreeNode[] newArray(int size) {
            return new MenuTreeNode[size];
        }
    };

    public MenuTreeNode addChild(MenuTreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public MenuTreeNode getChild(int index) {
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public int getChildCount() {
        return children.size();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public List<MenuTreeNode> getChildren() {
        return children;
    }

    public MenuTreeNode getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return title;
    }

    public String getKey() {
        return key;
    }

    /** The key, or the title for nodes built without one. */
    public String getValue() {
        return key != null ? key : title;
    }

    public int getId() {
        return id;
    }

    /** The options menu item id for nodes copied from a MenuItem, else the node id. */
    public int getItemId() {
        return itemId;
    }

    /** The basket id that the copied menu item's intent carried, or null. */
    public String getMenuTree() {
        return menuTree;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Activity menus keep the activity id as key. */
    public String getActivityId() {
        return key;
    }

    /** Activity menus keep the activity tag, which names its icon. */
    public String getIconName() {
        return tag;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** The first checked child, or null. */
    public MenuTreeNode getSelectedChild() {
        for (MenuTreeNode child : children) {
            if (child.isChecked()) {
                return child;
            }
        }
        return null;
    }

    /** The keys of all checked nodes below this one. */
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        collectKeys(ids);
        return ids;
    }

    private void collectKeys(List<String> ids) {
        for (MenuTreeNode child : children) {
            if (child.isChecked() && child.getKey() != null) {
                ids.add(child.getKey());
            }
            child.collectKeys(ids);
        }
    }

    /**
     * The ids of the checked leaves below this node, or with groups true the ids of the nodes
     * that hold at least one checked leaf.
     */
    public ArrayList<Integer> getSelection(boolean groups) {
        ArrayList<Integer> ids = new ArrayList<>();
        collectIds(ids, groups);
        return ids;
    }

    private boolean collectIds(List<Integer> ids, boolean groups) {
        boolean any = false;
        for (MenuTreeNode child : children) {
            if (child.hasChildren()) {
                if (child.collectIds(ids, groups)) {
                    any = true;
                    if (groups) {
                        ids.add(child.getId());
                    }
                }
            } else if (child.isChecked()) {
                any = true;
                if (!groups) {
                    ids.add(child.getId());
                }
            }
        }
        return any;
    }

    @Override
    public String toString() {
        return title != null ? title : "";
    }
}
