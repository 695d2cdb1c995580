/*
 * Supplies the object lists with one row type per object, derived from the object and the snow
 * report flag. It also supplies the comparator of the list's sort order, which the base adapter
 * applies when updated items are merged in. For each view type it builds the matching row holder,
 * and ordinary object rows also get the title line setting.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.ViewGroup;

import de.mirorix.fragments.TourListView;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * The adapter of the object lists: each object gets the row of its type (ski resorts the snow
 * report row on the snow report list), sorted by the list's sort order.
 */
public class DetailListAdapter extends ObjectListAdapter<TourOrPoi>
{
    private final TourListView.SortOrder sortOrder;
    private final boolean snowReport;
    private final boolean longTitles;

    public DetailListAdapter(Context context, TourListView.SortOrder sortOrder, boolean snowReport, boolean longTitles)
    {
        super(context);
        this.sortOrder = sortOrder;
        this.snowReport = snowReport;
        this.longTitles = longTitles;
    }

    public TourListView.SortOrder getSortOrder()
    {
        return sortOrder;
    }

    @Override
    public Comparator<TourOrPoi> getComparator()
    {
        // The base updateItems sorts with this after merging; if the sort order yields null, the
        // merged order is kept.
        return sortOrder.getComparator();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The base getItem returns Object, hence the cast; the snow report flag takes part in
        // choosing the type code.
        return ListItemViews.ItemType.fromPoi((TourOrPoi) getItem(position), snowReport).getCode();
    }

    @Override
    protected SnippetViewHolder<TourOrPoi> createViewHolder(Context context, ViewGroup parent, int viewType)
    {
        ListItemViews.TourOrPoiItemHolder holder;
        // The code is turned back into the type that getItemViewType made it from. Section and
        // snow report holders are returned at once and skip limitLines; every other case,
        // including unknown codes via default, reaches it.
        switch (ListItemViews.ItemType.fromCode(viewType))
        {
            case SECTION:
                return new ListItemViews.SectionItemHolder(context, parent);
            case SNOW_REPORT:
                return new ListItemViews.SnowReportItemHolder(context, parent);
            case SKI_RESORT:
                holder = new ListItemViews.SkiResortItemHolder(context, parent);
                break;
            case CONDITION:
                holder = new ListItemViews.ConditionItemHolder(context, parent);
                break;
            case OFFER:
                holder = new ListItemViews.OfferItemHolder(context, parent);
                break;
            case COMMENT:
                holder = new ListItemViews.CommentItemHolder(context, parent);
                break;
            case GEO_GAME:
                holder = new ListItemViews.GeoGameItemHolder(context, parent);
                break;
            case EVENT:
                holder = new ListItemViews.EventItemHolder(context, parent);
                break;
            default:
                holder = new ListItemViews.TourOrPoiItemHolder(context, parent);
                break;
        }
        // The flag is passed on unchanged; what it limits is up to the holder.
        holder.limitLines(longTitles);
        return holder;
    }
}
