package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Represents dirty data compensation information.
 *
 */
public class ROLAPMetaDirtyDataCompensation extends ROLAPMetaObject {

	private String fmFilter = null;
	
	/**
	 * Retrieves the FM filter value.
	 *
	 * @return the fm filter value.
	 */
	public String getFMFilter() {
		if (fmFilter == null) {
			// Throws NullPointerException if there is no ROLAPMetaFmFilter child.
			fmFilter = ((ROLAPMetaFmFilter)getFirstChildByType(ROLAPMetaFmFilter.class)).getRefObject();
		}
		return fmFilter;
	}

	/**
	 * Captures the contents for the meta object.  Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		// Resolved during capture, before clearDOMNode.
		getFMFilter();
		clearDOMNode();
	}
}
