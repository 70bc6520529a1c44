package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * The filter element represents a filter expression which restricts the
 * membership of the lookup table dimension and also affects the visibility of
 * any fact data joined to the dimension. In this way it controls which facts
 * are returned when a level filter is defined on the lookup table dimension.
 * 
 */
public class ROLAPMetaLookupTableFilter extends ROLAPMetaObject {

	// The filter expression.
	private String filterExpression = null;

	/**
	 * Captures the DOM tree stored in the ROLAPMetaObject, and converts it into
	 * more concrete ROLAPMetaObjects within the tree.
	 */
	public void captureContents() {
		super.captureContents();

		// Read while the DOM node is still attached; the text is kept here because later callers
		// cannot reach the node.
		this.filterExpression = this.getNode().getText();
	}

	/**
	 * Returns the filter expression.
	 * 
	 * @return The filter expression.
	 */
	public String getFilterExpression() {
		return this.filterExpression;
	}
}
