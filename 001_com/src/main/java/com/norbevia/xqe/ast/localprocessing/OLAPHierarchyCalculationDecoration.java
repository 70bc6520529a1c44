/*
 * Turns a hierarchy calculation decoration into query calculation rules on a nesting, one rule per
 * explicit member unique name. A single name gives a rule added straight to the nesting; several
 * names are wrapped in one set rule as embedded rules. Decoration properties hold the original
 * tuple ordinal, a query calculation flag and a filler tag index. Header and footer rowsets force
 * the query calculation flag to true. The plain and measure build paths share one private builder;
 * the plain path also passes the group body measure decoration on from the nesting's owner.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPSetDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

public class OLAPHierarchyCalculationDecoration extends OLAPHierarchyDecoration
{
    protected OLAPHierarchyCalculationDecoration()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL;
    }

    /**
     * Matches this class's type code, and otherwise defers to the superclass categories.
     */
    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public void buildRules(Nesting nesting)
    {
        // Runs the shared builder with the measure flag false; buildOLAPMeasureDecorationRules
        // runs it with true.
        buildRules(nesting, false);

        // when this calculation decoration has GroupBodyMeasureDecoration as parent,
        // then we need to pass the GroupBodyMeasureDecoration under the nesting as well
        passGroupBodyMeasureDecoration(nesting.getOwnerDecoration());

    }

    /**
     * Treats header and footer rowsets as summaries and needs the rowset property set. The result
     * is read again for every calculation rule built.
     */
    public boolean isSummaryRowset()
    {
        RSAPIEdgeRowset rowSet = getRSAPIRowsetProperty();
        return rowSet.isFooterRowset() || rowSet.isHeaderRowset();
    }

    public static final String PROPERTY_ORIGINAL_TUPLE_ORDINAL = "originialTupleOrdinal";

    public void setOriginalTupleOrdinal(int tupleOrdinal)
    {
        setPropertyValue(PROPERTY_ORIGINAL_TUPLE_ORDINAL, new Integer(tupleOrdinal));
    }

    /**
     * Returns -1 when the ordinal was never set; for example, a fresh decoration yields -1.
     */
    public int getOriginalTupleOrdinalProperty()
    {
        Integer tupleOrdinal = (Integer) getPropertyValue(PROPERTY_ORIGINAL_TUPLE_ORDINAL);
        if (tupleOrdinal == null)
        {
            return OLAPHierarchyCalculationDecoration.PROPERTY_NOT_FILLER_TAG_INDEX;
        }

        return tupleOrdinal.intValue();
    }

    /**
     * Key of the query calculation flag; the shown setter only ever stores TRUE, so the property
     * is either absent or TRUE.
     */
    public static final String PROPERTY_ISQUERYCALC = "isQueryCalculation";

    /**
     * Sets the V5 query calculation state of this HierarchyCalculation decoration.
     */
    public void setIsQueryCalculation()
    {
        setPropertyValue(PROPERTY_ISQUERYCALC, Boolean.TRUE);
    }

    /**
     * @return true for summary rowsets, otherwise the value of the isQueryCalculation property
     */
    public boolean isQueryCalculation()
    {
        // summary rowsets are always treated as query calculations
        if (isSummaryRowset())
        {
            return true;
        }
        // For a non-summary rowset, an absent property reads as false.
        Boolean propValue = (Boolean) getPropertyValue(PROPERTY_ISQUERYCALC);
        if (propValue != null)
        {
            return propValue.booleanValue();
        }
        return false;

    }

    public static final String PROPERTY_FILLER_TAG_INDEX = "fillerTagIndex";

    /**
     * Sentinel returned by the tuple ordinal and filler tag getters when the property is unset.
     */
    public static final int PROPERTY_NOT_FILLER_TAG_INDEX = -1;

    public void setFillerTagIndex(int index)
    {
        setPropertyValue(PROPERTY_FILLER_TAG_INDEX, XQEIntegerPool.getInteger(index));
    }

    /**
     * Returns -1 until setFillerTagIndex has been called.
     */
    public int getFillerTagIndex()
    {
        Integer propValue = (Integer) getPropertyValue(PROPERTY_FILLER_TAG_INDEX);
        if (propValue != null)
        {
            return propValue.intValue();
        }
        return PROPERTY_NOT_FILLER_TAG_INDEX;
    }

    @Override
    public void buildOLAPMeasureDecorationRules(Nesting nesting)
    {
        buildRules(nesting, true);
    }

    /**
     * Needs at least one explicit member unique name. Every rule built shares this decoration's
     * rowset, data item, tuple position, summary flag and query calculation flag, and the rules
     * differ only in member name.
     */
    private void buildRules(Nesting nesting, boolean isMeasure)
    {
        String tagName = getCalculationTagMUN();
        List<String> calculationNames = getExplicitMUNs();

        if (calculationNames.isEmpty())
        {
            throwInternalError("No measure names defined for the decoration"); //$NON-NLS-1$
        }

        OLAPDecorationRulesFactory ruleFactory = ((PlanningEnvironment) getPlanningEnvironment()).getRuleFactory();
        OLAPSetDecorationRules setRule = null;

        // if there are more than one calculation names associated with this decoration, they will all be in a single set decoration rule
        if (calculationNames.size() > 1)
        {
            // For example, names [A, B] give one set rule with two embedded calculation rules,
            // while [A] gives a single calculation rule added directly to the nesting.
            setRule = (OLAPSetDecorationRules) addAbstractOLAPDecorationRules(nesting, 12);
        }

        for (String calculationName : calculationNames)
        {
            OLAPQueryCalculationRules calculationRule = (OLAPQueryCalculationRules) ruleFactory.createRule(11);
            calculationRule.setRowset(getRSAPIRowsetProperty(), getDataItemProperty());
            calculationRule.setTuplePosition(getTupleOrdinalProperty());
            calculationRule.setSummary(isSummaryRowset());
            calculationRule.setMemberName(calculationName);
            calculationRule.setV5QueryCalculation(isQueryCalculation());
            if (getOriginalDecorationProperty() != null)
            {
                // The original decoration must have the same type, and its id is recorded on the
                // rule so the rule can refer back to it.
                OLAPHierarchyCalculationDecoration orgDeco = (OLAPHierarchyCalculationDecoration) getOriginalDecorationProperty();

                if (orgDeco.getType() != getType())
                {
                    throwInternalError("orgDeco.getType() != this.getType()"); //$NON-NLS-1$
                }

                calculationRule.setOriginalHierCalcDecoId(orgDeco.getId());
            }

            // if set rule is null, this is a single calculation
            if (setRule == null)
            {
                nesting.addRule(calculationRule);
                calculationRule.mapDecorationToRule(this);
                calculationRule.setAssociatedDecorations(getAssociatedDecorations());

            }

            // if set rule is not null, this calculation is in a set, hence we link the query calculation rule to the set rule.
            else
            {
                // The embedded list may be null on the first name. It is created and written back,
                // so later names append to the same list.
                List<AbstractOLAPDecorationRules> embeddedDecoRules = setRule.getEmbeddedDecoRules();

                if (embeddedDecoRules == null)
                {
                    embeddedDecoRules = new ArrayList<AbstractOLAPDecorationRules>();
                }

                embeddedDecoRules.add(calculationRule);
                calculationRule.setContainerRule(setRule);
                setRule.setEmbeddedDecoRules(embeddedDecoRules);
            }

            // The owner is the nesting's owner decoration, not this decoration, in both the direct
            // and the embedded case.
            calculationRule.setOwner(nesting.getOwnerDecoration());
            calculationRule.setIsNestingSameHierEmptySet(isNestingSameHierEmptySet());

            // The preceding member name and tag type are set together, and only when a tag exists.
            if (tagName != null)
            {
                calculationRule.setPrecedingMemberName(tagName);
                calculationRule.setTagType(getTagType());
            }
        }
    }

    /**
     * Does nothing for a null name. For a non-V5 reference it always sets the caption and marks
     * this decoration as a query calculation. For a V5 reference it sets the caption only when
     * none exists, so an earlier caption is kept.
     */
    public void setV5Caption(String refDataItemName, MDXCalculatedMemberReference calcRef)
    {
        if (refDataItemName == null)
        {
            return;
        }

        if (!calcRef.isV5CalculatedMember())
        {
            calcRef.getDefinition().setV5Caption(refDataItemName);
            setIsQueryCalculation();
        }
        else if (calcRef.getDefinition().getV5Caption() == null)
        {
            calcRef.getDefinition().setV5Caption(refDataItemName);
        }
    }

}
