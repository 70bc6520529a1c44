/*
 * Caches the parent name from the "name" attribute. captureContents reads it before releasing the
 * DOM node, so later calls return the stored string.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaParent extends ROLAPMetaObject
{
	private String parentName = null;

	public String getParentName()
	{
		if (parentName == null)
		{
			parentName = captureAttribute("name");
		}
		return parentName;
	}

	public void captureContents()
	{
		super.captureContents();
		getParentName();
		
		clearDOMNode();  // no longer necessary
	}

}
