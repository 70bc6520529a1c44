package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIRowset;

/**
 * Edge decoration for an empty row; its rowset and hierarchy live in the node's property map,
 * while the sub type is a plain field.
 */
public class OLAPEmptyRowDecoration extends OLAPEdgeDecoration
{
    public static final String PROPERTY_RSAPIROWSET             = "rsapiRowSet";
    public static final String PROPERTY_HIERARCHY               = "hierarchy";
    public static final String PROPERTY_NEAREST_DATAITEM_REF    = "nearestReferencedDataItem";
    public static final String PROPERTY_HIERARCHY_DECORATION    = "hierarchyDecoration";

    /**
     * Sub type values for setSubType; nothing here checks that a stored sub type is one of these.
     */
    public static final int GROUPHEADER = 101053;
    public static final int GROUPFOOTER = 101052;
    
    private int subType;

    protected OLAPEmptyRowDecoration() {};


    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW;
    }

    /**
     * Returns whether this node is of a certain category (which may be equal to
     * the node type or a superset of the node type).
     * @param type The node type to check.
     * @return Whether this node is of the passed category.
     */
    public boolean isOfCategory(int type)
    {
        // Matching our own type first lets callers test for 601012 while the parent chain still
        // answers for broader categories.
        if (type == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_ROW)
            return true;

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

    public void setHierarchy(IHierarchy hier)
    {
        setPropertyValue(PROPERTY_HIERARCHY, hier);
    }
    
    @Override
    public IHierarchy getHierarchy()
    {
        return (IHierarchy) getPropertyValue(PROPERTY_HIERARCHY);        
    }

    /**
     * The hierarchy decoration whose empty header or footer this decoration stands for.
     */
    public void setHierarchyDecoration(OLAPHierarchyDecoration hierarchyDeco)
    {
        setPropertyValue(PROPERTY_HIERARCHY_DECORATION, hierarchyDeco);
    }

    public OLAPHierarchyDecoration getHierarchyDecoration()
    {
        return (OLAPHierarchyDecoration) getPropertyValue(PROPERTY_HIERARCHY_DECORATION);
    }

    public int getSubType()
    {
        return this.subType;
    }
    
    /**
     * No validation: any int is stored as given.
     */
    public void setSubType(int emptyRowSubType)
    {
        this.subType = emptyRowSubType;
    }

    /**
     * An empty row decoration must wrap at least one child.
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }
}
