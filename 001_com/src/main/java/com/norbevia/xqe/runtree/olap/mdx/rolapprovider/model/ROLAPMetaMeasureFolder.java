package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a folder for holding measures. Does not correspond to an element
 * in the metadata model.
 * 
 * 
 */
public class ROLAPMetaMeasureFolder extends ROLAPMetaObject {
	// The child measure items.
	private ArrayList<ROLAPMetaObject> measureItems = null;

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		super.captureContents();

		collectNames();
		collectDescriptions();
		collectComplete();
		this.clearDOMNode();
	}

	/**
	 * Collects and returns the list of measure items directly in this folder.
	 * 
	 * @return An list of objects representing measures. The list could include
	 *         folders, measure references, and calculated measure references.
	 */
	public List<ROLAPMetaObject> getMeasureItems() {

		// Walks up until it reaches a cube and fails if no cube is an ancestor. The measure parent
		// found is not used further.
		ROLAPMetaObject parent = this.getParent();
		while (!(parent instanceof ROLAPMetaCube)) {
			parent = parent.getParent();
		}
		parent = ((ROLAPMetaCube) parent).getMeasureParent();
		// Only subfolders and measure or calculated measure references are listed, in child order;
		// the list is cached after the first call.
		if (this.measureItems == null) {
			this.measureItems = new ArrayList<ROLAPMetaObject>();
			int ct = this.getChildCount();
			for (int i = 0; i < ct; ++i) {
				ROLAPMetaObject obj = this.getChild(i);
				if (obj instanceof ROLAPMetaMeasureFolder) {
					this.measureItems.add(obj);
				} else if (obj instanceof ROLAPMetaMeasureRef
						|| obj instanceof ROLAPMetaCalculatedMeasureRef) {
					this.measureItems.add(obj);
				}
			}
		}
		return this.measureItems;
	}

	/**
	 * Recursively goes through all measure members returns non-MeasureFolders
	 * (ROLAPMeasureRefs, ROLAPCalculatedMeasureRefs) in the metaMeasureList.
	 * 
	 * @param metaMeasureList -
	 *            list in which to store ROLAPMetaObjects (ROLAPMeasureRefs,
	 *            ROLAPCalculatedMeasureRefs).
	 */
	public void deepFillNonFolderMetaMeasureItems(
			List<ROLAPMetaObject> metaMeasureList) {

		// get child measure folders and measures if this
		// ROLAPMetaMeasureFolder contains any
		int ct = this.getChildCount();
		// Depth-first: the measures of a subfolder are added at that subfolder's position, and the
		// folders themselves are not added.
		for (int i = 0; i < ct; ++i) {
			ROLAPMetaObject obj = this.getChild(i);

			if (obj instanceof ROLAPMetaMeasureFolder) {
				((ROLAPMetaMeasureFolder) obj)
						.deepFillNonFolderMetaMeasureItems(metaMeasureList);
			} else if (obj instanceof ROLAPMetaMeasureRef
					|| obj instanceof ROLAPMetaCalculatedMeasureRef) {
				metaMeasureList.add(obj);

			}
		}

	}

}
