package de.mirorix.actions;

import android.graphics.Rect;
import android.view.View;

/**
 * Follows an item dragged in a list by its position on the screen. While it is over the trash
 * view the trash is shown pressed; dropped there the item is removed, dropped elsewhere it moves
 * to the list position under it.
 */
public class DragTrashHandler {

    public interface DragTrashCallback {
        void onRemove(int position);

        void onMove(int from, int to);
    }

    private final View trash;
    private DragTrashCallback callback;

    public DragTrashHandler(View trash) {
        this.trash = trash;
    }

    public void setCallback(DragTrashCallback callback) {
        this.callback = callback;
    }

    /**
     * The dragged item is at the screen position (rawX, rawY).
     */
    public void onDrag(int rawX, int rawY) {
        if (trash != null) {
            // The pressed state is how the trash shows that the item is over it.
            trash.setPressed(isOverTrash(rawX, rawY));
        }
    }

    /**
     * The item taken at position "from" was let go at the screen position (rawX, rawY), over the
     * list position "to".
     */
    public void onDrop(int from, int to, int rawX, int rawY) {
        boolean remove = isOverTrash(rawX, rawY);
        // Cleared before the callback check, so the trash never stays pressed after a drop.
        if (trash != null) {
            trash.setPressed(false);
        }
        if (callback == null) {
            return;
        }
        if (remove) {
            callback.onRemove(from);
        } else if (to >= 0 && to != from) {
            callback.onMove(from, to);
        }
    }

    public boolean isOverTrash(int rawX, int rawY) {
        // A hidden trash never takes a drop.
        if (trash == null || trash.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect bounds = new Rect();
        return trash.getGlobalVisibleRect(bounds) && bounds.contains(rawX, rawY);
    }
}
