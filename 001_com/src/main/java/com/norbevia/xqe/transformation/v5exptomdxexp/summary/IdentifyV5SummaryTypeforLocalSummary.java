/*
 * Decides, once per MDX query, whether every rollup in its group headers and footers can be
 * summarized locally, and stores the yes/no answer on the query with setSupportedRollupTypeOnly.
 * passesNodeCondition runs only while that answer is still null and checks that each header or
 * footer has a usable detail set and resolvable data item references. apply starts from the data
 * source capability checked by doLocalV5Summary. It may turn the answer on for null-suppressed
 * count rollups or for a query that uses a bridge, then requires every rollup to be one of the
 * aggregable kinds. IdentifyV5GroupHeaderFooterTypes refuses to act on a header or footer until
 * this stored answer is non-null, so this transformation must run first.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Determines whether the rollup aggregates of all headers and footers of an
 * MDX query are supported for local summary processing.
 * 
 */
public class IdentifyV5SummaryTypeforLocalSummary extends
        AbstractV5ToCogMDXTransformation
{

    /**
     * Registers the transformation for planning pass 3 on MDX query nodes only, so apply and
     * passesNodeCondition always receive an MDXQuery.
     */
    public IdentifyV5SummaryTypeforLocalSummary()
    {
        mName = "Identify V5 Group Header/Footer reday for summary generation, local or mdx localSummary.";
        mPassNumbers = new int[] {3};
        // The node casts in apply and passesNodeCondition rely on this type filter.
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
    }

    /**
     * returns the rollup aggregate of a header/footer data item. For Essbase
     * or SAP BW a calculated rollup on a measure is resolved from the summary
     * function of the measure.
     */

    public static V5RollupAggregateEnum getRollupAggregate(MDXQuery mdxQuery,
            V5DataItemRef refDataItem, V5DataItem dataItem)
    {
        // get the rollupAggregate
        String rollupPropertyString = dataItem.getRollupAggregateProperty();
        // A header or footer item without a rollupAggregate property is treated as an internal
        // error rather than a false result, so planning stops here.
        if (null == rollupPropertyString)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "header or footer item has no rollupAggregate");
        }
        V5RollupAggregateEnum rollupType = V5RollupAggregateEnum
                .valueOfV5String(rollupPropertyString);
        // Stays null unless the data source is Essbase or SAP BW, the rollup is calculated and the
        // referenced expression is a member.
        AbstractMDXMember measure = null;
        IXQEQueryNode dataItem2 = refDataItem.getChild(0);
        // requires processing only for Essbase or SAP BW
        if (requiresLocalAggr(mdxQuery)
                && rollupType == V5RollupAggregateEnum.CALCULATED)
        {
            // requires processing only for members
            if (dataItem2.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
            {
                // The child of the data item reference is the translated MDX expression, not the
                // V5 data item itself.
                measure = (AbstractMDXMember) dataItem2;
                // get hierachy Info for measure. To get
                // hierarchyList for measure, we have to get child
                // of parent of current headerFooter. This
                // represents the label or value of column
                IXQEQueryNode headerfoot = refDataItem.getParent();
                // The header or footer's parent is its value set; the hierarchy info is taken from
                // an enclosing value set if there is one, else from this one.
                IXQEQueryNode headerfootValueSet = headerfoot.getParent();
                IXQEQueryNode nearestValueSet = headerfootValueSet.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                // A top-level value set has no value set ancestor, so its own children are
                // searched for the detail.
                if (nearestValueSet == null)
                    nearestValueSet = headerfootValueSet;                    
                    
                MDXHierInfo hierInfos = null;
                IXQEQueryNode detail = null;
                // The detail is the first child that is not a header, footer or sort item; if none
                // is found, detail stays null and the rollup stays CALCULATED.
                for (IXQEQueryNode node: nearestValueSet.getChildren())
                {
                    if (node.getType() != V5NodeTypeEnum.GROUPHEADER &&
                            node.getType() != V5NodeTypeEnum.GROUPFOOTER &&
                            node.getType() != V5NodeTypeEnum.SORTITEM)
                    {
                        detail = node;
                        break;
                    }
                }
                hierInfos = detail == null ? null : ((AbstractMDXNode) detail).getHierarchyInfo();
                // Only a base member can report its own summary function; other member kinds keep
                // the calculated rollup.
                if (detail != null && measure.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER)
                {
                    MDXSummaryFunctionTypeEnum aggregateTypeOfThisMeasure = ((BaseMember)measure).getSummaryFunctionType(hierInfos);
                    // Only SUM, MAXIMUM and MINIMUM replace CALCULATED; for example a measure
                    // summed in the cube turns a calculated rollup into TOTAL, while an AVERAGE
                    // measure leaves it CALCULATED.
                    if (aggregateTypeOfThisMeasure == MDXSummaryFunctionTypeEnum.SUM ||
                            aggregateTypeOfThisMeasure == MDXSummaryFunctionTypeEnum.MAXIMUM ||
                            aggregateTypeOfThisMeasure == MDXSummaryFunctionTypeEnum.MINIMUM)
                    {
                        rollupType = convertMDXSummaryFunctionTypeToRollupAggregate(aggregateTypeOfThisMeasure);
                    }
                }
            }
        }
        
        // For any other data source or rollup, the value parsed from the property is returned
        // unchanged.
        return rollupType;
    }

    /**
     * Repeats the check of the instance method of the same name in
     * IdentifyV5GroupHeaderFooterTypes, but is static so getRollupAggregate can call it without an
     * instance.
     */
    public static boolean requiresLocalAggr(MDXQuery mdxQuery)
    {
        return (DataSourceTypeEnum.isEssbase(mdxQuery.getMDXFrom()
                .getDataSourceType()))
                || (DataSourceTypeEnum.isSAPBW(mdxQuery.getMDXFrom()
                        .getDataSourceType()));
    }
       
    /**
     * convertMDXSummaryFunctionTypeToRollupAggregate
     */
    public static V5RollupAggregateEnum convertMDXSummaryFunctionTypeToRollupAggregate(MDXSummaryFunctionTypeEnum rollupSummaryType)
    {
        // Maps an MDX summary function to the matching V5 rollup; in this file it is called only
        // with SUM, MAXIMUM or MINIMUM.
        V5RollupAggregateEnum summaryType = V5RollupAggregateEnum.UNDEFINED;
        switch (rollupSummaryType)
        {
        /*
         * The rollupSummaryType of Aggregate has no v5 rollup equivalent and
         * translates to UNDEFINED.
         */
        case AGGREGATE:
            summaryType = V5RollupAggregateEnum.UNDEFINED;
            break;
        case SUM:
            summaryType = V5RollupAggregateEnum.TOTAL;
            break;
        case MINIMUM:
            summaryType = V5RollupAggregateEnum.MINIMUM;
            break;
        case MAXIMUM:
            summaryType = V5RollupAggregateEnum.MAXIMUM;
            break;
        case AVERAGE:
            summaryType = V5RollupAggregateEnum.AVERAGE;
            break;
        case MEDIAN:
            summaryType = V5RollupAggregateEnum.MEDIAN;
            break;
        case STANDARD_DEVIATION:
            summaryType = V5RollupAggregateEnum.STANDARD_DEVIATION;
            break;
        case VARIANCE:
            summaryType = V5RollupAggregateEnum.VARIANCE;
            break;
        default:
            // Any summary function not listed falls back to CALCULATED, which apply then rejects
            // for local processing.
            summaryType = V5RollupAggregateEnum.CALCULATED;
            break;

        }
        return summaryType;
    }

    /**
     * Apply transformation
     * 
     */
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment pPlanEnv)
    {        
        // The type filter set in the constructor guarantees the node is an MDXQuery.
        MDXQuery mdxQuery = (MDXQuery) node;
        //get V5 query
        String refQueryName = mdxQuery.getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet) node
                .getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = v5QuerySet.getV5Query(refQueryName);

        //local summaries must be supported by the data source
        boolean isSupportedRollupAggregate = IdentifyV5GroupHeaderFooterTypes.doLocalV5Summary(mdxQuery, pPlanEnv);
        // The starting answer is the data source capability; the blocks below can only raise it to
        // true before the final loop checks each rollup.
        int[] v5NodeTypes = {V5NodeTypeEnum.GROUPHEADER,
                V5NodeTypeEnum.GROUPFOOTER};
        IXQEQueryNode[] footersAndHeaders = mdxQuery.getDescendantsOfTypes(
                v5NodeTypes, false);
        // with suppressed nulls, counts on set, hierarchy, level or member
        // expressions are supported
        if (mdxQuery.isSuppressNulls()
                || mdxQuery.getSuppressNulls() == null
                && mdxQuery.getSuppressNullsProviderDefault())
        {
            // Runs only when nulls are suppressed, either explicitly or because the setting is
            // unset and the provider default suppresses them; both loops stop as soon as the flag
            // becomes true.
            for (int i = 0; i < footersAndHeaders.length
                    && !isSupportedRollupAggregate; i++)
            {
                IXQEQueryNode currentFooterHeader = footersAndHeaders[i];
                IXQEQueryNode[] v5DataItemRefs = currentFooterHeader
                        .getChildren();
                for (int j = 0; j < v5DataItemRefs.length
                        && !isSupportedRollupAggregate; j++)
                {
                    IXQEQueryNode v5DataItemRef = v5DataItemRefs[j];
                    V5DataItem dataItem = query.getV5Selection()
                            .getDataItemByRefName(
                                    ((V5DataItemRef) v5DataItemRef)
                                            .getDataItemRefProperty());
                    V5RollupAggregateEnum rollupType = getRollupAggregate(
                            mdxQuery, (V5DataItemRef) v5DataItemRef, dataItem);
                    // Only counts can make a query that lacks local summary support eligible here.
                    if (rollupType == V5RollupAggregateEnum.COUNT
                            || rollupType == V5RollupAggregateEnum.COUNT_DISTINCT)
                    {
                        V5ExpressionTypeEnum expressionType = V5ExpressionCheck
                                .getExpressionType(dataItem);
                        // A count over a set, hierarchy, level or member expression is accepted;
                        // for example a COUNT on a LEVEL item turns the flag from false to true.
                        isSupportedRollupAggregate = expressionType == V5ExpressionTypeEnum.SET
                                || expressionType == V5ExpressionTypeEnum.HIERARCHY
                                || expressionType == V5ExpressionTypeEnum.LEVEL
                                || expressionType == V5ExpressionTypeEnum.MEMBER;
                    }

                }
            }
        }        
        //check for BRIDGE
        if (query.getPropertyValue("queryUsesBridge") == Boolean.TRUE)
        {
             // A query that uses a bridge is made eligible regardless of the capability and count
             // checks, but still passes through the rollup check below.
             isSupportedRollupAggregate = true;
        }
        // check that all rollups are aggregable types
        for (int i = 0; i < footersAndHeaders.length
                && isSupportedRollupAggregate; i++)
                        
        {
            // Runs only while the flag is true, so a false answer from above is stored without
            // looking at any rollup.
            IXQEQueryNode currentFooterHeader = footersAndHeaders[i];
            IXQEQueryNode[] v5DataItemRefs = currentFooterHeader.getChildren();
            for (int j = 0; j < v5DataItemRefs.length
                    && isSupportedRollupAggregate; j++)
            {
                IXQEQueryNode v5DataItemRef = v5DataItemRefs[j];

                V5DataItem dataItem = query
                        .getV5Selection()
                        .getDataItemByRefName(
                                ((V5DataItemRef) v5DataItemRef)
                                        .getDataItemRefProperty());
                // Calculated rollups on Essbase or SAP BW measures are resolved first, so a summed
                // measure counts as TOTAL here.
                V5RollupAggregateEnum rollupType = getRollupAggregate(mdxQuery,
                        (V5DataItemRef) v5DataItemRef, dataItem);
                // Every item must be one of these six rollups; for example a footer with TOTAL and
                // MEDIAN ends with false at the MEDIAN item.
                if (rollupType == V5RollupAggregateEnum.TOTAL
                        || rollupType == V5RollupAggregateEnum.MAXIMUM
                        || rollupType == V5RollupAggregateEnum.MINIMUM
                        || rollupType == V5RollupAggregateEnum.AVERAGE
                        || rollupType == V5RollupAggregateEnum.COUNT
                        || rollupType == V5RollupAggregateEnum.COUNT_DISTINCT)
                {
                    isSupportedRollupAggregate = true;
                }
                else
                {
                    // Setting false also ends both loops, so one unsupported rollup decides the
                    // answer for the whole query.
                    isSupportedRollupAggregate = false;
                }
            }

        }
        // Storing a non-null value makes passesNodeCondition reject this query afterwards and lets
        // IdentifyV5GroupHeaderFooterTypes proceed.
        mdxQuery.setSupportedRollupTypeOnly(isSupportedRollupAggregate);
    }

    /**
     * node condition check
     * 
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
            final PlanningEnvironment pPlanEnv)
    {
        // trace entrance
        XQETrace trace = pPlanEnv.getTrace();
        // check if it is done
        MDXQuery mdxQuery = (MDXQuery) node;

        // A non-null stored value means apply already ran for this query.
        if (mdxQuery.hasSupportedRollupTypeOnly() != null)
        {
            traceNodeCondition(false,
                    "The v5 summary type is already solved.", trace);
            return false;
        }
        // check if there are footers or headers
        int[] v5NodeTypes = {V5NodeTypeEnum.GROUPHEADER,
                V5NodeTypeEnum.GROUPFOOTER};

        IXQEQueryNode[] footersAndHeaders = mdxQuery.getDescendantsOfTypes(
                v5NodeTypes, false);

        // Without headers or footers there is nothing to summarize, so the stored value stays
        // null.
        if (footersAndHeaders.length == 0)
        {
            traceNodeCondition(false,
                    "There is no footer or header in the MDXQuery.", trace);
            return false;
        }

        String refQueryName = mdxQuery.getRefQueryProperty();

        V5QuerySet v5QuerySet = (V5QuerySet) node
                .getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = v5QuerySet.getV5Query(refQueryName);

        for (int i = 0; i < footersAndHeaders.length; i++)
        {

            IXQEQueryNode currentFooterHeader = footersAndHeaders[i];

            IXQEQueryNode valueSet = currentFooterHeader.getParent();

            // The detail expression is normally the value set's first child, but a leading header
            // or report summary moves it to the second.
            IXQEQueryNode detailExpr = valueSet.getChild(0);
            int nodeType = detailExpr.getType();
            if (nodeType == V5NodeTypeEnum.GROUPHEADER
                    || nodeType == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                // A value set whose only child is that header or summary has no detail to check,
                // so it is skipped.
                if (valueSet.getNumberChildren() <= 1)
                {
                    continue;
                }
                // the detail expression should be the second element.
                detailExpr = valueSet.getChild(1);
                nodeType = detailExpr.getType();
            }

            // no detail expression to check
            if (nodeType == V5NodeTypeEnum.GROUPFOOTER
                    || nodeType == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
            {
                // A footer or report summary in the detail position also means there is no detail
                // expression to validate.
                continue;
            }
            // A detail that is not an MDX set makes the whole query fail the condition, not just
            // this header or footer.
            if (!detailExpr.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                traceNodeCondition(false,
                        "The V5ValueSet node has invalid child node expression.", trace);
                return false;
            }

            IXQEQueryNode[] v5DataItemRefs = currentFooterHeader.getChildren();

            for (IXQEQueryNode v5DataItemRef : v5DataItemRefs)
            {
                // getRollupAggregate later reads child 0 of each reference, so exactly one
                // translated MDX child is required.
                if (v5DataItemRef.getNumberChildren() != 1)
                {
                    traceNodeCondition(
                            false,
                            "The target node has a V5DataItemRef child node without a single child node.",
                            trace);
                    return false;
                }
                if (!v5DataItemRef.getChild(0).isOfCategory(
                        OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
                {
                    traceNodeCondition(
                            false,
                            "The target node has a V5DataItemRef child node whose child is not an AbstractMDXNode.",
                            trace);
                    return false;
                }
                V5DataItem dataItem = query
                        .getV5Selection()
                        .getDataItemByRefName(
                                ((V5DataItemRef) v5DataItemRef)
                                        .getDataItemRefProperty());
                // apply looks up the same data item and reads its rollup property, so a missing or
                // empty item is rejected before apply runs.
                if (dataItem == null || dataItem.getNumberChildren() == 0)
                {
                    traceNodeCondition(false,
                            "The target node has a V5DataItemRef that refers no data item.", trace);
                    return false;
                }
            }
        }

        // pass all above checks

        traceNodeCondition(true,
                "This node is ready for summary generation, as a local or mdx summary.", trace);
        return true;
    }
}
