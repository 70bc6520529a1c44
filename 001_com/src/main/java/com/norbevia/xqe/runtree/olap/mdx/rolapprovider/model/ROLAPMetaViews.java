/*
 * Indexes view children by name. captureContents builds a new map from the ROLAPMetaView children,
 * and getViews returns that map, which is null before captureContents runs.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ROLAPMetaViews extends ROLAPMetaObject
{
	private Map<String, ROLAPMetaView> viewMap = null;
	
	public Map<String, ROLAPMetaView> getViews()
	{
		return viewMap;
	}

	public void captureContents()
	{
		super.captureContents();
		viewMap = new HashMap<String, ROLAPMetaView>();
	    ArrayList<ROLAPMetaObject> views = getChildren();
	    if (views != null)
	    {
		  for (ROLAPMetaObject obj : views)
		  {
		    if (obj instanceof ROLAPMetaView)
		    {
		      ROLAPMetaView mv = (ROLAPMetaView) obj;
		      // When two views share a name, the later child replaces the earlier one.
		      viewMap.put(mv.getName(), mv);
		    }
		  }
	    }
	}
	
	public String getName() {
		return "ROLAPMetaViews";
	}
}
