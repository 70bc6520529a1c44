/*
 * Finds the child named "ROLAPMetaViews" and returns its view map. The result is null when that
 * child is missing or of another type.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.Map;

public class ROLAPMetaSecurity extends ROLAPMetaObject
{
	public String getName() {
		return "ROLAPMetaSecurity";
	}
	
	public Map<String, ROLAPMetaView> getSecurityViews()
	{
		Map<String, ROLAPMetaView> views = null;
		ROLAPMetaObject viewsObj = this.getChild("ROLAPMetaViews");
		if (viewsObj != null && viewsObj instanceof ROLAPMetaViews)
		{
			views = ((ROLAPMetaViews) viewsObj).getViews();
		}
		
		return views;
	}
}
