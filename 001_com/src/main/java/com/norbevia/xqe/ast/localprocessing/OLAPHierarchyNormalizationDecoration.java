package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.OLAPHierarchyNormalizationRules;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;

import java.util.List;
import java.util.Set;

/**
 * OLAP query hierarchy normalization decoration, used to specify normalization to be performed on a specified edge and hierarchy. Normalizing against a hierarchy refers to finding a particular
 * member based on the value of an explicit MUN, or based on values of implicit MUN property values.
 */
public class OLAPHierarchyNormalizationDecoration extends OLAPHierarchyDecoration
{
    /**
     * Constructs a hierarchy normalization decoration.
     */
    protected OLAPHierarchyNormalizationDecoration()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE;
    }

    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    /** Property used to store the hierarchy. */
    private static final String PROPERTY_HIERARCHY_REF = "referencedHierarchy"; //$NON-NLS-1$

    /**
     * Getter for the hierarchy property.
     * 
     * @return Value of property hierarchy.
     */
    public IHierarchy getHierarchy()
    {
        return (IHierarchy) getPropertyValue(PROPERTY_HIERARCHY_REF);
    }

    /**
     * Property used to note that the member unique name referred to by the decoration is an empty member unique name.
     */
    private static final String PROPERTY_MEMBERUNIQUENAME_IS_EMPTY = "memberUniqueNameIsEmpty"; //$NON-NLS-1$

    /**
     * Property used to note that the member unique name referred to by the decoration is the default member of the hierarchy.
     */
    private static final String PROPERTY_MEMBERUNIQUENAME_IS_DEFAULTMEMBER = "memberUniqueNameDefaultMember"; //$NON-NLS-1$

    /**
     * Sets the hierarchy property.
     * 
     * @param hierarchy
     *            The hierarchy to set.
     */
    public void setHierarchy(IHierarchy hierarchy)
    {
        setPropertyValue(PROPERTY_HIERARCHY_REF, hierarchy);
    }

    /**
     * Returns the member unique name empty flag. Default is true.
     */
    public boolean getMemberUniqueNameIsEmpty()
    {
        return getPropertyValue(PROPERTY_MEMBERUNIQUENAME_IS_EMPTY) != Boolean.FALSE;
    }

    /**
     * Sets the member unique name empty flag. Setting it to true clears the default member flag.
     * 
     * @param memberUniqueNameIsEmpty
     *            Set to true if the member unique name is an empty member unique name. Otherwise set to false.
     */
    public void setMemberUniqueNameIsEmpty(boolean memberUniqueNameIsEmpty)
    {
        if (memberUniqueNameIsEmpty)
        {
            setMemberUniqueNameIsDefaultMember(false);
        }
        setPropertyValue(PROPERTY_MEMBERUNIQUENAME_IS_EMPTY, memberUniqueNameIsEmpty);
    }

    /**
     * Returns the member unique name default member flag. Default is false.
     */
    public boolean getMemberUniqueNameIsDefaultMember()
    {
        Object property = getPropertyValue(PROPERTY_MEMBERUNIQUENAME_IS_DEFAULTMEMBER);
        return property == Boolean.TRUE;
    }

    /**
     * Sets the member unique name default member flag. Default is false.
     * 
     * @param memberUniqueNameIsDefaultMember
     *            Set to true if the member unique name is the default member of the hierarchy. Otherwise set to false.
     */
    public void setMemberUniqueNameIsDefaultMember(boolean memberUniqueNameIsDefaultMember)
    {
        setPropertyValue(PROPERTY_MEMBERUNIQUENAME_IS_DEFAULTMEMBER, memberUniqueNameIsDefaultMember);
    }

    /**
     * Builds the normalization rule for the hierarchy, resolving the member unique name from the default member, the explicit MUN, or leaving it unset when the member unique name is empty, and
     * adds the rule to the given nesting.
     */
    public void buildRules(Nesting nesting)
    {
        // Get the hierarchy for the decoration.
        IHierarchy hierarchy = getHierarchy();
        String memberUniqueName = null;

        // case where we know at build time this will be a member
        if (getMemberUniqueNameIsDefaultMember())
        {
            memberUniqueName = getNomemberUniqueNameProperty();
            // A non-empty nomember MUN takes the place of the hierarchy's default member; the
            // hierarchy is asked only when it is null or empty.
            if (memberUniqueName == null || "".equals(memberUniqueName))
            {
                IMember member = hierarchy.getDefaultMember();
                if (member == null)
                {
                    // the default member of the hierarchy cannot be determined
                    throwInternalError("member == null"); //$NON-NLS-1$
                }
                memberUniqueName = member.getUniqueName();
            }
        }
        // handling of unresolved normalization
        else if (getMemberUniqueNameIsEmpty())
        {
            // no member unique name to set
        }
        else
        {
            // An explicit normalization needs exactly one explicit MUN; zero or several is an
            // internal error.
            List<String> muns = getExplicitMUNs();
            if (muns.size() != 1)
            {
                throwInternalError("muns.size() != 1"); //$NON-NLS-1$
            }

            memberUniqueName = muns.get(0);
        }

        // Add an OLAPHierarchyNormalizationRules decoration rule.
        OLAPDecorationRulesFactory ruleFactory = ((PlanningEnvironment) getPlanningEnvironment()).getRuleFactory();
        OLAPHierarchyNormalizationRules rules = (OLAPHierarchyNormalizationRules) ruleFactory.createRule(7);
        rules.mapDecorationToRule(this);
        rules.setAssociatedDecorations(getAssociatedDecorations());
        if (memberUniqueName != null)
        {
            rules.setMemberUniqueName(memberUniqueName);
        }
        String tagName = getCalculationTagMUN();
        if (tagName != null)
        {
            rules.setPrecedingMemberName(tagName);
            rules.setTagType(getTagType());
        }
        rules.setParentRowset(getParentRSAPIRowsetProperty());
        rules.setHierarchy(hierarchy);
        // Assumes the levels property is set; a null set would fail in the loop.
        Set<ILevel> levels = getLevelsProperty();
        for (ILevel level : levels)
        {
            rules.addLevel(level);
        }
        rules.setStrictMatchByName(isStrictMatchByName());

        // Add the rule to the translation node.
        nesting.addRule(rules);
        rules.setOwner(nesting.getOwnerDecoration());
    }

    /**
     * @see com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration#buildOLAPMeasureDecorationRules(com.norbevia.xqe.runtree.olap.decoration.Nesting)
     */
    public void buildOLAPMeasureDecorationRules(Nesting nesting)
    {
        // we just use the above buildRules implementation which is not edge decoration dependent
        buildRules(nesting);
    }

    /**
     * constant for parent rowset
     * 
     */
    private static final String PROPERTY_PARENT_RSAPIROWSET = "parentRsapiRowSet";

    /**
     * set the parent rowset
     * 
     */
    public void setParentRSAPIRowsetProperty(RSAPIEdgeRowset rsapiRowset)
    {
        setPropertyValue(PROPERTY_PARENT_RSAPIROWSET, rsapiRowset);
    }

    /**
     * get the parent rowset
     * 
     * @return RSAPIEdgeRowset the parent rowset
     */
    public RSAPIEdgeRowset getParentRSAPIRowsetProperty()
    {
        return (RSAPIEdgeRowset) getPropertyValue(PROPERTY_PARENT_RSAPIROWSET);
    }

    private static final String PROPERTY_NOMEMBERUNIQUENAME = "nomemberUniqueName";

    /**
     * get the member unique name used in place of the hierarchy's default member
     * 
     */
    public String getNomemberUniqueNameProperty()
    {
        return (String) getPropertyValue(PROPERTY_NOMEMBERUNIQUENAME);
    }

    /**
     * set the member unique name used in place of the hierarchy's default member
     * 
     */
    public void setNomemberUniqueNameProperty(String nomember)
    {
        setPropertyValue(PROPERTY_NOMEMBERUNIQUENAME, nomember);
    }

    private static final String PROPERTY_STRICT_MATCH_BY_NAME = "strictMatchByName";

    /**
     * Get the strict match by name flag.
     * 
     */
    public boolean isStrictMatchByName()
    {
        if (getPropertyValue(PROPERTY_STRICT_MATCH_BY_NAME) != null)
        {
            return (Boolean) getPropertyValue(PROPERTY_STRICT_MATCH_BY_NAME);
        }
        return false;
    }

    /**
     * Sets the strict match by name flag.
     */
    public void setStrictMatchByName(boolean value)
    {
        setPropertyValue(PROPERTY_STRICT_MATCH_BY_NAME, value);
    }
}
