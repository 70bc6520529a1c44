/*
 * Resolves a calculated measure reference by scanning the parent's direct children for the first
 * calculated measure with the same name, returning null when none matches.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Reference to the ROLAPMetaCalculatedMeasure object.
 */
public class ROLAPMetaCalculatedMeasureRef extends ROLAPMetaMeasureRef {

	@Override
	public ROLAPMetaMeasure getMeasure(ROLAPMetaObject parent) {
		String name = this.getName();

		ROLAPMetaCalculatedMeasure result = null;
		for (ROLAPMetaObject metaObj : parent.getChildren()) {
			if (metaObj instanceof ROLAPMetaCalculatedMeasure
					&& name.equals(metaObj.getName())) {
				result = (ROLAPMetaCalculatedMeasure) metaObj;
				break;
			}
		}
		return result;
	}
}
