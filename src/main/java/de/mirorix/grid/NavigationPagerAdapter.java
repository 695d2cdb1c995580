/*
 * Splits the menu items into pages of rowsPerPage times cellsPerRow items and creates one
 * GridPageFragment per page. The constructor works out the icon side from the screen width and the
 * row count from the height it is given, and those numbers are fixed for the adapter's life.
 * getItem copies the current background color and click listener into each new page. Because of
 * that, setBackgroundColor and setItemClickListener must be called before pages are created.
 */
package de.mirorix.grid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.DisplayMetrics;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.deeplink.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class NavigationPagerAdapter extends FragmentStatePagerAdapter {

    private List<MenuItem2> items;
    private int pageCount;
    private int rowsPerPage;
    private int cellsPerRow;
    private int iconSize;
    private int itemsPerPage;
    private int backgroundColor;
    private IntentRouter.ItemClickListener itemClickListener;

    public NavigationPagerAdapter(FragmentManager fragmentManager, int height, List<MenuItem2> items, boolean isWide) {
        super(fragmentManager);
        this.items = items;
        this.cellsPerRow = isWide ? 5 : 3;

        int itemSpacing = MyApplication.getAppResources().getDimensionPixelSize(R.dimen.iconnavigation_item_spacing);
        int border = MyApplication.getAppResources().getDimensionPixelSize(R.dimen.iconnavigation_border_spacing);
        int spaces = border * 2 + itemSpacing * (cellsPerRow - 1);
        DisplayMetrics dm = MyApplication.getAppResources().getDisplayMetrics();
        // Example with a width of 1080, a border of 16, a spacing of 8 and 3 cells: spaces = 32 +
        // 16 = 48, so the icon side is (1080 - 48) / 3 = 344.
        iconSize = (dm.widthPixels - spaces) / cellsPerRow;

        // A height of 0 means "not measured yet": fall back to a single row
        rowsPerPage = Math.max((height == 0 ? iconSize + itemSpacing : height) / (itemSpacing + iconSize), 1);
        itemsPerPage = rowsPerPage * cellsPerRow;
        // Rounds up, so 7 items at 6 per page give 2 pages. An empty list gives 0 pages.
        pageCount = this.items.size() / itemsPerPage;
        if (this.items.size() % itemsPerPage != 0) {
            pageCount++;
        }
    }

    public void setBackgroundColor(int backgroundColorRes) {
        this.backgroundColor = backgroundColorRes;
    }

    public void setItemClickListener(IntentRouter.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        int firstItemIndex = position * itemsPerPage;
        ArrayList<MenuItem2> elements = new ArrayList<>();
        // Copies at most one page of items from this page's start. The last page can be shorter,
        // and GridPageFragment hides the unused cells.
        for (int i = firstItemIndex; (i < items.size() && elements.size() < itemsPerPage); i++) {
            elements.add(items.get(i));
        }
        return GridPageFragment.newInstance(elements, rowsPerPage, cellsPerRow, iconSize, backgroundColor, itemClickListener);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
