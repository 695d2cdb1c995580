/*
 * Lays out every menu item at once in a GridLayout, with no recycling. Each item is a square cell
 * whose side is derived from the screen width. In a narrow layout, a top placeholder can push the
 * grid down by a percentage of the screen height. GridAdapter builds the cells. A click turns the
 * cell's index into a menu index through adapter.itemIndexAt and then takes the item from
 * properties.getMenu().
 */
package de.mirorix.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.outdooractive.framework.util.DisplayUtils;

import de.mirorix.actions.AltitudeUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.fragments.BaseFragment;
import com.outdooractive.framework.views.ContentView;

public class VerticalGridFragment extends BaseFragment {

    private NavigationProperties properties;
    private GridAdapter adapter;
    private IntentRouter.ItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedState) {
        if (getArguments() != null) {
            properties = getArguments().getParcelable("navigation_properties");
        }
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ContentView root = ContentView.inflate(R.layout.navigation_vertical_grid_fragment, inflater, container);
        // Example: 25 percent of a 1920 screen height gives 480, which AltitudeUtils.toPixels then
        // converts for the minimum height.
        if (properties.hasTopSpacing() && !properties.isWideLayout()) {
            float height = properties.getTopSpacing().getPercent() / 100.0F;
            float maxHeight = DisplayUtils.getScreenSize(getContext()).getHeight();
            height = maxHeight * height;
            View placeholder = root.findView(R.id.navigation_vertical_grid_placeholder_top);
            placeholder.setMinimumHeight(AltitudeUtils.toPixels(height));
        }

        int columnCount = getResources().getInteger(R.integer.navigation_grid_column_count);
        int spacing = getResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing);
        int spaces = getResources().getDimensionPixelSize(R.dimen.iconnavigation_border_spacing) * 2 + spacing * (columnCount - 1);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Same sizing as the pager: the screen width minus two borders and the gaps between
        // columns, divided by the column count.
        int iconSize = (dm.widthPixels - spaces) / columnCount;

        GridLayout gridLayout = (GridLayout) root.findView(R.id.navigation_vertical_grid);
        // Transparent navigation keeps the grid without a background of its own.
        if (!properties.isTransparent()) {
            gridLayout.setBackgroundColor(ContextCompat.getColor(getContext(), AppConfig2.getTheme().getBackgroundColorRes()));
        }
        if (properties.hasItems()) {
            adapter = new GridAdapter(getActivity(), properties.getItems(), columnCount, iconSize);
            adapter.setItemBackground(properties.isTransparent() ? AppConfig2.getTheme().getAlternateBackgroundColor() : AppConfig2.getTheme().getDefaultBackgroundColor());
            int paddingLeft = resolveDimensionPixelSize(R.dimen.iconnavigation_border_spacing);
            int paddingTop = resolveDimensionPixelSize(R.dimen.iconnavigation_top_spacing);
            int paddingRight = resolveDimensionPixelSize(R.dimen.iconnavigation_border_spacing);
            int paddingBottom = resolveDimensionPixelSize(R.dimen.iconnavigation_bottom_spacing);

            // Each cell has half a spacing of margin on every side, so the padding is reduced by
            // that half. Example: a border of 16 and a spacing of 8 give a padding of 12, plus a
            // margin of 4, making 16 at the outer edge.
            int halfItemSpacing = resolveDimensionPixelSize(R.dimen.iconnavigation_item_spacing) / 2;
            gridLayout.setPadding(paddingLeft - halfItemSpacing, paddingTop - halfItemSpacing, paddingRight - halfItemSpacing, paddingBottom - halfItemSpacing);

            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, gridLayout);
                // The tag holds the cell's position for the click handler.
                child.setTag(i);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapter != null && properties != null && itemClickListener != null) {
                            // itemIndexAt maps the cell's position to an index into the menu, and
                            // -1 means no item is reported.
                            int adapterIndex = adapter.itemIndexAt((Integer) view.getTag());
                            if (adapterIndex != -1) {
                                itemClickListener.onItemClick(properties.getMenu().getItem(adapterIndex));
                            }
                        }
                    }
                });
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.width = iconSize;
                layoutParams.height = iconSize;

                layoutParams.setMargins(halfItemSpacing, halfItemSpacing, halfItemSpacing, halfItemSpacing);
                gridLayout.addView(child, layoutParams);
            }

        }
        return root.getRoot();
    }

    private int resolveDimensionPixelSize(int id) {
        // All padding values are resolved through DisplayUtils with the fragment's context.
        return DisplayUtils.getDimensionPixelSize(getContext(), id);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        itemClickListener = (IntentRouter.ItemClickListener) context;
    }

    @Override
    public void onDetach() {
        itemClickListener = null;
        super.onDetach();
    }

}
