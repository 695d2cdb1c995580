/*
 * A down event on a row's handle is intercepted, startDrag snapshots the row into a bitmap,
 * onTouchEvent moves that copy and reports screen positions to the DragTrashHandler, and
 * dispatchDraw paints it over the rows. stopDrag clears dragFrom and frees the bitmap before the
 * drop is reported.
 */
package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.mirorix.actions.DragTrashHandler;
import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * A list whose rows can be dragged by their drag handle (the view R.id.dndItem_dragIndicator of a
 * row). While a row is dragged a copy of it follows the finger; the {@link DragTrashHandler}
 * hears where it is and where it is dropped (over which list position), so it can move or remove
 * the row.
 */
public class DnDListView extends ListView
{
    private final Paint dragPaint = new Paint();
    private DragTrashHandler dragListener;
    private Bitmap dragBitmap;
    /**
     * INVALID_POSITION means no drag is running; onTouchEvent then leaves the event to the normal
     * list handling.
     */
    private int dragFrom = INVALID_POSITION;
    private int dragY;
    /**
     * Distance from the row's top to the grab point, so the copy keeps its place under the finger:
     * grabbed at y 230 on a row at top 200 gives 30; at y 400 the copy starts at 370.
     */
    private int touchOffsetY;

    public DnDListView(Context context)
    {
        this(context, null);
    }

    public DnDListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public void setDragPixelListener(DragTrashHandler listener)
    {
        this.dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true here sends the rest of the gesture to this list's onTouchEvent instead of
        // the row's views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
        {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** Starts dragging if the touch is on a row's drag handle. */
    private boolean startDrag(int x, int y)
    {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
        {
            return false;
        }
        // getChildAt counts only visible rows, hence the offset: position 12 with 10 as first
        // visible is child 2.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row != null ? row.findViewById(R.id.dndItem_dragIndicator) : null;
        if (handle == null)
        {
            return false;
        }
        Rect bounds = new Rect();
        handle.getHitRect(bounds);
        // The hit rect is in the coordinates of the handle's parent; converting it to the list's
        // lets it be compared with the touch point.
        offsetDescendantRectToMyCoords((View) handle.getParent(), bounds);
        if (!bounds.contains(x, y))
        {
            return false;
        }
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragFrom = position;
        touchOffsetY = y - row.getTop();
        dragY = y;
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (dragFrom == INVALID_POSITION)
        {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                if (dragListener != null)
                {
                    dragListener.onDrag((int) ev.getRawX(), (int) ev.getRawY());
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragFrom;
                // An ACTION_CANCEL ends the drag like a drop; to is INVALID_POSITION when the
                // finger is over no row, and is passed on unchanged.
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                stopDrag();
                if (dragListener != null)
                {
                    dragListener.onDrop(from, to, (int) ev.getRawX(), (int) ev.getRawY());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void stopDrag()
    {
        dragFrom = INVALID_POSITION;
        if (dragBitmap != null)
        {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Drawn after the rows so the copy lies on top.
        super.dispatchDraw(canvas);
        if (dragBitmap != null)
        {
            canvas.drawBitmap(dragBitmap, 0, dragY - touchOffsetY, dragPaint);
        }
    }
}
