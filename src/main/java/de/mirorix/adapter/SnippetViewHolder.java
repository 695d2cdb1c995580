package de.mirorix.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.outdooractive.framework.text.TextFormatter;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;
import de.mirorix.image.ImageLoader;

/**
 * Callers use it in this order: construct the holder, call createItemView once, then call bind for
 * each position the row shows.
 */
public abstract class SnippetViewHolder<T> {

    private Context context;
    private ContentView holder;
    private ViewGroup selectionLayout;
    private CheckBox selectionCheckBox;

    protected SnippetViewHolder(int layoutResId, Context context, ViewGroup parent) {
        this.context = context;
        // Inflates the row into a ContentView. The selection views are optional and stay null when
        // the layout lacks them.
        this.holder = ContentView.inflate(layoutResId, LayoutInflater.from(context), parent);
        this.selectionLayout = (ViewGroup) holder.findView(R.id.snippet_selection_layout);
        this.selectionCheckBox = (CheckBox) holder.findView(R.id.snippet_selection_checkbox);
        if (selectionCheckBox != null) {
            // The checkbox only mirrors state set through setChecked, so clicks on the row do not
            // toggle it directly.
            selectionCheckBox.setClickable(false);
        }
    }

    public void setSelectionState(boolean isSelected, boolean isSelectionMode) {
        if (selectionLayout != null) {
            // The selection layout shows only when both flags are true. For example, selected but
            // not in selection mode hides it.
            boolean show = isSelected && isSelectionMode;
            selectionLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (!show && hasCheckBox()) {
                // Hidden rows are unchecked so a reused row does not keep a stale check.
                selectionCheckBox.setChecked(false);
            }
        }
    }

    public boolean hasCheckBox() {
        return selectionCheckBox != null;
    }

    /**
     * The item is ignored here, so subclasses can override this to use it.
     */
    public void setChecked(T item, boolean isChecked) {
        if (hasCheckBox()) {
            selectionCheckBox.setChecked(isChecked);
        }
    }

    /**
     * Returns null for a null view, a missing or non-Integer view-type tag, or a different view
     * type. Otherwise it casts the holder tag to T without checking.
     */
    public static <T> T findHolder(View view, int type) {
        if (view != null && view.getTag(R.string.KEY_VIEWTYPE) instanceof Integer) {
            Integer viewType = (Integer) view.getTag(R.string.KEY_VIEWTYPE);
            if (viewType != null && viewType == type) {
                return (T) view.getTag(R.string.KEY_VIEWHOLDER);
            }
        }
        return null;
    }

    public abstract void bind(T item, int position);

    public View createItemView(int viewType) {
        View view = getHolder().getView();
        // String resource ids serve as tag keys, and findHolder reads back the same two keys.
        view.setTag(R.string.KEY_VIEWTYPE, viewType);
        view.setTag(R.string.KEY_VIEWHOLDER, this);
        return view;
    }

    protected Context getContext() {
        return context;
    }

    protected String getString2(int textResId) {
        return getContext().getString(textResId);
    }

    protected String getString(int textResId) {
        return getString2(textResId);
    }

    protected ContentView getViews() {
        return getHolder();
    }

    protected ContentView getHolder() {
        return holder;
    }

    protected AppServices getDataManager() {
        return AppServices.getInstance(getContext());
    }

    protected void loadImage(String imageUri, ImageView imageView) {
        ImageLoader.displayImage(getContext(), imageUri, imageView);
    }

    protected int getColor(int colorResId) {
        return ContextCompat.getColor(getContext(), colorResId);
    }

    protected void tintWithResource(ImageView imageView, int color) {
        applyColorFilter(imageView, getColor(color));
    }

    protected void applyColorFilter(ImageView imageView, int color) {
        // MULTIPLY multiplies the image's pixels by the colour, tinting it rather than replacing
        // it.
        imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    protected void showText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    protected void showTextResource(TextView textView, int textResId) {
        showText(textView, getString2(textResId));
    }

    protected void showFormattedText(TextView textView, String formattedText) {
        // The text goes through TextFormatter before display, unlike showText.
        textView.setText(TextFormatter.format(formattedText));
        textView.setVisibility(View.VISIBLE);
    }


    protected void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
