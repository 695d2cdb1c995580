/*
 * Builds a flat list of one category's children from the cached category tree and turns a tap into
 * the next screen. onCreate resolves the category from the extras and fills entries and the
 * adapter's labels in step, so a list position indexes both alike. open then picks the target
 * screen and copies the tree type, source ids and regions across, so each step of the chain sees
 * the same filters.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryRootsManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-categories of a category ("categoryRootId" in the tree "treeType"), with an
 * entry for the whole category first if "addAllOption" is set. A category with sub-categories
 * opens this screen again; any other opens its object list (or first the region chooser, when
 * the region filter is on and the link named no regions). "source_ids" and "regions" are passed
 * on.
 */
public class CategoryChooserActivity extends FragmentContainerActivity
{
    /**
     * Read in onCreate and passed on by open as its name. open is only reached after onCreate has
     * found a category, which needs a tree type, so it is set there.
     */
    private TreeType treeType;
    /**
     * The categories behind the list rows, index for index with the adapter's labels; with
     * "addAllOption" the first one is the category itself.
     */
    private final List<CategoryItem> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String treeTypeName = getIntent().getStringExtra("treeType");
        // TreeType.valueOf throws for a name that is not one of its constants; a missing extra
        // only leads to finishing the screen.
        treeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : null;
        CategoryItem root = treeType != null ? CategoryRootsManager.getInstance(this).getRoot(treeType) : null;
        // A missing tree or an id the root cannot resolve ends the screen before any list is
        // built.
        CategoryItem category = root != null ? root.findById(getIntent().getStringExtra("categoryRootId")) : null;
        if (category == null)
        {
            finish();
            return;
        }
        // A header text set by the caller wins over the category name; readHeaderText is called
        // once for the test and once for the value.
        setToolbarTitle(ActivityHelper.readHeaderText(this) != null ? ActivityHelper.readHeaderText(this) : category.getName());

        List<String> labels = new ArrayList<>();
        if (getIntent().getBooleanExtra("addAllOption", false))
        {
            entries.add(category);
            labels.add(getString(R.string.alle));
        }
        // Children that findById cannot resolve are skipped, so entries and labels stay the same
        // length.
        for (String childId : category.getChildrenIds(false))
        {
            CategoryItem child = category.findById(childId);
            if (child != null)
            {
                entries.add(child);
                labels.add(child.getName());
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 means the whole category only when the "addAllOption" row was added;
                // e.g. with the option and two children, position 0 opens the category itself and
                // positions 1 and 2 open the children.
                open(entries.get(position), position == 0 && getIntent().getBooleanExtra("addAllOption", false));
            }
        });
        // The list fills the base layout's container in place of a fragment.
        ViewGroup container = (ViewGroup) findViewById(R.id.fragment_container);
        container.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void open(CategoryItem category, boolean wholeCategory)
    {
        Intent intent;
        String[] regions = getIntent().getStringArrayExtra("regions");
        // The whole-category row never descends, even when the category has children.
        if (category.hasChildren() && !wholeCategory)
        {
            intent = new Intent(this, CategoryChooserActivity.class);
            intent.putExtra("addAllOption", getIntent().getBooleanExtra("addAllOption", false));
            intent.putExtra("categoryRootId", category.getId());
            ActivityHelper.putHeaderText(intent, category.getName());
        }
        else if (regions == null && AppConfig2.isIncludeRegionFilter() && !category.isRoot())
        {
            // Reached only for a non-root category while the region filter is on and the link
            // named no regions; the region chooser then opens the object list itself.
            intent = new Intent(this, RegionChooserActivity.class);
            intent.putExtra("categoryName", category.getName());
            // The region chooser splits this "categoryIds" string at commas.
            intent.putExtra("categoryIds", category.getIdOrChildIds());
            ActivityHelper.putHeaderResId(intent, R.string.Region_waehlen);
        }
        else
        {
            intent = new Intent(this, DetailListTabActivity.class);
            intent.putExtra("categoryIds", category.getIdOrChildIds());
            intent.putExtra("categoryName", category.getName());
            // The region chooser sends the same ACTIVITY_MODE 10 when it opens a category list.
            intent.putExtra("ACTIVITY_MODE", 10);
            ActivityHelper.putHeaderText(intent, category.getName());
        }
        // Added for every target, which is why treeType must be set before open runs.
        intent.putExtra("treeType", treeType.name());
        if (getIntent().hasExtra("source_ids"))
        {
            intent.putExtra("source_ids", getIntent().getStringArrayExtra("source_ids"));
        }
        // The link's regions travel to every target, so a deeper chooser level skips the region
        // chooser.
        if (regions != null)
        {
            intent.putExtra("regions", regions);
        }
        startActivity(intent);
    }
}
