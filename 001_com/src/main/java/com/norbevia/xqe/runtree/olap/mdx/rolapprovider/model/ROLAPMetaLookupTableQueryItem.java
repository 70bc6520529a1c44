package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * The query item element represents a data item which can be used to join to
 * the fact table.
 * 
 */
public class ROLAPMetaLookupTableQueryItem extends ROLAPMetaObject {

	static final private String LEVEL_REF_ATTR = "levelRef";
	static final private String QUERY_ITEM_REF_ATTR = "queryItemRef";

	// The level reference.
	private String levelRef = null;

	// The query item reference.
	private String queryItemRef = null;

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		super.captureContents();

		// Either attribute may be absent in the model, in which case the stored reference is
		// whatever captureAttribute returns for a missing attribute.
		this.levelRef = captureAttribute(LEVEL_REF_ATTR);
		this.queryItemRef = captureAttribute(QUERY_ITEM_REF_ATTR);
	}

	/**
	 * Returns the level reference.
	 * 
	 * @return The level reference.
	 */
	public String getLevelRef() {
		return this.levelRef;
	}

	/**
	 * Returns the query item reference.
	 * 
	 * @return The query item reference.
	 */
	public String getQueryItemRef() {
		return this.queryItemRef;
	}
}
