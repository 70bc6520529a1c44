/*
 * A cube model that exposes its dimensions, cubes and dimension infos by filtering its direct
 * children by type. Each list is built on the first call and cached, so children added afterwards
 * are not seen. Every call returns a new array built from the cached list, in the order of the
 * children.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;
import java.util.Iterator;

public class CSMetaCubeModel extends CSMetaObject 
{
	
	ArrayList dimensionChildren = null;
	ArrayList cubeChildren = null;
	ArrayList<CSMetaDimensionInfo> dimensionInfos = null;
		
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		clearDOMNode();
	}
	
	public CSMetaDimension[] getDimensions() 
	{
		if (dimensionChildren == null) {
			dimensionChildren = new ArrayList();
			Iterator it = children.iterator();
			while (it.hasNext())
			{
				Object obj = it.next();
				if (obj instanceof CSMetaDimension)
				{
					dimensionChildren.add(obj);				
				}
			}				
		}
		return (CSMetaDimension[]) dimensionChildren.toArray(new CSMetaDimension[0]);		
	}

	/**
	 * Always returns null; callers must not expect an array here.
	 */
	public CSMetaMeasure[] getMeasures() 
	{
		CSMetaMeasure[] measures = null;
		// TBD
		return measures;		
	}
	
	public CSMetaCube[] getCubes() {
		if (cubeChildren == null) {
			cubeChildren = new ArrayList();
			Iterator it = children.iterator();
			while (it.hasNext())
			{
				Object obj = it.next();
				if (obj instanceof CSMetaCube)
				{
					cubeChildren.add(obj);				
				}
			}
		}
		return (CSMetaCube[]) cubeChildren.toArray(new CSMetaCube[0]);
	}
	
	public CSMetaDimensionInfo[] getDimensionInfos() {
		if (dimensionInfos == null) {
			dimensionInfos = new ArrayList();;
			Iterator it = children.iterator();
			while (it.hasNext())
			{
				Object dimObj = it.next();
				if (dimObj instanceof CSMetaDimensionInfo)
				{
					dimensionInfos.add((CSMetaDimensionInfo)dimObj);					
				}
			}
		}
		return dimensionInfos.toArray(new CSMetaDimensionInfo[0]);
	}
	

}
