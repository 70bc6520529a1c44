package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents information about the transaction id.
 *
 */
public class ROLAPMetaFactTransactionId extends ROLAPMetaObject {
	
	private String queryItem = null;
	
	/**
	 * Retrieves the fact transaction id query item column. 
	 * 
	 * @return the fact transaction id query item column
	 */
	public String getQueryItem() {
		if (queryItem == null) {
			// Throws NullPointerException if there is no ROLAPMetaQueryItem child. This value is
			// not read during capture, so the first call comes after clearDOMNode.
			queryItem = ((ROLAPMetaQueryItem)getFirstChildByType(ROLAPMetaQueryItem.class)).getRefObject();
		}
		return queryItem;
	}

	/**
	 * Captures the contents for the meta object.  Always clear the DOM node
	 * after capture to save memory.
	 */
	@Override
	public void captureContents() {
		super.captureContents();
		clearDOMNode();
	}
}
