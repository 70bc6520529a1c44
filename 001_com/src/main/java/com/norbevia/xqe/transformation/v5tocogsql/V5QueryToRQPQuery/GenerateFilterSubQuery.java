/*
 * Rewrites an IN expression, or a comparison quantified with ALL or ANY, into a relational
 * sub-query over its right-hand operands. passesNodeCondition first calls becomesSubquery for the
 * shape checks and then requires every query-ref item across the operands to name the same query.
 * apply detaches each operand after the first and wraps each one as a projected data item of a
 * single new RQPQuery. It places that query under SQLDistinct inside SQLSubQuery and links the
 * result back to the filter. A comparison receives an appended SQLQuantifier, while an IN node is
 * exchanged for SQLIn. The transformation may fire any number of times, so becomesSubquery refuses
 * nodes whose second child is already a quantifier.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Generate sub-query for relational in-comparison with original filter and
 * comparison node specific projections
 */
public class GenerateFilterSubQuery extends RQPTransformation
{
    public GenerateFilterSubQuery()
    {
        mName = "Generate Filter Sub-Query";
        // Registered for passes 77, 99 and 122 on IN and comparison expressions.
        mPassNumbers = new int[] { 77, 
                                   99,
                                   122 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();

        RQPQuery rqpQuery = null;
        IXQEQueryNode[] children = node.getChildren();
        // Child 0 is the left operand and stays in place. Every later child is moved into the
        // sub-query as one projection.
        for (int i = 1; i < children.length; i++)
        {
            IXQEQueryNode child = children[i].detach();

            String[] nameParts = null;
            String queryRefName = null;

            // collect references to identify projections: [D1], [D1].[D2], [Query].[D3]
            // from descendants of in-list expression
            int[] types = {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
                           V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER,
                           V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
            // Only the first matching descendant names the projection. For example, a query-ref
            // item [Query].[D3] yields nameParts {"Query","D3"}, so queryRefName becomes "Query"
            // and the data item is named "D3".
            IXQEQueryNode[] nodes = child.getDescendantsOfTypes(types, true);
            if (nodes.length > 0)
            {
                if (nodes[0].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
                {
                    nameParts = ((V5BoundDataItemReference)nodes[0]).getNameParts();

                    if (((V5BoundDataItemReference)nodes[0]).isQueryRefItem())
                    {
                        // store query ref to be set as queryRefInINExpression
                        // on the generated RQPQuery
                        queryRefName = nameParts[0];
                    }
                }
                else if (nodes[0].getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
                {
                    nameParts = ((V5MultiPartIdentifier)nodes[0]).getNameParts();
                }
                else if (nodes[0].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
                {
                    nameParts = ((V5BoundModelIdentifier)nodes[0]).getNameParts();
                }
            }
            else
            {
                // generate name without dot
                nameParts = new String[1];
                // An operand with no reference, such as a literal at child index 1, gets the
                // generated name "E2" from i+1.
                nameParts[0] = "E" + Integer.toString(i+1);
            }
            
            // use the last name part as data item name
            String dataItemName = nameParts[nameParts.length-1];

            // The query is built on the first operand and shared by all later operands, which are
            // added as further projections of it.
            if (rqpQuery == null)
            {
                rqpQuery = (RQPQuery)factory.createNode(RQPNodeTypeEnum.RQPQUERY);
                // The name is suffixed with the new node's id.
                rqpQuery.setName("_filterSubQuery_" + rqpQuery.getId());
                
                rqpQuery.setPropertyValue("forINExpression", "true");

                // create standard query structure
                rqpQuery.createDefaultTabularQuery(env);
                rqpQuery.createDefaultSummaryQuery(env);
                rqpQuery.createRMQueryList(env);
                rqpQuery.createFactManager(env);
                rqpQuery.createJoinInfo(env);

                // Auto summary is switched off on the generated query.
                rqpQuery.setPropertyValue("autoSummary", false);
            }

            // When several operands carry a query ref, each one overwrites the property.
            // passesNodeCondition has already required that they all name the same query.
            if (queryRefName != null)
                rqpQuery.setPropertyValue("queryRefInINExpression", queryRefName);

            // add detail expression to projection list
            RQPDataItem dataItem = (RQPDataItem)factory.createNode(RQPNodeTypeEnum.RQPDATAITEM);
            dataItem.setName(dataItemName);
            dataItem.addChild(child);
            rqpQuery.addToProjectionList(env, dataItem);
            
            // push detail expression to tabular query
            RQPTabularQuery.pushDetailExpressionsToTabularQuery(child, env);
            
            if(node.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
            {
                // The memberFilter property holds a Pair of filter text and its metadata. The text
                // is parsed into a value expression and added to the detail filter list.
                // MoveDetailFiltersToTabularQuery is then run on that list directly, when its
                // query condition holds.
                Pair p = (Pair)node.getPropertyValue("memberFilter");
                if(p != null)
                {
                    String filterString = (String)p.getFirst();
                    IMetadata md = (IMetadata)p.getSecond();
                    IXQEQueryNode detailFilterList = rqpQuery.addToDetailFilterList(env, RQPUtilities.createV5ValueExpressionMetadata(filterString, env, null, md));
                    Transformation transformation = new MoveDetailFiltersToTabularQuery();
                    if(transformation.passesQueryCondition(detailFilterList, env))
                        transformation.apply(detailFilterList, env);
                }
            }
            
        }


        // create sub-query structure
        SQLDistinct distinct = (SQLDistinct)factory.createNode(SQLNodeTypeEnum.SQLDISTINCT);
        // becomesSubquery requires at least two children, so the loop above ran at least once and
        // rqpQuery is not null here.
        distinct.addChild(rqpQuery);
        SQLSubQuery subQuery = (SQLSubQuery)factory.createNode(SQLNodeTypeEnum.SQLSUBQUERY);
        subQuery.addChild(distinct);
        
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
        {
            V5ComparisonExpression expr = (V5ComparisonExpression) node;
            SQLQuantifier quantifier = (SQLQuantifier) factory.createNode(SQLNodeTypeEnum.SQLQUANTIFIER);
            SQLQuantifier.SubType subType = getSQLQuantifierSubType(expr);
            quantifier.setSubType(subType);
            quantifier.addChild(subQuery);
            // The operands were detached, so the quantifier becomes child 1. That is exactly what
            // becomesSubquery checks to stop a second rewrite.
            node.addChild(quantifier);
        }
        else
        {
            // create SQL-In and replace in original filter
            SQLIn sqlInNode = (SQLIn)factory.createNode(SQLNodeTypeEnum.SQLIN);
            // The IN node is replaced by SQLIn, and after the exchange the sub-query is added as a
            // child of SQLIn.
            node.exchange(sqlInNode, true);
            sqlInNode.addChild(subQuery);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        if (!super.passesNodeCondition(node, env))
            return false;

        // only filters that qualify are turned into a sub-query
        if (!becomesSubquery(node))
            return false;

        // Unlike apply, this test looks at every query-ref reference inside each operand, not only
        // the first.
        IXQEQueryNode[] children = node.getChildren();
        String queryRefName = null;
        // Operands are checked one by one; across all operands every query-ref item must name
        // the same query, otherwise the node is rejected.
        for (int i = 1; i < children.length; i++)
        {
            // column references to different QueryRefs can only be
            // handled if both in-clause expressions refer to same QueryRef

            IXQEQueryNode child = children[i];

            String[] nameParts = null;

            // collect references to identify projections: [D1], [D1].[D2], [Query].[D3]
            // from descendants of in-list expression
            IXQEQueryNode[] nodes = child.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
            for (IXQEQueryNode boundDIRef : nodes)
            {
                if (((V5BoundDataItemReference)boundDIRef).isQueryRefItem())
                {
                    nameParts = ((V5BoundDataItemReference)boundDIRef).getNameParts();

                    if (queryRefName == null)
                    {
                        // The first query-ref name seen becomes the reference. A later operand
                        // that names another query rejects the node.
                        queryRefName = nameParts[0];
                    }
                    else if (!queryRefName.equals(nameParts[0]))
                    {
                        // sub-queries for more than one query ref are not allowed
                        return false;
                    }
                }
            }
        }

        return true;
    }
    
    // test if generating subquery is allowed
    public static boolean becomesSubquery(IXQEQueryNode node)    
    {
        IXQEQueryNode[] children = node.getChildren();
        // A node with fewer than two children has no operand to move.
        if (children.length < 2)
            return false;
        
        if (children[1].getType() == SQLNodeTypeEnum.SQLQUANTIFIER)
        {
            // already generated
            return false;
        }

        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
        {
            V5ComparisonExpression expr = (V5ComparisonExpression) node;

            // only quantified comparisons allowed
            Object compare = expr.getPropertyValue("compare");

            // An absent or zero compare value marks a plain comparison, which is left alone. Per
            // getSQLQuantifierSubType, 1 means ALL and 2 means ANY.
            if (compare == null || ((int)compare) == 0)
                return false;

            // Only the six ordinary comparison operators qualify.
            switch (expr.getSubType())
            {
                case V5ComparisonExpression.SUBTYPE_LESS:
                case V5ComparisonExpression.SUBTYPE_LESSEQUAL:
                case V5ComparisonExpression.SUBTYPE_EQUAL:
                case V5ComparisonExpression.SUBTYPE_NOTEQUAL:
                case V5ComparisonExpression.SUBTYPE_GREATEREQUAL:
                case V5ComparisonExpression.SUBTYPE_GREATER:
                    break;
                default:
                    return false;
            }
        }

        // Comparisons that reach this point always qualify. IN expressions go on to the in-clause
        // shape checks.
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP)
        {
            // in-list: decided by the shape of the in-clause
            return handleInClause(children);
        }
        else
        {
            return true;
        }
    }

    private static boolean handleInClause(IXQEQueryNode[] children)
    {
        // With a row constructor on the left, child 1 is not inspected. For example, (a,b) IN
        // ((1,2), x) qualifies because x at index 2 is not a row. With only two children the loop
        // does not run and the result is false.
        if (children[0].getType() == V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR)
        {
            // row expression on the left: generate sub query only if some in-list
            // entry after the first is not a row expression
            for (int i = 2; i < children.length; i++)
                if (children[i].getType() != V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR)
                    return true;
            return false;
        }
        else if (children.length == 2)
        {
            // A single non-row operand qualifies only if it contains a model identifier, a
            // multipart identifier or a bound data item reference.
            return hasIdentifierOrDataItemInExpr(children[1]);
        }

        // no sub-query for several in-list expressions without a row expression on the left
        return false;
    }

    private static boolean hasIdentifierOrDataItemInExpr(IXQEQueryNode expr)
    {
        // Any one of the three reference kinds anywhere under the expression is enough.
        if (expr.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true)
            || expr.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true)
            || expr.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true))
            return true;

        return false;
    }

    private SQLQuantifier.SubType getSQLQuantifierSubType(V5ComparisonExpression node)
    {
        // This is only called after becomesSubquery has ensured compare is present and nonzero.
        // Any value other than 1 or 2 yields a null subtype.
        int compare = (int) node.getPropertyValue("compare");
        if(compare == 1)
            return SQLQuantifier.SubType.ALL;
        if(compare == 2)
            return SQLQuantifier.SubType.ANY;
        
        return null;
    }
}
