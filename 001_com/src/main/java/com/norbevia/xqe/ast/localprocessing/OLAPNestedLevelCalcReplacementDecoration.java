package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.OLAPNestedLevelCalcReplacementRules;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;

/**
 * OLAP Nested Level Calculation Decoration, used to specify the nested level replacement calculation to be performed on a specified edge and hierarchy.
 */
public class OLAPNestedLevelCalcReplacementDecoration extends OLAPHierarchyDecoration
{
    /**
     * Constructs an OLAP Nested Level Calculation decoration.
     */
    protected OLAPNestedLevelCalcReplacementDecoration()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
        return 601033;
    }

    public boolean isOfCategory(int category)
    {
        if (category == 601033)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * @see OLAPEdgeDecoration#buildRules(Nesting)
     * 
     * This decoration has no children, so only its own nested level calculation replacement rule is built and added to the nesting.
     */
    public void buildRules(Nesting nest)
    {
        // get the factory to get the rule
        OLAPDecorationRulesFactory ruleFactory = ((PlanningEnvironment) getPlanningEnvironment()).getRuleFactory();

        OLAPNestedLevelCalcReplacementRules rules = (OLAPNestedLevelCalcReplacementRules) ruleFactory.createRule(10);
        rules.mapDecorationToRule(this);
        rules.setAssociatedDecorations(getAssociatedDecorations());
        RSAPIEdgeRowset rowSet = getRSAPIRowsetProperty();
        rules.setRowset(rowSet, getDataItemProperty());
        rules.setSummaryRowset(isSummaryRowset());
        rules.setV5QueryCalculation(isV5QueryCalculation());
        rules.setNLCUniqueName(getNLCUniqueName());
        rules.setHierarchy(getHierarchy());

        // The tag type is set only when a tag MUN exists; the caption and name are set only when
        // present.
        if (getCalculationTagMUN() != null)
        {
            rules.setPrecedingMemberName(getCalculationTagMUN());
            rules.setTagType(getTagType());
        }
        if (getV5Caption() != null)
        {
            rules.setV5Caption(getV5Caption());
        }

        if (getV5Name() != null)
        {
            rules.setV5Name(getV5Name());
        }

        // Add the rules to the rules collection in the current nesting.
        nest.addRule(rules);
        rules.setOwner(nest.getOwnerDecoration());
        rules.setIsNestingSameHierEmptySet(isNestingSameHierEmptySet());
    }

    public int getMaximumNumberChildren()
    {
        return 0;
    }

    /**
     * Throws if the rowset property is unset.
     */
    public boolean isSummaryRowset()
    {
        RSAPIEdgeRowset rowSet = getRSAPIRowsetProperty();
        return rowSet.isFooterRowset() || rowSet.isHeaderRowset();
    }

    public static final String PROPERTY_ISV5QUERYCALC = "isV5QueryCalculation";

    /**
     * sets the isV5QueryCalculation property to become the value of the flag
     */

    public void setIsV5QueryCalculation(boolean value)
    {
        setPropertyValue(PROPERTY_ISV5QUERYCALC, value);
    }

    /**
     * gets the isV5QueryCalculation property
     */

    public boolean isV5QueryCalculation()
    {
        if (isSummaryRowset())
        {
            return true; // summary rowsets are always treated as V5 query calculations
        }
        Boolean propValue = (Boolean) getPropertyValue(PROPERTY_ISV5QUERYCALC);
        if (propValue != null)
        {
            return propValue.booleanValue();
        }
        return false;
    }

    public static final String PROPERTY_HIERARCHY = "hierarchy";

    /**
     * Sets the hierarchy property.
     * 
     * @param hierarchy
     *            The hierarchy to set.
     */
    public void setHierarchy(IHierarchy hierarchy)
    {
        setPropertyValue(PROPERTY_HIERARCHY, hierarchy);
    }

    /**
     * Returns the hierarchy property.
     * 
     * @return The hierarchy, or null if it has not been set.
     */

    public IHierarchy getHierarchy()
    {
        return (IHierarchy) getPropertyValue(PROPERTY_HIERARCHY);
    }

    public static final String PROPERTY_NLC_MUN = "nlcUniqueName";

    /**
     * sets the nlcUniqueName property to become the value of the string
     */
    public void setNLCUniqueName(String name)
    {
        setPropertyValue(PROPERTY_NLC_MUN, name);
    }

    /**
     * gets the nlcUniqueName property value
     */
    public String getNLCUniqueName()
    {
        return (String) getPropertyValue(PROPERTY_NLC_MUN);
    }

    public static final String PROPERTY_CALCULATION_TAG = "calculatedMemberTag";

    public static final String PROP_CUSTOM_V5_CAPTION = "v5Caption";

    /**
     * Set the V5 caption property on this decoration.
     * 
     * @param v5Caption
     *            String corresponding to a custom V5 caption.
     */
    public void setV5Caption(String v5Caption)
    {
        setPropertyValue(PROP_CUSTOM_V5_CAPTION, v5Caption);
    }

    /**
     * Get the V5 caption property set on this decoration earlier.
     * 
     * @return String corresponding to a custom V5 caption; if no custom V5 caption was set on this decoration earlier, <b>null</b> will be returned.
     */
    public String getV5Caption()
    {
        return (String) getPropertyValue(PROP_CUSTOM_V5_CAPTION);
    }

    public static final String PROP_CUSTOM_V5_NAME = "v5Name";

    /**
     * Set the V5 name property on this decoration.
     * 
     * @param v5Name
     *            String corresponding to a custom V5 name.
     */
    public void setV5Name(String v5Name)
    {
        setPropertyValue(PROP_CUSTOM_V5_NAME, v5Name);
    }

    /**
     * Get V5 name property set on this decoration earlier.
     * 
     * @return String corresponding to a custom V5 name; if no custom V5 name was set on this decoration earlier, <b>null</b> will be returned.
     */
    public String getV5Name()
    {
        return (String) getPropertyValue(PROP_CUSTOM_V5_NAME);
    }

}
