/*
 * Presents a region as an "all in" entry for its parent. It copies the region, takes the region's
 * parent as its parent, or the region itself for a top-level region, and delegates its name,
 * content count and content check to that parent.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.OAModel;

@OAModel
public class ParentRegion extends Region {

	public ParentRegion(Region region) {
		super(region);

		setParentRegion(region.getParentRegion() != null ? region.getParentRegion() : region);
	}

	@Override
	public String getName() {
		return MyApplication.getStringById(R.string.Alles_in) + " " + getParentRegion().getName();
	}

	@Override
	public int getContentCount() {
		return getParentRegion().getContentCount();
	}

	@Override
	public boolean hasContent() {
		return getParentRegion().hasContent();
	}
}
