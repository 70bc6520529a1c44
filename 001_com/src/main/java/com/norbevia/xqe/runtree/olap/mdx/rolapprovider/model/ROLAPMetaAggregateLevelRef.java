/*
 * Represents one level of an aggregate hierarchy and its key refs, collected lazily in child
 * order. getQueryItems flattens the query items of those key refs and returns null until
 * getAggregateLevelKeyRefs (run by captureContents) has built the list.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaAggregateLevelRef extends ROLAPMetaObject
{
    private List<ROLAPMetaAggregateLevelKeyRef> aggregateLevelKeyRefs = null;
    
    public void captureContents()
    {
        super.captureContents();
        getAggregateLevelKeyRefs();
        clearDOMNode();
    }   
    
    public ROLAPMetaAggregateLevelKeyRef[] getAggregateLevelKeyRefs()
    {
        if(aggregateLevelKeyRefs == null)
        {
        	aggregateLevelKeyRefs = new ArrayList<ROLAPMetaAggregateLevelKeyRef>();
            int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaAggregateLevelKeyRef)
                {
                	ROLAPMetaAggregateLevelKeyRef aggregateLevelKeyRef = (ROLAPMetaAggregateLevelKeyRef) obj;
                	// Only key ref children are kept; other child types are ignored.
                	aggregateLevelKeyRefs.add(aggregateLevelKeyRef);
                }
            }
        }
        return aggregateLevelKeyRefs.toArray(new ROLAPMetaAggregateLevelKeyRef[0]);
    }
    
    public ROLAPMetaQueryItem[] getQueryItems()
    {
    	if (aggregateLevelKeyRefs == null)
    		return null;
    	else{
    		int idx = 0;
    		ROLAPMetaQueryItem[] queryItems = new ROLAPMetaQueryItem[aggregateLevelKeyRefs.size()];
    		// Query items are written key by key in child order, each key's items in their own
    		// order.
    		for (ROLAPMetaAggregateLevelKeyRef aggrLevelKeyRef : aggregateLevelKeyRefs)
    		{
    			for (ROLAPMetaQueryItem queryItem: aggrLevelKeyRef.getQueryItems()) {
    				queryItems[idx++] = queryItem;
    			}			
    		}
    		return queryItems;
    	}	
    }

}
