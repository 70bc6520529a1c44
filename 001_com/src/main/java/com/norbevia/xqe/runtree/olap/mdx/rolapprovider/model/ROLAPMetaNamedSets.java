/*
 * Returns a new list of the ROLAPMetaNamedSet children in child order, skipping other child types,
 * and reports a fixed name.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaNamedSets extends ROLAPMetaObject
{
	public List<ROLAPMetaNamedSet> getNamedSets()
	{
		List<ROLAPMetaObject> cmChildren = getChildren();
		ArrayList<ROLAPMetaNamedSet> nsList = new ArrayList<ROLAPMetaNamedSet>();

		for (ROLAPMetaObject cmChild : cmChildren)
		{
			if (cmChild instanceof ROLAPMetaNamedSet)
			{
				nsList.add((ROLAPMetaNamedSet) cmChild);
			}
		}

		return nsList;
	}
	
	public String getName()
	{
		return "ROLAPMetaNamedSets";
	}
}
