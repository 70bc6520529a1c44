/*
 * Keeps, in the node's property map, what a null cell decoration needs: its rowset, the referenced
 * data item, a V5 name, a V5 name reference and a query calculation flag. getDataItemOrdinal works
 * out the data item's position by asking the stored rowset about the stored data item, so both
 * must be set first. getRankExpression goes the other way, from this decoration to the rank node
 * in its MDX query that points back at it.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXRank;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIRowset;

public class OLAPNullCellDecoration extends OLAPEdgeDecoration
{
    public static final String PROPERTY_RSAPIROWSET    = "rsapiRowSet";
    public static final String PROPERTY_DATAITEM_REF   = "referencedDataItem";
    public static final String PROPERTY_V5_NAME        = "V5Name";
    public static final String PROPERTY_V5_NAME_REF    = "V5NameRef";

    protected OLAPNullCellDecoration() {};


    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_NULLCELL;
    }

    /**
     * Returns whether this node is of a certain category (which may be equal to
     * the node type or a superset of the node type).
     *
     * @param possibleType The node type to check.
     * @return Whether this node is of the passed category.
     */
    public boolean isOfCategory(int possibleType)
    {
        if (possibleType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_NULLCELL)
            return true;

        return super.isOfCategory(possibleType);
    }

    public void setDataItemProperty(RSAPIDataItem rsapiDataItemRef)
    {
        setPropertyValue(PROPERTY_DATAITEM_REF, rsapiDataItemRef);
    }

    public RSAPIDataItem getDataItemProperty()
    {
        return (RSAPIDataItem) getPropertyValue(PROPERTY_DATAITEM_REF);
    }
    
    public void setRSAPIRowsetProperty(RSAPIRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_RSAPIROWSET, rsapiRowset);
    }

    public RSAPIRowset getRSAPIRowsetProperty()
    {
        return (RSAPIRowset) getPropertyValue(PROPERTY_RSAPIROWSET);
    }

    /**
     * Throws a NullPointerException if no rowset has been set; the ordinal comes from the rowset
     * itself, not from anything held here.
     */
    public int getDataItemOrdinal()
    {
        return getRSAPIRowsetProperty().getDataItemOrdinal(getDataItemProperty());
    }

    public void setV5NameProperty(String name)
    {
        setPropertyValue(PROPERTY_V5_NAME, name);
    }

    public void setV5NameRefProperty(String name)
    {
        setPropertyValue(PROPERTY_V5_NAME_REF, name);
    }
    
    public MDXRank getRankExpression()
    {
        // Only the first MDX query found among the descendants is searched; if there is none,
        // indexing element 0 throws an ArrayIndexOutOfBoundsException.
        IXQEQueryNode[] descMdxQuery = getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
        MDXQuery mdxQuery = (MDXQuery) descMdxQuery[0];
        IXQEQueryNode[] ranks = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_RANK, false);
        
        for (int idx = 0; idx < ranks.length; idx++)
        {
            MDXRank rank = (MDXRank) ranks[idx];
            // The match is by identity: a rank that points to an equal but different decoration
            // does not count. If no rank matches, the result is null.
            if (rank.getNullCellDecoration() == this)
                return rank;
        }
        return null;
    }

    public String getV5NameProperty()
    {
        return (String) getPropertyValue(PROPERTY_V5_NAME);
    }

    public String getV5NameRefProperty()
    {
        return (String) getPropertyValue(PROPERTY_V5_NAME_REF);
    }
    
    /**
     * There is no call that clears the flag again; once set, it stays true for this node.
     */
    public void setIsQueryCalculation() 
    {
        setPropertyValue("isQueryCalculation", Boolean.TRUE);
    }
    
    public boolean isQueryCalculation()
    {
        Boolean propValue = (Boolean) getPropertyValue("isQueryCalculation");
        // If the flag was never set, the property is absent and the node reads as not a query
        // calculation.
        if (propValue != null)
        {
            return propValue.booleanValue();
        }
        return false;
    }
}
