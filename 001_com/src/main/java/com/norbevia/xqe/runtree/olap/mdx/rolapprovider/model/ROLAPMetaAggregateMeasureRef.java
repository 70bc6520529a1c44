/*
 * Links an aggregate to a measure through the reference of its first query item child, which is
 * cached once found.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

public class ROLAPMetaAggregateMeasureRef extends ROLAPMetaObject
{
    private String queryItem = null;
    
    public String getQueryItem()
    {
        if(queryItem == null)
        {
            ROLAPMetaObject metaObject = getFirstChildByType(ROLAPMetaQueryItem.class);
            // With no query item child the field stays null, and the search repeats on each call.
            if(metaObject != null)
            {
            	queryItem = ((ROLAPMetaQueryItem) metaObject).getRefObject();
                
            }
        }
        return queryItem;
    }
    
    public void captureContents()
    {
        super.captureContents();
        getQueryItem();
        getAggregateContent();
        clearDOMNode();
    }

    public String getAggregateContent()
    {
    	// Always returns "no"; no attribute or child is read.
    	return "no";   
    }
}
