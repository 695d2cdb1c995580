package de.mirorix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * Spinner adapter of one level of the region tree (countries, provinces or regions). Regions
 * without objects are shown dimmed and count as headings that cannot be chosen.
 */
public class SpinnerRegionAdapter extends ArrayAdapter<Region>
{
    private final List<Region> regions;

    public SpinnerRegionAdapter(Context context, int layoutResId, List<Region> regions)
    {
        // The same list is handed to ArrayAdapter, so positions here match the adapter's. Changes
        // made through add or remove are seen by both.
        super(context, layoutResId, regions);
        this.regions = regions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    private View bind(View view, int position)
    {
        // The name is set after ArrayAdapter has filled the text from toString, so the region's
        // name is what is shown. Views that are not a TextView are left as they are.
        if (view instanceof TextView)
        {
            Region region = regions.get(position);
            TextView text = (TextView) view;
            text.setText(region.getName());
            // Regions without objects are dimmed to 40 % opacity.
            text.setAlpha(region.hasContent() ? 1f : 0.4f);
        }
        return view;
    }

    /** The position of the region with the id; 0 if there is none. */
    public int getPositionById(String id)
    {
        // A null id, or one that is not found, gives 0.
        for (int i = 0; id != null && i < regions.size(); i++)
        {
            if (id.equals(regions.get(i).getId()))
            {
                return i;
            }
        }
        return 0;
    }

    /** The position to select when the list is filled: the first region with objects, else 0. */
    public int getSelectedPosition()
    {
        for (int i = 0; i < regions.size(); i++)
        {
            if (regions.get(i).hasContent())
            {
                return i;
            }
        }
        return 0;
    }

    /** Whether the position holds no region that can be chosen. */
    public boolean isHeader(int position)
    {
        // Positions outside the list count as headers too.
        return position < 0 || position >= regions.size() || !regions.get(position).hasContent();
    }
}
