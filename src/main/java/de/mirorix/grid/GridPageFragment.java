/*
 * Builds one page of a fixed icon grid. The factory packs the page's menu items and layout numbers
 * into the fragment arguments, and onCreate reads them back. onCreateView then cuts the items into
 * rows of columnCount, and createRowView fills each row. Every row gets columnCount cells, and for
 * three or five columns the cells without an item are hidden so that a short row stays centered. A
 * filled cell carries its MenuItem2 as view tag, and onClick hands that item to the click
 * listener. The listener lives only in a field, so a fragment rebuilt from its arguments alone has
 * none and drops clicks.
 */
package de.mirorix.grid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.views.FontFitTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GridPageFragment extends Fragment implements View.OnClickListener {

    private int rowCount;
    private int columnCount;
    private int iconSize;
    private List<MenuItem2> items;
    private int backgroundColor;
    private IntentRouter.ItemClickListener itemClickListener;

    /**
     * Builds a page fragment. The items and numbers go into the argument bundle, while the
     * listener is only assigned to the field because it cannot be stored in a Bundle.
     */
    public static GridPageFragment newInstance(ArrayList<MenuItem2> elements, int rowCount, int columnCount,
                                               int iconSize, int backgroundColor, IntentRouter.ItemClickListener listener) {
        GridPageFragment f = new GridPageFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("bundle_elements", elements);
        args.putInt("bundle_rowcount", rowCount);
        args.putInt("bundle_columncount", columnCount);
        args.putInt("bundle_iconsize", iconSize);
        args.putInt("bundle_background_color", backgroundColor);
        f.setArguments(args);
        f.setItemClickListener(listener);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the counts stay 0 and items stays null. With rowCount 0, onCreateView
        // adds no rows and never touches items.
        if (this.getArguments() != null) {
            rowCount = getArguments().getInt("bundle_rowcount");
            columnCount = getArguments().getInt("bundle_columncount");
            iconSize = getArguments().getInt("bundle_iconsize");
            items = getArguments().getParcelableArrayList("bundle_elements");
            backgroundColor = getArguments().getInt("bundle_background_color");
        }
    }

    public void setItemClickListener(IntentRouter.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        LinearLayout rootContainer = (LinearLayout) inflater.inflate(R.layout.grid_page_fragment, container, false);
        // One row is added for every rowCount, even when the items run out first. Such rows get an
        // empty element list, and for three or five columns all of their cells are hidden.
        for (int row = 0; row < rowCount; row++) {
            int firstElementOfRow = row * columnCount;
            int elementsOfRow = columnCount;
            // Shrinks the row to the items that are left. With 7 items and 3 columns, row 2 starts
            // at 6 and keeps 1 element. Row 3 starts at 9, the count drops to -2, and the copy
            // loop below then adds nothing.
            while (elementsOfRow + firstElementOfRow > items.size()) {
                elementsOfRow--;
            }
            List<MenuItem2> rowElements = new ArrayList<>();
            for (int i = firstElementOfRow; i < firstElementOfRow + elementsOfRow; i++) {
                rowElements.add(items.get(i));
            }
            rootContainer.addView(createRowView(getActivity(), rowElements),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return rootContainer;
    }

    private View createRowView(Context context, List<MenuItem2> elements) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each neighbouring cell contributes half the item spacing, so two cells together are one
        // full spacing apart. The outer edges of the row use the border spacing instead.
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing) / 2;
        int border = context.getResources().getDimensionPixelSize(R.dimen.iconnavigation_border_spacing);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(iconSize, iconSize);
        left.setMargins(border, spacing, spacing, spacing);
        LinearLayout.LayoutParams middle = new LinearLayout.LayoutParams(iconSize, iconSize);
        middle.setMargins(spacing, spacing, spacing, spacing);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(iconSize, iconSize);
        right.setMargins(spacing, spacing, border, spacing);

        LinearLayout rowView = new LinearLayout(context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        // Creates a cell for every column no matter how many elements the row has. The second loop
        // below then fills or hides each cell.
        for (int i = 0; i < columnCount; i++) {
            // Inflated without a parent, because the size and margins come from the LayoutParams
            // passed to addView.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.navigation_grid_item, null);
            item.setBackgroundResource(AppConfig2.getTheme().getBackgroundColor());
            if (i == 0) {
                rowView.addView(item, left);
            } else if (i == columnCount - 1) {
                rowView.addView(item, right);
            } else {
                rowView.addView(item, middle);
            }
        }

        // Slots left blank so that an incomplete row stays centered
        Set<Integer> emptySlots = new HashSet<>();
        // With 3 columns and 1 element, slots 0 and 2 are hidden, so the element lands in slot 1.
        // Any column count other than 3 or 5 hides no slot, so cells beyond the elements stay
        // visible but have no tag and no icon.
        if (columnCount == 3) {
            if (elements.size() == 2) {
                emptySlots.add(1);
            } else if (elements.size() == 1) {
                emptySlots.add(0);
                emptySlots.add(2);
            } else if (elements.size() == 0) {
                emptySlots.add(0);
                emptySlots.add(1);
                emptySlots.add(2);
            }
        } else if (columnCount == 5) {
            if (elements.size() == 4) {
                emptySlots.add(2);
            } else if (elements.size() == 3) {
                emptySlots.add(1);
                emptySlots.add(3);
            } else if (elements.size() == 2) {
                emptySlots.add(0);
                emptySlots.add(2);
                emptySlots.add(4);
            } else if (elements.size() == 1) {
                emptySlots.add(0);
                emptySlots.add(1);
                emptySlots.add(3);
                emptySlots.add(4);
            } else if (elements.size() == 0) {
                emptySlots.add(0);
                emptySlots.add(1);
                emptySlots.add(2);
                emptySlots.add(3);
                emptySlots.add(4);
            }
        }

        // This single LayoutParams object is shared by every title in the row: height 0 with
        // weight 9, to be measured against the cell's weight sum.
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 9);
        // i walks the cells and e walks the elements. On a hidden slot, e is stepped back so the
        // next visible cell takes the same element. Example with 5 columns, 3 elements and slots 1
        // and 3 hidden: cells 0, 2 and 4 get elements 0, 1 and 2.
        for (int i = 0, e = 0; i < columnCount; i++, e++) {
            final LinearLayout cell = (LinearLayout) rowView.getChildAt(i);
            if (emptySlots.contains(i)) {
                cell.setVisibility(View.INVISIBLE);
                e--;
            } else if (e < elements.size()) {
                final MenuItem2 item = elements.get(e);
                cell.setBackgroundResource(backgroundColor);
                cell.setTag(item);
                // Every filled cell reports to this fragment's onClick, which reads the item back
                // from the tag set just above.
                cell.setOnClickListener(this);
                final ImageView iv = (ImageView) cell.findViewById(R.id.gridItemImageView);
                iv.setImageDrawable(item.getIcon());
                final FontFitTextView tv = (FontFitTextView) cell.findViewById(R.id.gridItemTextView);
                // When the title wraps, the cell's weight sum becomes 19, so the title's weight of
                // 9 takes a smaller share than the 9 of 11 used when there is no subtitle.
                tv.setMultilineListener(new FontFitTextView.MultilineListener() {
                    @Override
                    public void onMultiline() {
                        cell.setWeightSum(19);
                        tv.setLayoutParams(textParams);
                    }
                });
                tv.setTextColor(AppConfig2.getTheme().getTextColor());
                tv.setText(item.getTitle());
                // A title without a subtitle, or with one made only of blanks, gets weight sum 11
                // at once, without waiting for the wrap callback.
                if (item.getSubtitle() == null || item.getSubtitle().trim().equals("")) {
                    cell.setWeightSum(11);
                    tv.setLayoutParams(textParams);
                }
            }
        }
        return rowView;
    }

    @Override
    public void onClick(View view) {
        // Only filled cells have a tag, so a hidden or empty cell never reaches the listener. A
        // click before any listener is set is ignored.
        if (view.getTag() != null) {
            MenuItem2 item = (MenuItem2) view.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        }
    }

}
