package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ErrorCellListUpdate;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellUpdateRule;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ListColumnValueSpec;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceProjectedPropertyBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation modifies List summaries to insert decoration rule for forcing Error cell. This
 * generates rules for replacing cell contents with error value.
 * This transformation also adds the listUpdate node when it is missing.
 */
public class InsertErrorCellListUpdateDecoration extends Transformation
{
    
    public InsertErrorCellListUpdateDecoration()
    {
        mName = "Insert Error Cell in List summaries.";
        mPassNumbers = new int[] { 0 };
        // Both node types are handled the same way: each child must be a V5DataItemRef whose first
        // child is the column expression.
        mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER };
        // Restricted to the initial iteration, so the rules are generated once rather than on
        // every planning iteration.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * For every column that requires an error cell:
     * 1. add <listupdate/> node if none exists yet
     * 2. Add errorcell rule node in <listupdate/> node.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
        //get mdx query
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String refQuery = mdxQuery.getRefQueryProperty();
        //get v5 query
        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = v5QuerySet.getV5Query(refQuery);
        //find the enclosing dataset node
        RSAPIDataset datasetNode = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // The child position doubles as the column index in the error cell rule, so children must
        // stay in column order.
        IXQEQueryNode[] dataitemRefNodes = node.getChildren();
        for (int drfInx = 0; drfInx < dataitemRefNodes.length; drfInx++)
        {
            V5DataItemRef dataitemRefNode = (V5DataItemRef)dataitemRefNodes[drfInx];
            // get the data item for this data item reference
            V5DataItem referencedDataItem = v5Query.getV5Selection().getDataItemByRefName(dataitemRefNode.getDataItemRefProperty());
            // go to data item ref node's child and get the node
            IXQEQueryNode currentExpressionV5 = dataitemRefNode.getChild(0);
            V5RollupAggregateEnum dataItemRollupAggregate = V5RollupAggregateEnum.valueOfV5String(referencedDataItem
                    .getRollupAggregateProperty());
            if (isErrorCellRequired(currentExpressionV5, dataItemRollupAggregate))
            {
                V5ErrorCellListUpdate rzlistUpdate = null;
                //At this point we are adding listUpdate node. Check whether one is added already.
                int nodeType = LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE;
                // All columns of one dataset share a single list update node; creating one per
                // column would stack several list updates above the dataset.
                IXQEQueryNode[] nodeListUpdate = datasetNode.getDescendantsOfType(nodeType, false);
                if (nodeListUpdate.length == 0)
                {
                    rzlistUpdate = (V5ErrorCellListUpdate)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE);
                    // The new list update node is inserted as the parent of the dataset's first
                    // child, so it wraps that child rather than being appended.
                    datasetNode.getChild(0).insertParent(rzlistUpdate);
                }
                else
                {
                    rzlistUpdate = (V5ErrorCellListUpdate)nodeListUpdate[0];
                }
                //errorvalue rule need columnId and rowsetId to apply on multiple columns defined in dataset
                //generate rule
                int iRowsetId = rowset.getRowsetId();
                int edgePos = rowset.getEdge().getPositionalOrdinal();
                // This tag matches the property set below, which makes passesNodeCondition reject
                // the node after the first apply.
                String deProperty = "ProjectedSummaryWithRollupAggregateNone";
                // A rule is located by edge position, rowset id and column index; for example the
                // third child on edge 0 of rowset 5 gives (0, 5, 2).
                XV5ListColumnValueSpec columnValueSpec = new XV5ListColumnValueSpec(edgePos, iRowsetId, drfInx, deProperty);
                XV5ErrorCellUpdateRule errorCellRule = new XV5ErrorCellUpdateRule(columnValueSpec);
                rzlistUpdate.addCellUpdateRule(errorCellRule);
                // set property to check in passCondition
                node.setPropertyValue("ProjectedSummaryWithRollupAggregateNone", "true");
            }
        }
    }
    
    /**
     * The transformation is applicable when the node has not been processed yet and one of its
     * referenced data items requires an error cell.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        boolean status = false;
        Object propertyValue = node.getPropertyValue("ProjectedSummaryWithRollupAggregateNone");
        // Any non-null value means apply has already run on this node.
        if (propertyValue != null)
        {
            return status;
        }
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String refQuery = mdxQuery.getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = v5QuerySet.getV5Query(refQuery);
        IXQEQueryNode[] dataitemRefNodes = node.getChildren();
        for (int drfInx = 0; drfInx < dataitemRefNodes.length; drfInx++)
        {
            V5DataItemRef dataitemRefNode = (V5DataItemRef)dataitemRefNodes[drfInx];
            // Every data item reference must carry its expression as child 0; an empty one is an
            // internal error, not a skip.
            if (dataitemRefNode.getNumberChildren() == 0)
            {
                node.throwInternalError("Failed to get referenced data item.");
            }
            // get the data item for this data item reference
            V5DataItem referencedDataItem = v5Query.getV5Selection().getDataItemByRefName(dataitemRefNode.getDataItemRefProperty());
            // go to data item ref node's child and get the node
            IXQEQueryNode currentExpressionV5 = dataitemRefNode.getChild(0);
            V5RollupAggregateEnum dataItemRollupAggregate = V5RollupAggregateEnum.valueOfV5String(referencedDataItem
                    .getRollupAggregateProperty());
            // One column needing an error cell is enough; apply then walks every column again and
            // decides for each.
            if (isErrorCellRequired(currentExpressionV5, dataItemRollupAggregate))
            {
                status = true;
                traceNodeCondition(status, "This node will insert decoration rule for forcing Error cell.", trace);
                return status;
            }
            else
            {
                status = false;
            }
        }
        return status;
    }
    
    /**
     * Checks whether the expression is a simple node that projects measures.
     */
    private boolean isMeasureExpression(IXQEQueryNode currentExpressionV5)
    {
        if (currentExpressionV5.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            V5SimpleNode v5SimpleNodeExpr = (V5SimpleNode)currentExpressionV5;
            if (v5SimpleNodeExpr.getHierarchyInfo().projectsMeasures())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the column needs an error cell, based on the kind of expression and the rollup
     * aggregate of its data item.
     */
    private boolean isErrorCellRequired(IXQEQueryNode currentExpressionV5, V5RollupAggregateEnum dataItemRollupAggregate)
    {
        // we don't need to force computing and rendering of "NA"s for property query items
        if (currentExpressionV5.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
        {
            IMetadata element = ((V5BoundModelIdentifier)currentExpressionV5).getMetadata();
            if (element != null)
            {
                if (ReplaceProjectedPropertyBoundMultiPartIdentifier.isValidPropertyQueryItem(element))
                {
                    return false;
                }
            }
        }

        boolean isErrorCellRequired = false;
        // Set expressions get an error cell unless they are counted; COUNT and COUNT_DISTINCT of a
        // set still yield a value.
        if (V5ExpressionCheck.isSetExpression(currentExpressionV5))
        {
            if ((dataItemRollupAggregate == V5RollupAggregateEnum.COUNT)
                    || (dataItemRollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT))
            {
                return false;
            }
            else
            {
                isErrorCellRequired = true;
            }
        }
        else if ((dataItemRollupAggregate == V5RollupAggregateEnum.NONE)
                || (dataItemRollupAggregate == V5RollupAggregateEnum.COUNT_DISTINCT)
                || ((dataItemRollupAggregate != V5RollupAggregateEnum.COUNT)
                        && (!V5ToCogMDXUtilities.isNumericValueExpression(currentExpressionV5)) && (!isMeasureExpression(currentExpressionV5))))
        {
            isErrorCellRequired = true;
        }
        return isErrorCellRequired;
    }
}
