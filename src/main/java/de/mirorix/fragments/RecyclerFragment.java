/*
 * Base for fragments that list items of type T in a vertical RecyclerView with 1 dp dividers and
 * an optional footer text centered below the last item. The adapter is created in onCreate through
 * the abstract createAdapter and given this fragment as its listener, so item click, remove and
 * image callbacks arrive at the overridable methods here. onCreateView inflates the layout from
 * getLayoutResId, sets up the layout manager, decorations and adapter, and looks up the empty and
 * progress views. setItems fills the adapter and then lets updateEmptyState choose between the
 * list and the empty text. Subclasses may override the layout, the divider color and the footer
 * text.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base fragment for recycler views.
 */
public abstract class RecyclerFragment<T> extends BaseFragment implements BaseFavoriteAdapter.Listener<T> {
    /**
     * Created in onCreate, so it exists before onCreateView attaches it; the getters check it for
     * null in case they are called earlier.
     */
    private BaseFavoriteAdapter<T> adapter;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = createAdapter(getActivity());
        // Registering the fragment routes the adapter's listener callbacks to onItemClick,
        // onItemRemove and onImageUpdated below.
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain recycler_view; empty_view and progress_view are only used after
        // null checks, so a layout may leave them out.
        ContentView mainView = ContentView.create(getLayoutResId(), inflater, container);

        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The divider also gets its bottom offset after the last item only when a footer is shown.
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), getDividerColor(), hasFooter()));
        if (hasFooter()) {
            // The footer decoration is added only when getFooterTextRes returns a positive
            // resource id.
            recyclerView.addItemDecoration(new FooterDecoration(getContext(), getFooterTextRes()));
        }

        recyclerView.setAdapter(adapter);

        emptyView = (TextView) mainView.findViewById(R.id.empty_view);

        progressView = mainView.findViewById(R.id.progress_view);

        return mainView.getRootView();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setItems(Collection<? extends T> items) {
        // While isReady is false the items are not stored anywhere here, so the caller has to push
        // them again later.
        if (isReady()) {
            adapter.setItems(items);
            updateEmptyState();
        }
    }

    public void notifyDataChanged() {
        if (isActive()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(T item) {
    }

    @Override
    public void onItemRemove(T item) {
    }

    @Override
    public void onImageUpdated(T item, boolean success) {
    }

    protected boolean hasItems() {
        return getItemCount2() > 0;
    }

    protected int getItemCount() {
        return getItemCount2();
    }

    /**
     * Counts the adapter's items, or 0 while there is no adapter.
     */
    protected int getItemCount2() {
        return (adapter != null) ? adapter.getItemCount() : 0;
    }

    protected List<T> getItems() {
        // Without an adapter a new empty list is returned; otherwise the adapter's own list.
        return (adapter != null) ? adapter.getItems() : new ArrayList<T>();
    }

    protected void setSelectable(boolean selectable) {
        if (adapter != null) {
            adapter.setSelectable(selectable);
        }
    }

    protected boolean hasSelection() {
        return (adapter != null) && adapter.hasSelection();
    }

    protected boolean isEditing() {
        return (adapter != null) && adapter.isEditing();
    }

    /**
     * Copies the adapter's selected items into a new set, passes that set to setSelectedItems and
     * refreshes the empty state; it has no null check, so it needs the adapter from onCreate.
     */
    protected Set<T> takeSelectedItems() {
        final Set<T> selectedItems = new HashSet<>(adapter.getSelectedItems());
        adapter.setSelectedItems(selectedItems);
        updateEmptyState();
        return selectedItems;
    }

    public void setMultiSelectable(boolean multiSelectable) {
        if (adapter != null) {
            adapter.setMultiSelectable(multiSelectable);
        }
    }

    protected void setEmptyText(int messageResId) {
        if (emptyView != null) {
            emptyView.setText(messageResId);
        }
    }

    /**
     * While the progress view is visible the current visibilities are left as they are. Example:
     * with no progress view and 0 items, the list is hidden and the empty text shown.
     */
    protected void updateEmptyState() {
        if (emptyView != null && recyclerView != null) {
            if (progressView == null || progressView.getVisibility() == View.GONE) {
                if (adapter.getItemCount() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected void setProgressVisible(boolean progressVisible) {
        if (progressView != null) {
            progressView.setVisibility((progressVisible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * getLayoutResId calls getLayoutResource, which calls layoutResId, so overriding any of the
     * three changes the layout, and an override higher in the chain takes precedence.
     */
    protected int getLayoutResId() {
        return getLayoutResource();
    }

    protected int getLayoutResource() {
        return layoutResId();
    }

    protected int layoutResId() {
        return R.layout.fragment_recycler_view;
    }

    protected int getDividerColor() {
        return R.color.oa_light_gray;
    }

    /**
     * 0 means no footer, because hasFooter requires a positive value.
     */
    protected int getFooterTextRes() {
        return 0;
    }

    private boolean hasFooter() {
        return getFooterTextRes() > 0;
    }

    protected abstract BaseFavoriteAdapter<T> createAdapter(Context context);

    // region Private class
    private class FooterDecoration extends RecyclerView.ItemDecoration {
        /**
         * Text and its measured size are fixed in the constructor, so the footer cannot change
         * after the decoration is created.
         */
        private final String text;
        private final Paint paint;
        private final int textHeight;
        private final int textWidth;

        FooterDecoration(Context context, int footerTextResId) {
            this.text = context.getString(footerTextResId);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setColor(ContextCompat.getColor(context, R.color.oa_black));
            paint.setTextSize(DisplayUtils.from(getContext()).spToPx(14));
            paint.setTextAlign(Paint.Align.LEFT);

            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            this.textHeight = textBounds.height();
            this.textWidth = textBounds.width();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Only the last adapter position gets a bottom gap of three text heights; for a text
            // height of 20 px that is 60 px.
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.set(0, 0, 0, textHeight * 3);
            } else {
                outRect.setEmpty();
            }
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    // The text is centered using its measured width, with its baseline two text
                    // heights below the last item, inside the gap. Example: width 1080 and text
                    // width 300 give x = 390; text height 20 gives y = bottom + 40.
                    final int x = parent.getWidth() / 2 - textWidth / 2;
                    final int y = view.getBottom() + textHeight * 2;
                    canvas.drawText(text, x, y, paint);
                }
            }
        }
    }

    /**
     * Draws a 1 dp line in the divider color below each visible child.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        private int dividerHeight;
        private boolean showLast;

        /**
         * Scratch values overwritten on every onDraw call; they carry nothing from one call to the
         * next.
         */
        private int left;
        private int right;
        private View child;
        private RecyclerView.LayoutParams params;
        private int top;
        private int bottom;

        DividerDecoration(Context context, int dividerColor, boolean showLast) {
            divider = new ColorDrawable(ContextCompat.getColor(context, dividerColor));
            dividerHeight = DisplayUtils.dpToPx(context, 1.0f);
            this.showLast = showLast;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // With showLast false, the last adapter position gets no bottom offset.
            if (showLast || (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)) {
                outRect.bottom = dividerHeight;
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The line spans the list width inside its horizontal padding.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < parent.getChildCount(); i++) {
                child = parent.getChildAt(i);
                params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Each line starts just below the child's bottom margin and is dividerHeight tall.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + dividerHeight;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
    // endregion Private class
}
