/*
 * Marks the relational parts of a mixed DMR and relational query so they can be processed apart
 * from the OLAP parts. It runs once per query result definition in pass 15 and places a
 * relational-OLAP decoration node above each relational subexpression. It looks for these
 * subexpressions in data items that are used by the definition, and in slicers, detail filters and
 * summary filters. passesNodeCondition picks only definitions flagged as mixed whose query is not
 * yet flagged. apply always ends by clearing the definition flag or setting the query flag, so the
 * definition is not picked again. On the first application it also works out an action bitmask for
 * MixedDMRRelUtil and may append a mixed-query warning.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

import java.util.Set;

public final class WrapRelationalExprInDMRQueryToTNode
    extends Transformation
{
    public WrapRelationalExprInDMRQueryToTNode()
    {
        mName = "Wrap relational expression in DMR query to a TNode.";
        mPassNumbers = new int[] {15};
        mTypes = new int[] {V5NodeTypeEnum.QUERYRESULTDEFINITION};
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        IXQENodeFactory nodeFactory = aEnv.getNodeFactory();
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) aNode;
        V5Query query = qrd.getV5Query();
        // Bitmask handed to MixedDMRRelUtil. Bit 1 means this is the first check of the
        // definition. Bit 2 is added when the environment denies OLAP functions on relational data
        // for this report kind. For example, a crosstab with that denial gives 1 | 2 = 3. On later
        // applications it stays 0.
        int action = 0;
        
        Boolean bChecked = qrd.getBooleanPropertyValue(
                "checkOLAPFuncOnRelDone");
        boolean bMixed = false;
        // The property is set to TRUE right away, so the deny checks and the warning at the end
        // happen only the first time this definition is processed; later applications leave bMixed
        // false and action 0.
        if (bChecked == null || bChecked != Boolean.TRUE)
        {
            bMixed = true;
            qrd.setPropertyValue(
                    "checkOLAPFuncOnRelDone",
                    Boolean.TRUE);
            action = 1;
            // Lists and crosstabs use separate environment rules for denying OLAP functions on
            // relational expressions.
            if (qrd.isList())
            {
                if (MixedDMRRelUtil.denyOLAPFuncOnRelInList(aEnv))
                {
                    action |= 2;
                }
            }
            else
            {
                if (MixedDMRRelUtil.denyOLAPFuncOnRelInXtab(aEnv))
                {
                    action |= 2;
                }
            }
        }

        boolean bRelExpr = false;
        boolean bWrappedRelExpr = false;
        // Names of data items that grouping or sorting uses; isUsedInQRD treats a null set as
        // empty.
        Set<String> dataItemsInGroupSort = MixedDMRRelUtil.dataItemNamesInGroupSort(qrd);
        // wrap V5DataItem
        V5Selection selection = query.getV5Selection();
        IXQEQueryNode[] items = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for (IXQEQueryNode item: items)
        {
            V5DataItem v5DataItem = (V5DataItem) item;
            // Only data items that are projected or used in group/sort, and that contain
            // relational expressions, are considered; all other data items are left untouched.
            if (isUsedInQRD(v5DataItem, dataItemsInGroupSort) && MixedDMRRelUtil.containRelationals(item, null))
            {
                // In a list every such item counts as a relational expression. In a crosstab a
                // report summary item skips the actions and the warning flag and is only checked
                // for its own warning. Both cases still wrap the item.
                if (qrd.isList() || !MixedDMRRelUtil.isReportSummaryDataItem(qrd, (V5DataItem) item))
                {
                    bRelExpr = true;
                    MixedDMRRelUtil.applyActions(action, aEnv, item);
                }
                else
                {
                    MixedDMRRelUtil.checkthrowWarningReportSummaryWithinSet(aEnv, v5DataItem);
                }
                bWrappedRelExpr = true;
                // Child 0 is the data item's expression; the decoration is placed inside it, not
                // above the data item.
                wrapRelationalExpressionToTNode(nodeFactory, item.getChild(0));
            	// The tab is kept here only because it appears in the code.
            	v5DataItem.setMixedDMRRelational(Boolean.TRUE);
            }
        }
        
        IXQEQueryNode[] v5Slicers = query.getV5Slicers();
        for (IXQEQueryNode slicer: v5Slicers)
        {
            if (MixedDMRRelUtil.containRelationals(slicer, null))
            {
                bRelExpr = true;
                //raise exception or warning if needed
                MixedDMRRelUtil.checkthrowOLAPFuncOnRelSlicer(slicer, action, aEnv);
                bWrappedRelExpr = true;
                wrapRelationalExpressionToTNode(nodeFactory, slicer.getChild(0));
            }
        }

        IXQEQueryNode[] detailFilters = query.getV5DetailFilters();
        for (IXQEQueryNode aFilter: detailFilters)
        {
            // Pre-aggregation filters whose OLAP functions can all become relational expressions
            // are not wrapped. For these, only the masterDetailDFilter marker is dropped, and only
            // when they contain relational parts. Every other filter goes to the else branch.
            boolean postAggregation = ((V5DetailFilter)aFilter).getPostAutoAggregation();

            if (postAggregation == false
                    && DMRUtilities.allOLAPFunctionsCanBeConvertedToRelationalExpr(aFilter) == true)
            {
                if (aFilter.getPropertyValue("masterDetailDFilter") == Boolean.TRUE
                        && MixedDMRRelUtil.containRelationals(aFilter, null))
                {
                    aFilter.removeProperty("masterDetailDFilter");
                }
            }
            else
            {
                V5DetailFilter filter = (V5DetailFilter)aFilter;
                // A post-aggregation filter that is not an OLAP construct is flagged mixed even
                // when it contains no relational expression.
                if (postAggregation && !filter.isOLAPConstruct())
                    {
                        filter.setMixedDMRRelational(Boolean.TRUE);
                    }

                if (MixedDMRRelUtil.containRelationals(aFilter, null))
                {
                    bRelExpr = true;
                    MixedDMRRelUtil.applyActions(action, aEnv, aFilter);

                    bWrappedRelExpr = true;
                    wrapRelationalExpressionToTNode(nodeFactory, aFilter.getChild(0));
                }
            }
        }
        
        IXQEQueryNode[] summaryFilters = query.getV5SummaryFilters();
        for (IXQEQueryNode aSumFilter: summaryFilters)
        {
            if (MixedDMRRelUtil.containRelationals(aSumFilter, null))
            {
                bRelExpr = true;
                MixedDMRRelUtil.applyActions(action, aEnv, aSumFilter);

                bWrappedRelExpr = true;
                wrapRelationalExpressionToTNode(nodeFactory, aSumFilter.getChild(0));
            }     
        }
        
        // The warning is raised only on the first application, and only when some data item,
        // slicer or filter set bRelExpr; wrapped crosstab report summary items alone do not
        // trigger it.
        if (bMixed && bRelExpr)
        {
            int aSeverity = 1;
            // The root query name is used if present, otherwise the query's own name; the result
            // may still be null.
            String queryName =
            		(String) query.getPropertyValue("rootQueryName");
            if (queryName == null)
            {
                queryName = (String) query.getPropertyValue("name");
            }
            aEnv.getResponseMessageFolder().appendPlanningResponseMessage(
                    new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                            XQEMessageKeys.WRN_mixedDMRAndRelational, queryName));
        }
        
        // If the first application wrapped nothing, the definition loses its mixed flag.
        // Otherwise, including any later application, the query is flagged. Either outcome makes
        // passesNodeCondition reject this definition afterwards.
        if (bWrappedRelExpr == false && bMixed)
        {
            qrd.setMixedDMRRelational(null);
        }
        else
        {
            query.setMixedDMRRelational(Boolean.TRUE);
        }
    }

    
    /**
     * True when the data item is projected, or when its name is in the group/sort set; a null set
     * counts as no match.
     */
    private boolean isUsedInQRD(V5DataItem v5DataItem, Set<String> dataItemsInGroupSort)
    {
        if (v5DataItem.getIsProjected())
        {
            return true;
        }

        if (dataItemsInGroupSort != null
                && dataItemsInGroupSort.contains(v5DataItem.getNameProperty()))
        {
            return true;
        }

        return false;
    }

    /**
     * Recursive. Stops at an existing decoration so nothing is wrapped twice. Passes through
     * nested data items to their first child, and stops at any node that is not a simple node. A
     * non-binary simple node gets a new decoration parent when it carries wrapValueSummary, or
     * when it is not an OLAP construct and contains relationals. Any other simple node, including
     * every binary operator, is searched child by child, so each operand is wrapped on its own.
     * For a + b, where a is relational, only a is wrapped.
     */
    protected void wrapRelationalExpressionToTNode(IXQENodeFactory aNodeFactory,
                                                   IXQEQueryNode aExpr)
    {
        if (aExpr.getType() == LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION)
        {
            return;
        }
        IXQEQueryNode node = aExpr;
        while (node.getType() == V5NodeTypeEnum.DATAITEM)
        {
            node = node.getChild(0);
        }

        if (!node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            return;
        }

        V5SimpleNode simpleNode = (V5SimpleNode) node;
        if ((!node.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR)) &&
           (node.getPropertyValue("wrapValueSummary") == Boolean.TRUE ||
           ((!simpleNode.isOLAPConstruct()) &&
               MixedDMRRelUtil.containRelationals(node, null))))
        {
            RelationalOlapDecorationNode marker =
            	(RelationalOlapDecorationNode) aNodeFactory.createNode(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);
            node.insertParent(marker);
        }
        else
        {
            IXQEQueryNode[] children = node.getChildren();
            for (IXQEQueryNode child : children)
            {
                wrapRelationalExpressionToTNode(aNodeFactory, child);
            }
        }
    }

    /**
     * Passes only when the definition is flagged mixed DMR/relational (TRUE) and its query is not
     * yet flagged TRUE.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        boolean status = false;
        Boolean b = ((V5QueryResultDefinition) aNode).isMixedDMRRelational();
        status = b != null && b == Boolean.TRUE;
        if (status)
        {
            V5Query query = ((V5QueryResultDefinition) aNode).getV5Query();
            b = query.isMixedDMRRelational();
            status = b == null || b != Boolean.TRUE;
        }
        
        if (status)
        {
            traceNodeCondition(status,
                    "need to wrap relational expression in DMR query to a TNode.",
                    trace);
         } else
        {
            traceNodeCondition(status, "don't wrap.", trace);
        }
        return status;
    }

}
