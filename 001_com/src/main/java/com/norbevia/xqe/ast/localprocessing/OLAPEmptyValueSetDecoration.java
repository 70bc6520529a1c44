package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.olap.decoration.OLAPEmptyRowDecorationRules;

import java.util.List;

/** This decoration represents an empty value set
 *
 */

public class OLAPEmptyValueSetDecoration extends OLAPEdgeDecoration
{
    public static final String PROPERTY_RSAPIROWSET           = "rsapiRowSet";
    public static final String PROPERTY_HIERARCHY             = "hierarchy";
    public static final String PROPERTY_NEAREST_DATAITEM_REF  = "nearestReferencedDataItem";
    public static final String PROPERTY_DECO_RULES            = "decorationRules";

    protected OLAPEmptyValueSetDecoration() {};


    /**
     * Returns the node type.
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET;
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
        if (possibleType == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EMPTY_VALUESET)
            return true;

        return super.isOfCategory(possibleType);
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
     * Stores the list as given; later changes to the caller's list are seen through the property.
     */
    public void setEmptyDecoRulesProperty(List<OLAPEmptyRowDecorationRules> emptyRowDecoRules)
    {
        setPropertyValue(PROPERTY_DECO_RULES, emptyRowDecoRules);
    }

    /**
     * Unchecked cast; returns null when the property was never set.
     */
    public List<OLAPEmptyRowDecorationRules> getEmptyDecoRulesProperty()
    {
        // The stored list is returned as is, so callers share it with this node.
        return (List<OLAPEmptyRowDecorationRules>) getPropertyValue(PROPERTY_DECO_RULES);
    }

    /**
     * An empty value set decoration must wrap at least one child.
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }
}
