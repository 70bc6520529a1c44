/*
 * Caches the expression from the "template" attribute, which ROLAPMetaNamedSet.getExpression
 * reads. captureContents stores it before releasing the DOM node.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaV5Expression extends ROLAPMetaObject
{
	private String v5Expression = null;

	public String getV5Expression()
	{
		if (v5Expression == null)
		{
			v5Expression = captureAttribute("template");
		}
		return v5Expression;
	}

	public void captureContents()
	{
		super.captureContents();
		getV5Expression();
		
		clearDOMNode();  // no longer necessary
	}

}
