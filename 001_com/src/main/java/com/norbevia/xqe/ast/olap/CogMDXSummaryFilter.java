/*
 * Query-tree node for a summary filter whose single required child at index 0 is a boolean
 * expression. Its state lives in the inherited property map: a list of scoped data item names, a
 * scoped-edge count, a default scope name and an optional original expression. The constructor
 * seeds the name list with an empty ArrayList. The add and replace methods then fetch that list,
 * change it in place and store it back under the same key.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

public class CogMDXSummaryFilter extends AbstractMDXNode
{
    
    /**
     * Keys into the inherited property map for the scoped-name list and the edge count.
     */
    protected static final String PROPERTY_SCOPED_DATAITEM_NAMES = "scopedDataItemNames";
    protected static final String PROPERTY_NUM_SCOPED_EDGES = "numScopedEdges";
    
    public CogMDXSummaryFilter()
    {
        // Seeding an empty list here lets add and replace cast and use the property without a null
        // check.
        setPropertyValue(PROPERTY_SCOPED_DATAITEM_NAMES, new ArrayList<String>());
    }

    @Override
    public int getType() 
    {
        return OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER;
    }

    @Override
    public boolean isOfCategory( int category ) 
    {
        if (category == OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER)
        {
            return true;
        }
        else
        {        
            return super.isOfCategory(category);
        }
    }

    @Override
    public int isValidPlannedQuery()
    {
        int nodeId = getId();               
        return nodeId;
    }
    
    public void addScopedDateItemName( String scopedName )
    {
        List<String> scopedDataItems = (List<String>)getPropertyValue(PROPERTY_SCOPED_DATAITEM_NAMES);
        
        // Duplicates are skipped: adding "A" to ["A"] leaves ["A"].
        if ( !scopedDataItems.contains(scopedName))
        {
            scopedDataItems.add(scopedName);
        }
        // Stores the same list object back under its key.
        setPropertyValue(PROPERTY_SCOPED_DATAITEM_NAMES, scopedDataItems);
    }
    
    public void replaceScopedDateItemName( String oldName, String newName )
    {
        List<String> scopedDataItems = (List<String>)getPropertyValue(PROPERTY_SCOPED_DATAITEM_NAMES);
        
        int indexOfOldName = scopedDataItems.indexOf(oldName);
        // Only the first match is replaced, and a missing oldName leaves the list unchanged; for
        // example, replacing "B" with "C" in ["A","B","B"] gives ["A","C","B"].
        if ( indexOfOldName >= 0 )
        {
            scopedDataItems.set( scopedDataItems.indexOf(oldName), newName );
        }
        setPropertyValue(PROPERTY_SCOPED_DATAITEM_NAMES, scopedDataItems);
    }
    
    public List<String> getScopedDataItemNames()
    {    
        return (List<String>)getPropertyValue(PROPERTY_SCOPED_DATAITEM_NAMES);
    }
    
    
    public void setNumberOfScopedEdges( int numEdges )
    {
        // The int is boxed through XQEIntegerPool before being stored.
        setPropertyValue( PROPERTY_NUM_SCOPED_EDGES, XQEIntegerPool.getInteger(numEdges));
    }
    
    public Integer getNumberOfScopedEdges()
    {
        return (Integer)getPropertyValue(PROPERTY_NUM_SCOPED_EDGES);
    }
    
    
    @Override
    public int getMinimumNumberChildren()
    {
        return 1;
        
    }
    
    public int[] getRequiredCategoriesForChildAtIndex( int index )
    {
        if (index == 0)
        {
            // Only index 0 takes a category, a boolean expression; other indexes get an empty
            // array.
            return new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION};
        }
        else
        {
            return new int[] {};
        }
    }

    
    public String getDefaultScopeName()
    {
        // Falls back to an empty string when no "defaultScope" property is set; this class has no
        // setter for it.
        if (getPropertyValue( "defaultScope" ) != null )
        {
            return (String) getPropertyValue("defaultScope");
        }
        else
        {
            return "";
        }
    }
    
    public void setOriginalExpression(String origExpr)
    {
        // A null argument removes the property instead of storing null.
        if (origExpr != null)
        {
            setPropertyValue("originalExpression",
                    origExpr);
        }
        else
        {        
           removeProperty("originalExpression");      
        }
    }
    
    public String getOriginalExpression()
    {
        return (String)getPropertyValue("originalExpression");
    }
}
