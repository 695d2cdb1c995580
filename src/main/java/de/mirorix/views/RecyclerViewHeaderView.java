package de.mirorix.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A header laid over the top of a recycler view that scrolls away with the list: the list keeps
 * room for it above its first row, and the header follows the list's scroll position.
 */
public class RecyclerViewHeaderView extends LinearLayout
{
    private RecyclerView recyclerView;

    public RecyclerViewHeaderView(Context context)
    {
        this(context, null);
    }

    public RecyclerViewHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void attachTo(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Only the row at adapter position 0 gets the gap, as high as the header; before
                // the header is laid out its height is 0 and there is no gap.
                outRect.top = parent.getChildAdapterPosition(view) == 0 ? getHeight() : 0;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy)
            {
                // Uses the list's total scroll offset, not dy, so the header stays in step even
                // after jumps; it moves up by as much as the list has scrolled.
                setTranslationY(-list.computeVerticalScrollOffset());
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gap above the first row is the header's height, so it is worked out again when the
        // height changes; before attachTo there is no list to tell.
        if (recyclerView != null && h != oldh)
        {
            recyclerView.invalidateItemDecorations();
        }
    }
}
