/*
 * Adds detail rows to a query whose root has auto-summary off, by projecting grouping columns that
 * are grouped on but not projected. passesNodeCondition runs a chain of checks on a self-reference
 * and declines at the first that fails, tracing why. The self-reference must sit directly under a
 * group-by list, and its root query must not be auto-summary true. It must not be a column of a
 * grouped report, and its expression must not already be projected by the root. No query operation
 * in the enclosing query set may reference the root query by name. apply then adds a data item to
 * the parent query that copies the referenced projection's expression.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class AddNonProjectedGroupingColumnForAutoSummaryFalse extends RQPTransformation
{
    public AddNonProjectedGroupingColumnForAutoSummaryFalse()
    {
        mName = "Add non-projected grouping columns to get detail records.";
        // Pass 69, visiting only RQP data item self-reference nodes, top down.
        mPassNumbers = new int[] {69};
        mTypes = new int[] {RQPNodeTypeEnum.RQPDATAITEMSELFREF};
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    /**
     * @param xqeQueryNode - must be of type RQPDataItemSelfRef.
     *
     */
    public void apply(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        // The new projection goes into the parent of the query that holds the self-reference,
        // found from the node itself rather than from the environment.
        RQPQuery rootQuery = RQPQuery.getRQPQuery(xqeQueryNode).getParentRQPQuery();
        RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)xqeQueryNode;
        RQPDataItem rqpDataItem = selfRef.getRefProjection();
        // The new item takes the referenced projection's name, so it lines up with the grouping
        // column it stands for.
        RQPDataItem newRQPDataItem = rootQuery.createRQPDataItem(xqePlanningEnvironment, rqpDataItem.getName());
        // get the expression for the new data item
        IXQEQueryNode expr =
            xqePlanningEnvironment.getNodeFactory().deepCopyNode(rqpDataItem.getExpression());
        // A copy made by the node factory is attached, so the referenced projection's own
        // expression subtree stays where it is.
        newRQPDataItem.addChild(expr);

    }

    public boolean passesNodeCondition(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        // The base transformation's condition is checked first, and its refusal is final.
        if (!super.passesNodeCondition(xqeQueryNode, xqePlanningEnvironment))
        {
            return false;
        }

        XQETrace xqeTrace = xqePlanningEnvironment.getTrace();
        // Self-references elsewhere, such as in the projection list, are not grouping columns and
        // are left alone.
        if (xqeQueryNode.getParent().getType() != RQPNodeTypeEnum.RQPGROUPBYLIST)
        {
            traceNodeCondition(false, "self ref not in context of a group-by list.", xqeTrace);
            return false;
        }
        RQPQuery rootQuery = RQPQuery.getRQPQuery(xqeQueryNode).getRootRQPQuery();
        // With auto-summary true the rows are summarized anyway, so extra grouping columns would
        // not be wanted.
        if (rootQuery.isAutoSummaryTRUE())
        {
            traceNodeCondition(false, "Not a autoSummary=false query so detail rows need not be returned.", xqeTrace);
            return false;
        }

        RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)xqeQueryNode;
        // check if self ref is in context of a grouped query
        if (selfRef.isColumnForGroupedReport())
        {
            traceNodeCondition(false, "Grouping column is in context of grouped query.", xqeTrace);
            return false;
        }

        // check if the expression for this grouping column is found in the root query's projection list.
        if (rootQuery.getRQPDataItemWithSameExpression(selfRef.getRefProjection().getExpression()) != null)
        {
            // Projecting the same expression again would only duplicate a column the root already
            // returns.
            traceNodeCondition(false, "Grouping column is already in the root query projection list .", xqeTrace);
            return false;
        }

        // In case of left or right side queries are crafted by report writer to overcome auto-summarize feature.
        // We don't alter the queries as it would lead to invalid query operation.
        V5QuerySet v5QuerySet = (V5QuerySet)rootQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // Walks query set, then each query, then its sources, then their query operations, then
        // the query references under them.
        IXQEQueryNode[] nodes = v5QuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
        for (IXQEQueryNode v5Query : nodes)
        {
            IXQEQueryNode[] queryRefs = v5Query.getChildrenOfType(V5NodeTypeEnum.SOURCE);
            for (IXQEQueryNode source : queryRefs)
            {
                IXQEQueryNode[] queryOperations = source.getChildrenOfType(V5NodeTypeEnum.QUERYOPERATION);
                for (IXQEQueryNode queryOperation : queryOperations)
                {
                    IXQEQueryNode[] queries = queryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
                    for (IXQEQueryNode query : queries)
                    {
                        V5QueryRef queryRef = (V5QueryRef)query;
                        String queryName = queryRef.getRefQuery();
                        // For example, if the root query is named Q1 and some union references Q1,
                        // adding a column to Q1 would break the column match with the other side
                        // of that operation.
                        if (queryName.equals(rootQuery.getName()))
                        {
                            traceNodeCondition(false,
                                "QueryOperation cannot be altered:left/right side queries, "
                                    + "crafted by report writer, must match.", xqeTrace);
                            return false;
                        }
                    }
                }
            }
        }
        // Reached only when every earlier check passed.
        traceNodeCondition(true, "Grouping column is not projected and will be added to the projection " +
                "list to get detail rows.", xqeTrace);
        return true;
    }
}
