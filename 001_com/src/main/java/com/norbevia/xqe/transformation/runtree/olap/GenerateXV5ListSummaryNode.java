package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ListReportSummaryRule;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5ListSummary;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation that turns a query node into an XV5ListSummary run-tree node and moves each
 * summary rule's data into summary specs on that node.
 */
public final class GenerateXV5ListSummaryNode extends Transformation
{

    public GenerateXV5ListSummaryNode()
    {
        super();
        mName = "Generate The XV5ListReportSummary node.";
        mPassNumbers = new int[]
        { 9 };
        mTypes = new int[]
        { LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY };
    }

    // do the actual transformation.
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        // Get tools that we need to perform the transformation
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();

        // Create the XV5ListSummary node
        XV5ListSummary listSummary = (XV5ListSummary)nodeFactory.createXNode(XNodeTypeEnum.XV5LISTSUMMARY);
        // After the exchange, the former children are read through listSummary. This only works if
        // exchange with true carries the children over.
        node.exchange(listSummary, true);

        // move all of the V5 list report summarys to the XV5ListSummary
        for (int idxRule = listSummary.getNumberChildren() - 1; idxRule > 0; idxRule--)
        {
            // move the rule's info into the the X node
            V5ListReportSummaryRule astLRSRule = (V5ListReportSummaryRule)listSummary.getChild(idxRule);

            RSAPIRowset rowset = astLRSRule.getRSAPIRowset();
            RSAPIDataItem dataItem = astLRSRule.getDataItem();
            String summaryFunction = astLRSRule.getSummaryFunction();
            boolean bDistinct = astLRSRule.getDistinctProperty();

            // Find out rowset and column ordinal of the detail values for assignment in star schema
            RSAPIRowset detailRowset = astLRSRule.getDetailRSAPIRowset();
            int detailRowsetId = detailRowset.getRowsetId();
            RSAPIDataItem detailDataItem = astLRSRule.getDetailDataItem();
            // The ordinal is taken within the detail rowset, not the summary rowset, so the spec
            // points at the column that holds the detail values.
            int detailDataItemIndex = detailRowset.getDataItemOrdinal(detailDataItem);
            int edge = detailRowset.getEdge().getOrdinal();

            // add the rule to the new node
            listSummary.addListSummarySpec(edge, rowset, dataItem, summaryFunction, detailRowsetId, detailDataItemIndex, bDistinct);

            // remove the rule
            listSummary.detachChild(idxRule);
        }
    }

    // Find the decoration node specifying the Edge ordinal
    private IXQEQueryNode retreiveOLAPComputeCellOrdinalNode(IXQEQueryNode node)
    {
        IXQEQueryNode computeCellOrdinal = node.getChild(0);
        IXQEQueryNode[] xOLAPComputeCellOrdinalNodeArr = node.getDescendantsOfType(XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION, false);
        if (xOLAPComputeCellOrdinalNodeArr.length == 0)
        {
            return computeCellOrdinal;
        }
        else
        {
            // find decoration node specifying the edge ordinal
            while ((computeCellOrdinal.getType() != XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION) && (computeCellOrdinal.getNumberChildren() > 0))
            {
                computeCellOrdinal = computeCellOrdinal.getChild(0);
            }
            if (computeCellOrdinal.getType() == XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION)
            {
                return computeCellOrdinal;
            }
            else
            {
                return null; // this should NOT happen
            }
        }
    }

    /*
     * Ensure first phase of local post-processing rule assignment has completed (so that V5ListReportSummary rules in the QueryBlock have been assigned to the rowset of
     * their detail values via V5ListReportSummaryRule nodes), and that a Edge ordinal decoration has been applied.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        int numChildren = node.getNumberChildren();
        XQETrace trace = planningEnvironment.getTrace();

        // At least two children are needed, meaning the detail input plus one or more rules. The
        // ordinal lookup must also not return null.
        boolean canApplyTransformation = numChildren > 1 && (retreiveOLAPComputeCellOrdinalNode(node) != null);
        if (canApplyTransformation)
        {
            // Once child 0 is no longer a query node it has already been turned into an X node, so
            // this pass can build on it.
            if (!node.getChild(0).isQueryNode())
            {
                traceNodeCondition(true, "The child node is already a Xnode.", trace);
                return true;
            }
            traceNodeCondition(false, "Need to wait the child node to  be processed first.", trace);
            return false;
        }
        else
        {
            traceNodeCondition(false, "No child node or invalid query (number of child < 2).", trace);
            return false;
        }
    }
}
