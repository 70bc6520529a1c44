/*
 * Caches the solve order read from the "value" attribute. A missing attribute gives -1, and the
 * flag stops the attribute from being read again after the DOM node is cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaSolveOrder extends ROLAPMetaObject
{
	private int solveOrder = 0;
	private boolean capturedSolveOrder = false;

	public int getSolveOrder()
	{
		if (!capturedSolveOrder)
		{
			this.solveOrder = -1;
			String str = captureAttribute("value");
			if (str != null)
				this.solveOrder = Integer.parseInt(str);
			capturedSolveOrder = true;
		}
		return this.solveOrder;
	}

	public void captureContents()
	{
		super.captureContents();
		this.getSolveOrder();
		clearDOMNode();
	}
}
