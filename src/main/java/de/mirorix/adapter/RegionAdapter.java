/*
 * Adapter for a list of regions that adds an alphabetical fast-scroll index and an info button on
 * each row. Each data-change notification first removes regions without content, then rebuilds the
 * letter-to-position index, then lets the list redraw. Tapping a row's info icon reads an
 * "id/name" tag stored during bind and opens the matching region link. The adapter is also the
 * click listener of every holder it creates.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.comparator.LocaleStringComparator;
import de.mirorix.image.IconDrawable;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;
import de.mirorix.actions.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RegionAdapter extends BaseListAdapter<Region> implements View.OnClickListener,
        SectionIndexer {

    /**
     * Maps an upper-case first character to the position of the first region starting with it;
     * filled by buildSectionIndex.
     */
    private HashMap<String, Integer> sectionIndex;

    /**
     * Sorted keys of sectionIndex as handed to the fast scroller; null between clearSections and
     * the next rebuild.
     */
    private String[] sections = new String[] {};

    private BaseActivity activity;

    public RegionAdapter(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected SnippetViewHolder<Region> onCreateViewHolder(Context context, ViewGroup parent,
            int viewType) {
        RegionItemHolder holder = new RegionItemHolder(context, parent);
        holder.setClickListener(this);
        return holder;
    }

    /**
     * Builds up a map of the first character to the position of the first Region which starts
     * with this character. A sorted array with the keys will be made afterwards. Names starting
     * with a character that is no letter or digit are ignored.
     */
    public void buildSectionIndex() {
        sectionIndex = new HashMap<String, Integer>();
        // Walks from the last item to the first, so an earlier position overwrites a later one. If
        // positions 0 and 3 both start with "A", 3 is stored first and then replaced by 0.
        for (int i = getItems().size() - 1; i >= 0; --i) {
            String name = getItems().get(i).getName();
            if (name == null || name.length() == 0) {
                continue;
            }
            // get first letter of the name
            String letter = name.trim().substring(0, 1).toUpperCase(Locale.GERMAN);
            if (! Character.isLetterOrDigit(letter.charAt(0))) {
                DebugLog.logError(getClass(), "indexer: no letter or digit");
                continue;
            }
            sectionIndex.put(letter, i);
        }
        Iterator<String> iterator = sectionIndex.keySet().iterator();
        List<String> sectionList = new ArrayList<String>();
        while (iterator.hasNext()) {
            sectionList.add(iterator.next());
        }
        // Keys are collected and sorted with LocaleStringComparator, so the section order matches
        // the index lookup below.
        Collections.sort(sectionList, new LocaleStringComparator());
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /**
     * Shows the given regions; regions without content are dropped by notifyDataSetChanged.
     */
    public void setRegions(List<Region> regions) {
        setItems(regions);
    }

    public void clearSections() {
        sections = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getPositionForSection(int section) {
        // returns the positions for the given section letter
        int position = 0;
        // Returns 0 when the sections were cleared or the section number is past the end.
        if (sections != null && section < sections.length) {
            String letter = sections[section];
            position = sectionIndex.get(letter);
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int index) {
        // Always 0; the fast scroller gets no section for a row position.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            DebugLog.logError(getClass(), "TAG: " + v.getTag());
            String tag = (String) v.getTag();
            // The tag has the form "id/name" from bind. Missing parts become "0" and "", and with
            // "12/A/B" only "12" and "A" are used.
            String[] splitted = tag.split("/");

            String id = splitted.length > 0 ? splitted[0] : "0";
            String name = splitted.length > 1 ? splitted[1] : "";
            String linkUrl = LinkActions.regionUrl(id, name);

            LinkActions.handleLink(activity, linkUrl);
        }
    }

    /**
     * The order matters: entries are removed through the iterator of getItems() first, so the
     * rebuilt index positions match the pruned list before the list is redrawn.
     */
    @Override
    public void notifyDataSetChanged() {
        // remove regions without content
        Iterator<Region> it = getItems().iterator();
        while (it.hasNext()) {
            Region region = it.next();
            if (region.hasContent() == false) {
                it.remove();
            }
        }
        clearSections();
        buildSectionIndex();
        super.notifyDataSetChanged();
    }

   private class RegionItemHolder extends SnippetViewHolder<Region> {

        private TextView nameView;
        private TextView countView;
        private ImageView iconView;
        private View.OnClickListener clickListener;

        public RegionItemHolder(Context context, ViewGroup parent) {
            super(R.layout.region_list_item, context, parent);
            nameView = (TextView) getViews().findView(R.id.TextViewItem);
            countView = (TextView) getViews().findView(R.id.TextViewItem2);
            iconView = (ImageView) getViews().findView(R.id.ImageButtonItem);
            // Set once per holder, not per bind, since the info icon is the same on every row.
            iconView.setImageDrawable(
                    new IconDrawable(R.drawable.ic_info_white, R.color.colorPrimary,
                            R.color.colorAccent));
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void bind(Region region, int position) {
            // This tag is what onClick splits back into the id and name.
            iconView.setTag(region.getId() + "/" + region.getName());
            // Icon and name are made non-focusable so the list row itself can still receive item
            // clicks.
            iconView.setFocusable(false);
            iconView.setFocusableInTouchMode(false);
            if (clickListener != null) {
                iconView.setOnClickListener(clickListener);
            }
            nameView.setFocusable(false);
            nameView.setFocusableInTouchMode(false);
            nameView.setText(region.getNameWithContentCount());
            // Rows without content get text alpha 80 of 255 and the others 255; both branches set
            // the colour, so a reused row does not keep the dimmed state.
            if (region.hasContent() == false) {
                nameView.setTextColor(nameView.getTextColors().withAlpha(80));
                countView.setTextColor(nameView.getTextColors().withAlpha(80));
            } else {
                nameView.setTextColor(countView.getTextColors().withAlpha(255));
                countView.setTextColor(countView.getTextColors().withAlpha(255));
            }
            // Geocoder-Region
            if (region instanceof GeocoderRegion
                    && ((GeocoderRegion) region).getGeocoderResult() != null) {
                nameView.setSingleLine(true);
                countView.setVisibility(View.VISIBLE);
                countView.setText(((GeocoderRegion) region).getGeocoderResult());
            } else if (region.hasCategoryTitle()) {
                nameView.setSingleLine(false);
                countView.setText(region.getCategoryTitle());
                countView.setVisibility(View.VISIBLE);
            } else {
                nameView.setSingleLine(false);
                countView.setVisibility(View.GONE);
            }
        }
    }

}
