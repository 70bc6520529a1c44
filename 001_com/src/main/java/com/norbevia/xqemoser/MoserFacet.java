/*
 * Holds a facet's enabled flag and a private copy of its sort items, and getSortItems builds a new
 * array on each call. The modeler flag starts false and is the only value that can change after
 * construction.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.ISortItem;

import java.util.ArrayList;
import java.util.List;

public class MoserFacet implements IFacet {
	
	private boolean bEnabled;
	private ArrayList<ISortItem> sortItems = new ArrayList<ISortItem>();
	private boolean explicitlySetByModeler = false;
	
	public MoserFacet(boolean enabled, List<MoserSortItem> sItems) {
		bEnabled = enabled;
		sortItems.addAll(sItems);
	}

	@Override
	public boolean isEnabled() {
		return bEnabled;
	}

	@Override
	public ISortItem[] getSortItems() {
		return sortItems.toArray(new ISortItem[sortItems.size()]);
	}

	@Override
	public boolean isExplicitlySetByModeler() {
		return explicitlySetByModeler;
	}
	
	public void setExplicitlySetByModeler(boolean value) {
		explicitlySetByModeler = value;
	}
}
