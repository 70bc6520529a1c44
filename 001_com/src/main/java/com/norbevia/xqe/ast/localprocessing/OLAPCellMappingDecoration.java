/*
 * Records, for each edge number, either the lowest tuple or a list of calculated member
 * definitions and calculation names. buildEdgeCellMappingSpec then copies each entry into an
 * XCellMapping as an axis cell mapping spec. The map is a TreeMap, so specs are added in ascending
 * edge order, and a second add for the same edge replaces the first. Unlike the base class state,
 * this map is a plain field, not a node property, and this decoration needs at least one child.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.runtree.olap.XCellMapping;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class OLAPCellMappingDecoration extends AbstractOLAPDecoration
{
	/* Map of edge number to either its lowest tuple or a list of calculated member definitions and calculation names */
    protected Map<Integer, Object> mEdgeForCellMapping = new TreeMap<Integer, Object>();
    
	public OLAPCellMappingDecoration()
    {
    }

    /**  Get node type. */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_CELL_MAPPING;
    }

    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.OLAP_DECORATION_CELL_MAPPING)
        {
            return true;
        }

        return super.isOfCategory(category);
    }

    public void addEdgeForCellMapping(int edge, ArrayList<Object> list) 
    {
        mEdgeForCellMapping.put(XQEIntegerPool.getInteger(edge), list);
    }

    public void addEdgeForCellMapping(int edge, int lowestTuple) 
    {
        mEdgeForCellMapping.put(XQEIntegerPool.getInteger(edge), XQEIntegerPool.getInteger(lowestTuple));
    }
    
    public void buildEdgeCellMappingSpec( XCellMapping xNode ) 
    {
    	Iterator<Integer> it = mEdgeForCellMapping.keySet().iterator();
    	// An Integer entry becomes the tuple, with no tag and no names. In a list, each calculated
    	// member definition sets tuple to 0 and the tag to its unique name, the last one winning,
    	// and every other entry is cast to String and collected. For example, [definition D, "c1",
    	// "c2"] gives tuple 0, D's unique name and ["c1", "c2"], while a list of only strings
    	// leaves tuple at -1 and the tag null.
    	while(it.hasNext())
    	{
    		Integer edge = it.next();
    		Object o = mEdgeForCellMapping.get(edge);
    		int tuple = -1;
    		String tagName = null;
    		ArrayList<String> adjustCalcNames = null;
    		if( o instanceof Integer )
    		{
    			tuple = (Integer) o;    			
    		}
    		else
    		{
    			ArrayList<Object> list = (ArrayList<Object>) o;
        		for (int i = 0; i < list.size(); i++) {
					Object theObject = list.get(i);
					if( theObject instanceof MDXCalculatedMemberDefinition ) {
						MDXCalculatedMemberDefinition endTag = (MDXCalculatedMemberDefinition) theObject;
						tuple = 0;
						tagName = endTag.getUniqueName();
					}
					else {
						if(adjustCalcNames==null)
							adjustCalcNames = new ArrayList<String>();
						adjustCalcNames.add((String) theObject);
					}
				}
    		}
    		
    		xNode.addAxisCellMappingSpec(edge, tuple, tagName, adjustCalcNames);
        }
    }

    /**
     * This method retrieves the minimum number of children this decoration may have.
     * @return The minimum number of children
     */
    public int getMinimumNumberChildren()
    {
        return NUM_OF_CHILDREN_1;
    }

}
