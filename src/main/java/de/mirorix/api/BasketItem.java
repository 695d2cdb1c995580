package de.mirorix.api;

import de.mirorix.objects.BasketType;

/**
 * A basket (list of the user's objects) as the basket lists show it: id, title and kind. Two
 * items are equal when their ids are.
 */
public class BasketItem {

    private final String id;
    private String title = "";

    public BasketItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * The kind is derived from the id on every call.
     */
    public BasketType getType() {
        return BasketType.getById(id);
    }

    public boolean isType(BasketType type) {
        return getType() == type;
    }

    /**
     * The drawable of the basket's kind.
     */
    public int getIcon() {
        return getType().getIconResId();
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts; title and kind do not.
        return other instanceof BasketItem && id.equals(((BasketItem) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The title is returned so that views built on toString show the basket's title.
        return title;
    }
}
