package de.mirorix.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.actions.DebugLog;
import de.mirorix.adapter.SnippetViewHolder;
import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Adapter for {@link MapManager}
 */
public class MapSelectionAdapter extends BaseExpandableListAdapter implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Every group and child read goes through this MapManager instance, so counts and selection
     * always reflect its current state.
     */
    private MapManager mapSelection;
    private Context context2;
    private LayerSelection listView;

    /**
     * Constructor method
     *
     * @param context     Activity context
     * @param listView_   {@link ExpandableListView}
     */
    public MapSelectionAdapter(Context context, LayerSelection listView_) {
        context2 = context;
        listView = listView_;
        // The adapter registers itself as the list's group and child click handler, so row taps
        // reach onGroupClick and onChildClick below.
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        mapSelection = MapManager.getInstance();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     * @inherit
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mapSelection.getGroup(groupPosition).getChild(childPosition);
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     * @inherit
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's position inside its group, so the same id repeats across groups.
        return childPosition;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     * @inherit
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        // The cast assumes that any recycled convertView was created by a ChildViewHolder; a null
        // result means a fresh row is inflated.
        ChildViewHolder holder = (ChildViewHolder) SnippetViewHolder.findHolder(convertView, 0);

        // create and bind view, if no holder was found
        if (holder == null) {
            holder = new ChildViewHolder(context2, parent);
            // convertView is replaced by the new row, and that row must be the one returned.
            convertView = holder.createItemView(0);
        }

        MapLayerGroup mapGroup = mapSelection.getGroup(groupPosition);

        // bind view content, reuses holder from above or from prior use
        holder.bind(mapGroup, mapGroup.getChild(childPosition), childPosition);

        // return bound view
        return convertView;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     * @inherit
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return mapSelection.getGroup(groupPosition).getChildCount();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     * @inherit
     */
    @Override
    public Object getGroup(int groupPosition) {
        return mapSelection.getGroup(groupPosition);
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     * @inherit
     */
    @Override
    public int getGroupCount() {
        return mapSelection.getGroupCount();
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     * @inherit
     */
    @Override
    public long getGroupId(int groupPosition) {
        // The id is the group's position, so it changes if MapManager reorders its groups.
        return groupPosition;
    }

    /**
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     * @inherit
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The cast assumes that any recycled convertView was created by a GroupViewHolder.
        GroupViewHolder holder = (GroupViewHolder) SnippetViewHolder.findHolder(convertView, 0);

        // create and bind view, if no holder was found
        if (holder == null) {
            holder = new GroupViewHolder(context2, parent, this);
            convertView = holder.createItemView(0);
        }

        // bind view content, reuses holder from above or from prior use
        holder.bind(mapSelection.getGroup(groupPosition), groupPosition, isExpanded);

        // return bound view
        return convertView;
    }

    /**
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     * @inherit
     */
    @Override
    public boolean hasStableIds() {

        return true;
    }

    /**
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     * @inherit
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     * @inherit
     */
    @Override
    public void onClick(View view) {

        // The tag is the group position as a string, set by GroupViewHolder.bind; only the expand
        // arrow gets this listener.
        DebugLog.logError(getClass(), " " + view.getTag());
        int position = Integer.parseInt((String) view.getTag());

        // The icon is swapped at once so the arrow flips without waiting for the next
        // getGroupView.
        if (listView.isGroupExpanded(position)) {
            listView.collapseGroup(position);
            ((ImageView) view).setImageResource(R.drawable.pfeil_ausklappen);
        } else {
            listView.expandGroup(position);
            ((ImageView) view).setImageResource(R.drawable.pfeil_einklappen);
        }
    }

    /**
     * @see android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android.widget.ExpandableListView, android.view.View, int, long)
     * @inherit
     *
     * if a group is clicked, this group gets selected for the map view
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {

        DebugLog.logError(getClass(), "Group Selected");

        // select the group in MapSelection
        mapSelection.selectGroup(groupPosition);

        // redraw the list to show the new selection
        listView.invalidateViews();

        // Returning true consumes the row tap, so the list never expands or collapses on it; only
        // the arrow button toggles a group.
        return true;
    }

    /**
     * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
     * @inherit
     *
     * if a child is clicked, this child gets selected for the map view
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition,
            long id) {

        // select the child in MapSelection
        mapSelection.selectChild(groupPosition, childPosition);

        // redraw the list to show the new selection
        listView.invalidateViews();

        // Returning true marks the tap as handled after the selection is applied.
        return true;
    }

    /**
     * View holder for group rows
     */
    private class GroupViewHolder extends SnippetViewHolder<MapLayerGroup> {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView previewImage;
        private ImageView expandButton;
        private View.OnClickListener clickListener;

        /**
         * Constructor method
         *
         * @param context     Activity context
         * @param parent      parent view
         * @param listener    {@link View.OnClickListener}
         */
        public GroupViewHolder(Context context, ViewGroup parent, View.OnClickListener listener) {
            super(R.layout.map_selection_group_layout, context, parent);

            titleView = (TextView) getHolder().findView(R.id.mapSelectionTextView);
            subtitleView = (TextView) getHolder().findView(R.id.mapSelectionTextView2);
            previewImage = (ImageView) getHolder().findView(R.id.mapSelectionPreviewImage);
            expandButton = (ImageView) getHolder().findView(R.id.mapSelectionButton);
            this.clickListener = listener;
        }

        /**
         * @see de.mirorix.adapter.SnippetViewHolder#bind(java.lang.Object, int)
         * @inherit
         */
        @Override
        public void bind(MapLayerGroup source, int position) {

            // A group without children offers only the base map. INVISIBLE rather than GONE keeps
            // the arrow's space, so titles stay aligned.
            if (source.getChildCount() == 0) {
                expandButton.setVisibility(View.INVISIBLE);
                subtitleView.setText(R.string.Grundkarte);
            } else {
                expandButton.setVisibility(View.VISIBLE);
                subtitleView.setText(R.string.Grundkarte_und_zusaetzliche_Ebenen);
            }

            titleView.setText(source.getTitle());

            // Listener and tag are set on every bind because recycled rows move to other
            // positions; a stale tag would toggle the wrong group.
            expandButton.setOnClickListener(clickListener);
            expandButton.setTag(Integer.toString(position));

            previewImage.setImageResource(getIconResource(source));
            // A selected group gets a white icon on the highlight background; otherwise a gray
            // icon on a transparent background.
            tintWithResource(previewImage, source.isSelected() ? R.color.oa_white : R.color.oa_map_icon_gray);
            previewImage.setBackgroundResource(source.isSelected() ? R.drawable.map_selection_background : R.color.oa_transparent);
        }

        /**
         * Binds the source object context to the group view
         *
         * @param source    {@link MapLayerGroup}
         * @param position  position
         * @param expanded  expanded
         */
        public void bind(MapLayerGroup source, int position, boolean expanded) {

            bind(source, position);

            if (expanded) {
                expandButton.setImageResource(R.drawable.pfeil_einklappen);
            } else {
                expandButton.setImageResource(R.drawable.pfeil_ausklappen);
            }
        }

        /**
         * Gets the icon resource for a certain group {@link MapLayerType}
         *
         * @param source    {@link MapLayerGroup}
         * @return a suitable icon resource
         */
        private int getIconResource(MapLayerGroup source) {

            // This is the fallback for both outdooractive types, whose case below is empty; any
            // type not listed gets map_default.
            int iconResource = R.drawable.map_outdooractive;

            MapLayerType layerType = source.getLayerType();

            // getLayerType() must not return null, since a switch on a null enum throws
            // NullPointerException.
            switch (layerType) {

            case OUTDOORACTIVE_SUMMER:
            case OUTDOORACTIVE_WINTER:

            break;
            case MIRORIX_OSM:
                iconResource = R.drawable.map_osm;
            break;
            // Summer and winter OSM share one icon.
            case MIRORIX_OSM_WINTER:
                iconResource = R.drawable.map_osm;
            break;
            case GOOGLE:
                iconResource = R.drawable.map_google;
            break;
            case GOOGLE_TERRAIN:
                iconResource = R.drawable.map_google_terrain;
            break;
            case GOOGLE_SATELLITE:
                iconResource = R.drawable.map_google_satellite;
            break;
            case SWISSTOPO:
                iconResource = R.drawable.map_swiss_topo;
            break;
            default:
                iconResource = R.drawable.map_default;
            break;
            }

            return iconResource;
        }

    }

    /**
     * View holder for child rows
     */
    private class ChildViewHolder extends SnippetViewHolder<MapLayer> {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView previewImage;

        /**
         * Constructor method
         *
         * @param context   Activity context
         * @param parent    parent view
         */
        public ChildViewHolder(Context context, ViewGroup parent) {

            super(R.layout.map_selection_child_layout, context, parent);
            titleView = (TextView) getHolder().findView(R.id.mapSelectionTextView);
            subtitleView = (TextView) getHolder().findView(R.id.mapSelectionTextView2);
            previewImage = (ImageView) getHolder().findView(R.id.mapSelectionPreviewImage);
        }

        /**
         * @see de.mirorix.adapter.SnippetViewHolder#bind(java.lang.Object, int)
         * @inherit
         */
        @Override
        public void bind(MapLayer source, int position) {

            titleView.setText(source.getTitle());
            subtitleView.setText(source.getSubtitle());
        }

        /**
         * Binds the source object context to the child view
         *
         * @param mapGroup {@link MapLayerGroup}
         * @param source   {@link MapLayer}
         * @param position position
         */
        public void bind(MapLayerGroup mapGroup, MapLayer source, int position) {

            bind(source, position);

            // A layer shows as selected only while its group is selected too, so a selected layer
            // of an inactive group stays gray.
            boolean isSelected = mapGroup.isSelected() && source.isSelected();
            previewImage.setImageResource(getIconResource(source));
            tintWithResource(previewImage, isSelected ? R.color.oa_white : R.color.oa_map_icon_gray);
            previewImage.setBackgroundResource(isSelected ? R.drawable.map_selection_child_background : R.color.oa_transparent);
        }

        /**
         * Gets the icon resource for a certain layer {@link MapLayerType}
         *
         * @param source    {@link MapLayer}
         * @return a suitable icon resource
         */
        private int getIconResource(MapLayer source) {

            // Any type not listed below, such as a group-level map type, keeps map_default.
            int iconResource = R.drawable.map_default;

            MapLayerType layerType = source.getLayerType();

            // A null layer type would throw NullPointerException here.
            switch (layerType) {
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                iconResource = R.drawable.map_osm;
            break;
            case OSM_CYCLE_WAYS_LAYER:
            case OA_CYCLE_WAYS_LAYER:
                iconResource = R.drawable.map_bike;
            break;
            case OA_LONG_DISTANCE_CYCLE_WAYS_LAYER:
                iconResource = R.drawable.map_long_distance_bike;
            break;
            case OA_MTB_LAYER:
                iconResource = R.drawable.map_mtb;
            break;
            case OA_HORSEBACK_RIDING_LAYER:
                iconResource = R.drawable.map_horse_riding;
            break;
            case OA_HIKING_WAYS_LAYER:
            case OSM_HIKING_WAYS_LAYER:
                iconResource = R.drawable.map_hike;
            break;
            case OA_LONG_DISTANCE_HIKING_WAYS_LAYER:
                iconResource = R.drawable.map_long_distance_hike;
            break;
            case OA_GRADIENT_DEGREES_LAYER:
                iconResource = R.drawable.map_slope;
            break;
            case OA_SKIRESORTS_LAYER:
            case OSM_SKIRESORTS_LAYER:
                iconResource = R.drawable.map_wintersports;
            break;
            case OSM_FREERIDE_LAYER:
                iconResource = R.drawable.map_skitouring;
            break;
            case TOPO_LAYER:
                iconResource = R.drawable.map_topo;
            break;
            case DUMMY_AVALANCHE_REPORT_LAYER:
                iconResource = R.drawable.map_avalanche_report;
            break;
            default:
            break;
            }

            return iconResource;
        }
    }

}
