/*
 * Rewrites the items of window-aggregate break clauses, and the sort expressions of ordered value
 * expressions, inside a grouped RQP query so that each item either appears in the query's GROUP BY
 * or is wrapped in min(). passesNodeCondition admits a node only once, and only when it sits under
 * a grouped, non-tabular RQP query outside an RM query and its parent is not a summary function.
 * apply then sends ordered value expressions to processOrderByItems and break clauses to
 * processForClauseItems. Both paths use forClauseItemfoundInGroupBy to skip items the grouping
 * already covers. Both then call wrapForClauseItemWithMinFunction, or call
 * putForClauseItemInGroupBy to add a new or reused grouping data item.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class PutForClauseItemsInMinOrGroupByForAnalyticFunctions
        extends RQPTransformation
{
    /**
     * Key of the marker property that apply sets on every node it handles; passesNodeCondition
     * rejects any node carrying it, so each node is rewritten at most once.
     */
    private static final String PROP_PUT_FOR_CLAUSE_ITEMS_IN_MIN_OR_GROUPBY_OR_MIN_DONE = "PutForClauseItemsInMinOrGroupBy";

    /**
     * Configuration key that chooses between wrapping break-clause items in min() and adding them
     * to the GROUP BY; it is read with true as the fallback value.
     */
    private static final String CONFIG_PUT_FOR_CLAUSE_ITEMS_IN_MIN_FUNCTION = "queryPlanning.PutForClauseItemsInMinFunction[@value]";

    public PutForClauseItemsInMinOrGroupByForAnalyticFunctions()
    {
        mName = "Put For Clause Items In Min Or GroupBy For Analytic Functions";
        mPassNumbers = new int[]{
                126, };
        // Both node types are dispatched in apply: ordered value expressions go to
        // processOrderByItems, and every other node, in practice the break clause, goes to
        // processForClauseItems.
        mTypes = new int[]{
                V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE,
                V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP};

        // Make sure processing happens bottom-up so that deeper calls to
        // PutForClauseItemsInMinOrGroupByForAnalyticFunctions are always done before higher
        // calls.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        if (aNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP)
        {
            processOrderByItems(aPlanningEnvironment, aNode);
        }
        else
        {
            processForClauseItems(aPlanningEnvironment, aNode);
        }

        // The marker is set even when no item was changed, so a node that needed nothing is not
        // examined again.
        aNode.setPropertyValue(PROP_PUT_FOR_CLAUSE_ITEMS_IN_MIN_OR_GROUPBY_OR_MIN_DONE,
                               Boolean.TRUE);
    }

    /**
     * Flattens an expression into its leaf terms by descending only through decomposition points,
     * appending other children in child order. For example, (a + b) * f(c) yields a, b and c,
     * because the plus, multiply and scalar-function nodes are all decomposition points. The node
     * passed in is never added itself.
     */
    private void getListOfTerms(IXQEQueryNode v5ValueExpression, List<IXQEQueryNode> theTerms)
    {
        IXQEQueryNode[] children = v5ValueExpression.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            if (isDecompositionPoint(children[i]))
            {
                getListOfTerms(children[i], theTerms);
            }
            else
            {
                // add child to list
                theTerms.add(children[i]);
            }
        }
    }

    /**
     * True for arithmetic value expressions of subtype minus, plus, divide or multiply, and for
     * scalar function, case, case-when, isnull and logical expressions of any subtype, since the
     * subtype test binds only to the value-expression type. Nodes outside the V5 simple-node
     * category are never decomposition points, so they become terms.
     */
    private boolean isDecompositionPoint(IXQEQueryNode v5ValueExpression)
    {
        boolean isDecompositionPoint = false;
        if (v5ValueExpression.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            V5SimpleNode simpleNode = (V5SimpleNode) v5ValueExpression;
            if (simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP
                && (simpleNode.getSubType() == V5ValueExpression.SUBTYPE_MINUS
                    || simpleNode.getSubType() == V5ValueExpression.SUBTYPE_PLUS
                    || simpleNode.getSubType() == V5ValueExpression.SUBTYPE_DIVIDE
                    || simpleNode.getSubType() == V5ValueExpression.SUBTYPE_MULTIPLY)
                || simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN
                || simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP
                || simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE
                || simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP
                || simpleNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP)
            {
                isDecompositionPoint = true;
            }
        }

        return isDecompositionPoint;
    }

    private void processOrderByItems(PlanningEnvironment aPlanningEnvironment,
                                     IXQEQueryNode aOrderByNode)
    {
        RQPQuery rqpQuery = RQPNode.getRQPQuery(aOrderByNode);

        List<IXQEQueryNode> termsList = new ArrayList<IXQEQueryNode>();
        // Only child 0 is decomposed; any further children of the ordered value expression are
        // left untouched.
        IXQEQueryNode firstChild = aOrderByNode.getChild(0);
        if (isDecompositionPoint(firstChild))
        {
            getListOfTerms(firstChild, termsList);
        }
        else
        {
            termsList.add(firstChild);
        }

        // iterate through the decomposed terms
        for (IXQEQueryNode term : termsList)
        {
            // if the term contains no aggregate
            // and no identical expression is found in the groupBy
            // and all the references have a higher scope
            // then wrap the term in a min()
            if (!RQPUtilities.hasAggregateInExpression(term))
            {
                if (!forClauseItemfoundInGroupBy(rqpQuery, term))
                {
                    if (allReferencesHasHigherScope(rqpQuery, term))
                    {
                        // The term's own parent is passed as the container, because the wrap
                        // replaces the term at its position within that parent, which may be a
                        // nested arithmetic or case node.
                        wrapForClauseItemWithMinFunction(aPlanningEnvironment.getNodeFactory(),
                                                         term.getParent(),
                                                         term);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the expression holds at least one data item reference and every
     * reference comes from a summarized query whose grouping items are empty or a subset of the
     * target's grouping items. With no references, rc stays false. Example: source grouping [a]
     * against target grouping [a, b] gives true, while source grouping [c] gives false.
     */
    public static boolean allReferencesHasHigherScope(RQPQuery targetRQPQuery, IXQEQueryNode aExpression)
    {
        boolean rc = false;

        for (IXQEQueryNode node : aExpression.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true))
        {
            RQPDataItemRef rqpDataItemRef = (RQPDataItemRef) node;

            RQPQuery sourceRQPQuery = rqpDataItemRef.getQuery();

            // A reference to a non-summarized query ends the scan at once with false, whatever the
            // earlier references gave.
            if (!sourceRQPQuery.isSummarizedQuery())
            {
                rc = false;
                break;
            }

            IXQEQueryNode[] sourceGroupBys = sourceRQPQuery.getGroupingItems();
            if (sourceGroupBys != null && sourceGroupBys.length != 0)
            {
                IXQEQueryNode[] targetGroupBys = targetRQPQuery.getGroupingItems();

                // the source grouping items must be a subset of the target grouping items
                if (!RQPSummaryQuery.groupingItemsAreSubsetOf(sourceGroupBys, targetGroupBys))
                {
                    rc = false;
                    break;
                }
                else
                {
                    rc = true;
                }
            }
            else
            {
                rc = true;
            }
        }

        return rc;
    }

    private void processForClauseItems(PlanningEnvironment aPlanningEnvironment,
                                       IXQEQueryNode aV5AggregateBreakClause)
    {
        RQPQuery rqpQuery = RQPNode.getRQPQuery(aV5AggregateBreakClause);

        // olapAggInGroupingColumn is true when the break clause lies inside a data item that is
        // itself a grouping item. In that case items are never wrapped in min() and go down the
        // GROUP BY branch instead.
        RQPDataItem rqpDI = (RQPDataItem) aV5AggregateBreakClause.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        boolean olapAggInGroupingColumn = rqpDI != null && rqpDI.isGroupingItem() ? true
                                                                                  : false;

        // iterate through the child of the v5AggregateBreakClause
        for (IXQEQueryNode forClauseChild : aV5AggregateBreakClause.getChildren())
        {
            // for each item perform the following:
            // skip it if it is already a grouping item
            // else wrap the item with min() unless it is a standard aggregate,
            // or put it in the groupBy

            // skip items already found in the groupBy
            if (!forClauseItemfoundInGroupBy(rqpQuery, forClauseChild))
            {
                // get a property to see if we want to put the for Clause Item in a min function
                XQEConfiguration configuration = XQEConfigurationManager.getInstance()
                                                                        .getConfiguration(ServiceEnumeration.XQE);
                // The configuration is read again for each item not yet grouped, so the choice is
                // made per child rather than once per clause.
                boolean doMin = configuration.getBooleanProperty(CONFIG_PUT_FOR_CLAUSE_ITEMS_IN_MIN_FUNCTION,
                                                                 true);

                if (doMin && !olapAggInGroupingColumn)
                {
                    // Standard aggregates already yield one value per group, so they are left
                    // unwrapped.
                    if (!ExpressionAnalyzer.isStandardAggregate(forClauseChild))
                    {
                        wrapForClauseItemWithMinFunction(aPlanningEnvironment.getNodeFactory(),
                                                         aV5AggregateBreakClause,
                                                         forClauseChild);
                    }
                }
                else
                {
                    // This test looks at all the clause's items, not just the current child, so
                    // the GROUP BY path is skipped for every child when they are all standard
                    // aggregates.
                    if (!UpdateExplicitForClauseOfAnalyticAndRunningMovingFunctions.areForClauseItemsStdAggregates(aV5AggregateBreakClause))
                    {
                        putForClauseItemInGroupBy(aPlanningEnvironment,
                                                  rqpQuery,
                                                  aV5AggregateBreakClause,
                                                  forClauseChild);
                    }
                }
            }
        }
    }

    /**
     * Adds a for-clause item to the target query's GROUP BY by reusing a data item whose
     * expression matches, or by creating a new one. A new data item takes the reference's own name
     * when the item is a data item reference, and a generated name otherwise; the name is then
     * made unique within the query. The new item holds a deep copy of the expression, so the
     * original stays in the break clause. It takes the break clause's properties, is projected,
     * and is grouped through a self reference by name.
     */
    private void putForClauseItemInGroupBy(PlanningEnvironment aPlanningEnvironment,
                                           RQPQuery rqpQuery,
                                           IXQEQueryNode aV5AggregateBreakClause,
                                           IXQEQueryNode aForClauseChild)
    {
        XQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();

        // look for a similar expression in the target query
        // if similar reuse else build a new one
        RQPDataItem rqpDataItemInTargetSubQuery = rqpQuery.getRQPDataItemWithSameExpression(aForClauseChild);

        if (rqpDataItemInTargetSubQuery == null)
        {
            // generate a Unique name for the rqpDataItem
            String rqpDataItemName;

            if (aForClauseChild.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
            {
                rqpDataItemName = ((RQPDataItemRef) aForClauseChild).getName();
            }
            else
            {
                rqpDataItemName = RQPNameGenerator.generateNameForNewRQPDataItem(aForClauseChild,
                                                                                 rqpQuery);
            }

            rqpDataItemName = RQPNameGenerator.generateUniqueRQPDataItemName(rqpQuery,
                                                                             rqpDataItemName);

            // create a new DI for this expression
            rqpDataItemInTargetSubQuery = RQPDataItem.create(aPlanningEnvironment, rqpDataItemName);
            rqpDataItemInTargetSubQuery.addChild(nodeFactory.deepCopyNode(aForClauseChild));
            rqpDataItemInTargetSubQuery.copyPropertiesFrom(aV5AggregateBreakClause);
            rqpQuery.addToProjectionList(aPlanningEnvironment, rqpDataItemInTargetSubQuery);
            rqpQuery.addToGroupByList(aPlanningEnvironment,
                                      RQPDataItemSelfRef.create(aPlanningEnvironment, rqpDataItemName));
        }
        else
        {
            // else a similar expression was found, just reuse it
            String rqpDataItemName = rqpDataItemInTargetSubQuery.getName();
            // Reuse adds only the grouping self reference; the existing data item is already in
            // the projection.
            rqpQuery.addToGroupByList(aPlanningEnvironment,
                               RQPDataItemSelfRef.create(aPlanningEnvironment, rqpDataItemName));
        }
    }

    /**
     * Replaces the for-clause item with min(item) at the same child position, so the order of the
     * container's items is kept. Literal values are left as they are.
     */
    private void wrapForClauseItemWithMinFunction(XQENodeFactory aNodeFactory,
                                                  IXQEQueryNode aV5AggregateBreakClause,
                                                  IXQEQueryNode aForClauseChild)
    {
        if (aForClauseChild.getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE)
        {
            return;
        }

        IXQEQueryNode newNode = aNodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        V5ValueSummaryFunction minFunction = (V5ValueSummaryFunction) newNode;
        // min()
        minFunction.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);

        // The position must be taken before detach, because detaching removes the child from the
        // container.
        int position = aV5AggregateBreakClause.getPositionOfChild(aForClauseChild);
        IXQEQueryNode temp = aForClauseChild.detach();
        newNode.addChild(temp);

        aV5AggregateBreakClause.addChild(newNode, position);
    }

    /**
     * Compares the item against the expression behind each grouping item using isSameExpression
     * with false as its second argument. Each grouping item is cast to RQPDataItemSelfRef, so the
     * grouping list must hold only self references. The grouping list must also not be null;
     * passesNodeCondition ensures this for the nodes it admits.
     */
    public static boolean forClauseItemfoundInGroupBy(RQPQuery targetRQPQuery, IXQEQueryNode forClauseItem)
    {
        for (IXQEQueryNode gi : targetRQPQuery.getGroupingItems())
        {
            RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) gi;
            IXQEQueryNode refExpression = selfRef.getExpression();
            if (refExpression.isSameExpression(forClauseItem, false))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Determine whether this node is applicable for this transformation
     * <p>
     * This method verifies that the node is of the right type or sub type and has a valid property
     * and value for the node.
     *
     * @param aNode
     *            - The node to be verified
     * @param aEnvironment
     *            - Planning Environment
     * @return boolean - True if this node is valid for this transformation, otherwise false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aEnvironment)
    {
        XQETrace xqeTrace = aEnvironment.getTrace();

        // The checks run in a fixed order and the first failing one decides; the already-processed
        // marker is tested first, so repeat visits exit cheaply.
        Object o = aNode.getPropertyValue(PROP_PUT_FOR_CLAUSE_ITEMS_IN_MIN_OR_GROUPBY_OR_MIN_DONE);

        if (o != null)
        {
            traceNodeCondition(false,
                               "Transformation already processed FOR clause items.",
                               xqeTrace);
            return false;
        }

        if (aNode.getNumberChildren() == 0)
        {
            traceNodeCondition(false,
                               "The V5AggregateBreakClause node has no children",
                               xqeTrace);
            return false;
        }

        if (!super.passesNodeCondition(aNode, aEnvironment))
        {
            traceNodeCondition(false,
                               "The V5AggregateBreakClause node is not under a RQP query",
                               xqeTrace);
            return false;
        }

        if (RQPNode.isUnderRMQuery(aNode))
        {
            traceNodeCondition(false,
                               "The node cannot be transformed while under the RMQuery.",
                               xqeTrace);
            return false;
        }

        RQPQuery rqpQuery = RQPNode.getRQPQuery(aNode);
        RQPQuery rootQuery = (RQPQuery) aNode.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);

        // Non-summarized queries are excluded only when the RQPQuery ancestor has autoSummary set
        // to false; otherwise they pass on to the later checks.
        if (rootQuery.isAutoSummaryFALSE() && !rqpQuery.isSummarizedQuery())
        {
            traceNodeCondition(false,
                               "This transformation is not applied for non-summarized queries that have autoSummary=false",
                               xqeTrace);
            return false;
        }

        if (rqpQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY)
        {
            traceNodeCondition(false,
                               "The V5AggregateBreakClause node is under a RQPTabularQuery.",
                               xqeTrace);
            return false;
        }

        // Only queries with at least one grouping item qualify, which is also what lets the later
        // code iterate getGroupingItems without a null check.
        IXQEQueryNode[] groupingItems = rqpQuery.getGroupingItems();
        // check for a GROUP BY query
        if (groupingItems == null || groupingItems.length == 0)
        {
            traceNodeCondition(false,
                               "Not a GROUP BY query.",
                               xqeTrace);
            return false;
        }

        // skip the order clause of the 2nd child of a quantile function
        IXQEQueryNode parent = aNode.getParent();
        // The ordering clause at child position 1 of a quantile function is skipped, while other
        // children of a quantile function carry on to the later checks.
        if (parent != null && parent.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN)
        {
            V5ValueAnalyticFunction analyticFunction = (V5ValueAnalyticFunction) parent;
            if (analyticFunction.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_QUANTILE)
            {
                int position = parent.getPositionOfChild(aNode);
                if (position == 1)
                {
                    traceNodeCondition(false,
                                       "The order clause belongs to the 2nd child of the quantile function.",
                                       xqeTrace);
                    return false;
                }
            }
        }

        // a break clause whose parent is not a summary function belongs to a window aggregate
        if (parent != null && parent.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN)
        {
            // The node is accepted only when a parent exists and it is not a summary function; a
            // node with no parent, or under a plain summary function, falls through to false.
            traceNodeCondition(true,
                               "The break clause belongs to a window aggregate",
                               xqeTrace);
            return true;
        }

        traceNodeCondition(false,
                           "The break clause does not belong to a window aggregate",
                           xqeTrace);

        return false;
    }
}
