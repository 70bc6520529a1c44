/*
 * Holds the query items of one key of an aggregate level, collected lazily in child order into a
 * list; captureContents fills that list before the DOM node is cleared.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaAggregateLevelKeyRef extends ROLAPMetaObject
{
    private List<ROLAPMetaQueryItem> queryItems = null;
    
    public void captureContents()
    {
        super.captureContents();
        getQueryItems();
        clearDOMNode();
    }
    
    public ROLAPMetaQueryItem[] getQueryItems()
    {
        if(queryItems == null)
        {
        	queryItems = new ArrayList<ROLAPMetaQueryItem>();
            int ct = getChildCount();
            for(int i = 0 ; i < ct ; ++i)
            {
                ROLAPMetaObject obj = getChild(i);
                if(obj instanceof ROLAPMetaQueryItem)
                {
                	ROLAPMetaQueryItem queryItem = (ROLAPMetaQueryItem) obj;
                    // Kept in child order; duplicates are not removed.
                    queryItems.add(queryItem);
                }
            }
        }
        return queryItems.toArray(new ROLAPMetaQueryItem[0]);
    }

}
