/*
 * Holds a query item's referenced object and locale. captureContents reads both once from node
 * attributes and then releases the DOM node.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaQueryItem extends ROLAPMetaObject
{
	private String refObject = null;
	private String locale = null;
	public String getRefObject()
	{
		if (refObject == null)
		{
			refObject = captureAttribute("refObject");
		}
		return refObject;
	}
	
	public String getLocale()
	{
		if (locale == null)
		{
			locale = captureAttribute("locale");
			// A missing locale becomes "" so it is cached and callers never get null.
			if(locale == null)
				locale = "";
		}
		return locale;
	}

	public void captureContents()
	{
		super.captureContents();
		getRefObject();
		getLocale();
		
		clearDOMNode();  // no longer necessary
	}

}
