/*
 * Holds, in the node's property map, the pieces a SQL value decoration carries: the main rowset,
 * separate rowsets for the group header and group footer, and one array of data item references
 * for each of group body, header and footer. It also holds the list of aliases for the data items
 * and a flag that turns vectorized execution on. Every accessor is a plain store into or read from
 * that map under the keys declared here. A getter returns null while its property has not been
 * set.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.rsapi.RSAPIRowset;

import java.util.List;

/** Decoration holding the rowsets and data item references for SQL values.
 */

public class SQLValueDecoration extends AbstractOLAPDecoration
{
    public static final String PROPERTY_RSAPIROWSET          = "rsapiRowSet";
    /**
     * Header and footer each get their own rowset key and data item reference key, so either one
     * can be set while the other is left unset.
     */
    public static final String PROPERTY_GROUPFOOTER_RSAPIROWSET    = "groupFooterRSAPIRowSet";
    public static final String PROPERTY_GROUPHEADER_RSAPIROWSET    = "groupHeaderRSAPIRowSet";
    public static final String PROPERTY_GROUPBODY_DATAITEM_REFS   = "groupBodyDataItemRefs";
    public static final String PROPERTY_GROUPFOOTER_DATAITEM_REFS = "groupFooterDataItemRefs";
    public static final String PROPERTY_GROUPHEADER_DATAITEM_REFS = "groupHeaderDataItemRefs";
 
    // Aliases for dataItems
    public static final String PROPERTY_ALIAS_LIST     = "aliasList";
 
    // Vectorized execution is enabled only when this property is Boolean.TRUE
    public static final String PROPERTY_VECTORIZABLE = "vectorizable";

    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE;
    }

    /**
     * Returns whether this node is of a certain category (which may be equal to
     * the node type or a superset of the node type).
     * @param type The node type to check.
     * @return Whether this node is of the passed category.
     */
    public boolean isOfCategory(int type)
    {
        // No type of its own is checked here, so whether a type counts as this node's category is
        // decided entirely by the base class.
        return super.isOfCategory(type);
    }

    public void setRSAPIRowsetProperty(RSAPIRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_RSAPIROWSET, rsapiRowset);
    }

    public RSAPIRowset getRSAPIRowsetProperty()
    {
        return (RSAPIRowset) getPropertyValue(PROPERTY_RSAPIROWSET);
    }

    public void setGroupFooterRSAPIRowsetProperty(RSAPIRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_GROUPFOOTER_RSAPIROWSET, rsapiRowset);
    }

    public RSAPIRowset getGroupFooterRSAPIRowsetProperty()
    {
        return (RSAPIRowset) getPropertyValue(PROPERTY_GROUPFOOTER_RSAPIROWSET);
    }

    public void setGroupHeaderRSAPIRowsetProperty(RSAPIRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_GROUPHEADER_RSAPIROWSET, rsapiRowset);
    }

    public RSAPIRowset getGroupHeaderRSAPIRowsetProperty()
    {
        return (RSAPIRowset) getPropertyValue(PROPERTY_GROUPHEADER_RSAPIROWSET);
    }

    public void setGroupBodyDataItemRefs(IXQEQueryNode[] dataItemRefs)
    {
        // The array goes into the map as passed. Changing its elements afterwards changes what
        // getGroupBodyDataItemRefs returns.
        setPropertyValue(PROPERTY_GROUPBODY_DATAITEM_REFS, dataItemRefs);
    }

    public IXQEQueryNode[] getGroupBodyDataItemRefs()
    {
        return (IXQEQueryNode[]) getPropertyValue(PROPERTY_GROUPBODY_DATAITEM_REFS);
    }

    public void setGroupFooterDataItemRefs(IXQEQueryNode[] dataItemRefs)
    {
        setPropertyValue(PROPERTY_GROUPFOOTER_DATAITEM_REFS, dataItemRefs);
    }

    public IXQEQueryNode[] getGroupFooterDataItemRefs()
    {
        return (IXQEQueryNode[]) getPropertyValue(PROPERTY_GROUPFOOTER_DATAITEM_REFS);
    }

    public void setGroupHeaderDataItemRefs(IXQEQueryNode[] dataItemRefs)
    {
        setPropertyValue(PROPERTY_GROUPHEADER_DATAITEM_REFS, dataItemRefs);
    }

    public IXQEQueryNode[] getGroupHeaderDataItemRefs()
    {
        return (IXQEQueryNode[]) getPropertyValue(PROPERTY_GROUPHEADER_DATAITEM_REFS);
    }

    public void setAliasList(List<SQLAlias>  aliasList)
    {
        setPropertyValue(PROPERTY_ALIAS_LIST, aliasList);
    }
  
    public List<SQLAlias>  getAliasList()
    {
        // The cast is unchecked: the result is whatever list was stored, or null when no alias
        // list was set.
        return (List<SQLAlias>)getPropertyValue(PROPERTY_ALIAS_LIST);
    }

    public boolean isVectorizedQueryExecutionEnabled()
    {
        // The test is a reference comparison with Boolean.TRUE. It holds because autoboxing true
        // in the setter gives the cached Boolean.TRUE. For example, after
        // setVectorizedQueryExecutionEnabled(true) the result is true; after passing false, or
        // with no call at all, it is false.
        return (getPropertyValue(PROPERTY_VECTORIZABLE) == Boolean.TRUE);
    }
    
    public void setVectorizedQueryExecutionEnabled(boolean enabled)
    {
        setPropertyValue(PROPERTY_VECTORIZABLE, enabled);
    }
    
    public int isValidPlannedQuery()
    {
        // Always returns -1, whatever this node holds.
        return -1;
    }
}
