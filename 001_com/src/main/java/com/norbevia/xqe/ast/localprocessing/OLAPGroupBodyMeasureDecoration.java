/*
 * Collects the calculated-member definitions of group body measures and turns each one into a rule
 * on an XOLAPGroupBodyMeasureDecoration node. addGroupBodyMeasure keys each definition by its data
 * item's ordinal in a rowset. That rowset is read from the hierarchy decoration stored under
 * PROP_VALUESET_REF_HIER_DECO, so the property must be set before measures are added or rules are
 * built. buildDecorationRules then walks the map in ascending ordinal order and builds one rule
 * per entry from the shared tag, rowset and associated decorations.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.decoration.OLAPGroupBodyMeasureDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPGroupBodyMeasureDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class OLAPGroupBodyMeasureDecoration extends OLAPHierarchyDecoration
{

    protected OLAPGroupBodyMeasureDecoration()
    {
        super();
    }

    public int getType()
    {
        return 601031;
    }

    /**
     * Matches this class's own type code, and otherwise asks the superclass, so categories it
     * accepts still match.
     */
    public boolean isOfCategory(int category)
    {
        if (category == 601031)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Key of the OLAPHierarchyDecoration whose rowset getRowset returns; while it is unset,
     * getRowset yields null.
     */
    public static final String PROP_VALUESET_REF_HIER_DECO = "valueSetRefHierarchyDecoration";

    /**
     * Key of the data item list that addRSAPIDataItem appends to.
     */
    public static final String PROP_RSAPIDATAITEM = "rsapiDataItemForGroupBodyMeasure";

    /**
     * Error text reported when no calculation tag member unique name is available.
     */
    private static final String FOUND_NO_TAG = "tagName == null || tagName.length() == 0"; //$NON-NLS-1$

    // ordinal of the data item in the rowset mapped to its calculation, kept in ordinal order
    private SortedMap<Integer, CalcDataItemPair> mDataItemIndexToCalculationMap;

    /**
     * Pairs one calculation definition with the data item it was registered under;
     * buildDecorationRules reads both fields.
     */
    protected class CalcDataItemPair
    {
        protected MDXCalculatedMemberDefinition calcDef = null;
        protected RSAPIDataItem dataItem = null;

        protected CalcDataItemPair(MDXCalculatedMemberDefinition aCalcDef, RSAPIDataItem aDataItem)
        {
            calcDef = aCalcDef;
            dataItem = aDataItem;
        }
    }

    /**
     * Copies edge and tuple positions onto the node and checks that a tag and rowset exist. It
     * then creates one rule per registered measure, each bound to this decoration, the rowset and
     * its own data item.
     */
    public void buildDecorationRules(XOLAPGroupBodyMeasureDecoration xNode)
    {
        xNode.setEdgeOrdinal(getEdgeOrdinalProperty());
        xNode.setTuplePosition(getTupleOrdinalProperty());
        String tagName = getCalculationTagMUN();
        if (tagName == null || tagName.length() == 0)
        {
            throwInternalError(FOUND_NO_TAG);
        }

        RSAPIEdgeRowset rowSet = getRowset();
        if (rowSet == null)
        {
            throwInternalError("rowSet == null"); //$NON-NLS-1$
        }

        // The TreeMap key set iterates in ascending order, so if ordinals 4 and 1 were registered,
        // the rule for ordinal 1 is added first.
        Set<Integer> dataItemIndexSet = mDataItemIndexToCalculationMap.keySet();
        Integer dataItemIndex;

        CalcDataItemPair calcDataItemPair;
        boolean firstRule = true;
        for (Iterator<Integer> it = dataItemIndexSet.iterator(); it.hasNext();)
        {
            dataItemIndex = it.next();
            calcDataItemPair = mDataItemIndexToCalculationMap.get(dataItemIndex);
            OLAPGroupBodyMeasureDecorationRules rule = (OLAPGroupBodyMeasureDecorationRules) ((PlanningEnvironment) getPlanningEnvironment()).getRuleFactory().createRule(
                    5);
            rule.mapDecorationToRule(this);
            rule.setAssociatedDecorations(getAssociatedDecorations());
            rule.setRowset(rowSet, calcDataItemPair.dataItem);
            // Only the first rule, the lowest ordinal, carries the tag as its preceding member
            // name; with three measures the other two get none.
            if (firstRule)
            {
                rule.setPrecedingMemberName(tagName);
                firstRule = false;
            }
            rule.setMemberUniqueName(calcDataItemPair.calcDef.getUniqueName());

            // Add the rule to the translation node.
            xNode.addDecorationRules(rule);
            // Points the rule back at the node it was just added to.
            rule.setOwner(xNode);
        }
    }

    /**
     * Registers a calculation under its data item's ordinal in the rowset; a later call for the
     * same ordinal replaces the earlier pair, so each ordinal keeps at most one calculation.
     */
    public void addGroupBodyMeasure(RSAPIDataItem dataItem, MDXCalculatedMemberDefinition calcDefn)
    {
        // The map is created lazily on the first registration.
        if (mDataItemIndexToCalculationMap == null)
        {
            mDataItemIndexToCalculationMap = new TreeMap<Integer, CalcDataItemPair>();
        }

        RSAPIEdgeRowset rowSet = getRowset();
        if (dataItem == null || calcDefn == null || rowSet == null)
        {
            throwInternalError("dataItem == null || calcDefn == null || rowSet == null"); //$NON-NLS-1$
        }

        CalcDataItemPair calcDataItemPair = mDataItemIndexToCalculationMap.get(rowSet.getDataItemOrdinal(dataItem));
        if (calcDataItemPair != null)
        {
            mDataItemIndexToCalculationMap.remove(rowSet.getDataItemOrdinal(dataItem));
        }

        // For example, a data item at ordinal 2 is stored under key 2, whatever order the calls
        // arrive in.
        mDataItemIndexToCalculationMap.put(rowSet.getDataItemOrdinal(dataItem), new CalcDataItemPair(calcDefn, dataItem));
    }

    /**
     * Appends to the list under PROP_RSAPIDATAITEM, creating it on first use. The list is written
     * back on every call so a newly created one is kept; duplicates are not filtered.
     */
    public void addRSAPIDataItem(RSAPIDataItem ref)
    {
        List<RSAPIDataItem> gbmRSAPIDataItems = (List<RSAPIDataItem>) getPropertyValue(PROP_RSAPIDATAITEM);
        if (gbmRSAPIDataItems == null)
        {
            gbmRSAPIDataItems = new ArrayList<RSAPIDataItem>();
        }
        gbmRSAPIDataItems.add(ref);
        setPropertyValue(PROP_RSAPIDATAITEM, gbmRSAPIDataItems);
    }

    /**
     * Resolves the rowset indirectly through the referenced hierarchy decoration, returning null
     * when that property is absent.
     */
    private RSAPIEdgeRowset getRowset()
    {
        RSAPIEdgeRowset rowset = null;
        OLAPHierarchyDecoration valueSetDecoration = (OLAPHierarchyDecoration) this.getPropertyValue(PROP_VALUESET_REF_HIER_DECO);
        if (valueSetDecoration != null)
        {
            rowset = valueSetDecoration.getRSAPIRowsetProperty();
        }
        return rowset;
    }

    public int getMaximumNumberChildren()
    {
        return 0;
    }
}
