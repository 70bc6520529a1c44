/*
 * Stops planning with an unsupported query error when an '=' or '<>' comparison between two MDX
 * operands fails the node condition of either of two comparison converters. passesQueryCondition
 * limits it to comparisons inside an MDXQuery and outside any CogMDXDetailFilter.
 * passesNodeCondition fires when both operands are MDX nodes and at least one converter rejects
 * the comparison. apply never returns normally: it looks for the source expression text in the
 * node's lineage, otherwise describes the enclosing query and data item, and passes that text to
 * XQEOlapUnsupportedQueryException.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5exptomdxexp.ConvertDetailFilterCogMDXEqNeqToCogMDXIn;
import com.norbevia.xqe.transformation.v5exptomdxexp.ConvertV5ComparisonOperatorToMDXComparisonOperator;

import java.util.Collection;

/**
 * Rejects V5 comparison expressions of type '=' and '<>' on MDX operands that cannot be converted
 * to a CogMDXIn node, by throwing an unsupported query exception that names the offending expression.
 * 
 */
public class UnableToConvertCogMDXEqNeqToCogMDXIn extends Transformation
{
    public UnableToConvertCogMDXEqNeqToCogMDXIn()
    {
        super();
        mName = "Unable to Convert V5ComparisonExpression node of type '=' and '<>' " + "to CogMDXIn node.";
        mPassNumbers = new int[] { 5 };
        // Runs in pass 5 on V5 comparison expression nodes.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Collection<IXQEQueryNode> lineage = node.getLineage();

        // A null lineage falls back to the parent's, so the node must have a parent in that case.
        if ( lineage == null )
        {
            // fall back to the parent's lineage when the node has none
            lineage = node.getParent().getLineage();
        }
        String filterExpression = null;
        if ( lineage != null )
        {
            // The first EXPRESSION or FILTEREXPRESSION entry whose expression property is non-null
            // ends the search. Any other node type resets the value and the walk goes on, so later
            // lineage entries are used only when earlier ones give no text.
            for ( IXQEQueryNode linageNode : lineage )
            {
                switch ( linageNode.getType() )
                {
                case V5NodeTypeEnum.EXPRESSION:
                {
                    filterExpression = (String) linageNode.getPropertyValue("expression");
                    break;
                }
                case V5NodeTypeEnum.FILTEREXPRESSION:
                {
                    filterExpression = (String) linageNode.getPropertyValue("expression");
                    break;
                }
                default:
                    filterExpression = null;
                }
                if ( filterExpression != null )
                {
                    break;
                }
            }
        }

        /*
         * Without a filter expression in the lineage, describe the query and data item instead.
         */
        if ( filterExpression == null )
        {
            V5DataItemRef dataItem = (V5DataItemRef) node.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
            if ( dataItem != null )
            {
                MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                StringBuilder exp = new StringBuilder("Query: ");
                exp.append(mdxQuery.getRefQueryProperty());
                exp.append(", Data item: ");
                exp.append(dataItem.getDataItemRefProperty());
                filterExpression = exp.toString();
            }
            if ( filterExpression == null )
                filterExpression = "";
        }
        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidComparisonExpression, filterExpression);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        boolean status = mdxQuery != null;
        if ( !status )
        {
            traceQueryCondition(status, "The target node is not within a MDXQuery node.", trace);
            return status;
        }
        // A CogMDXDetailFilter ancestor at any depth makes the query condition fail.
        IXQEQueryNode detailFilterNode = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        status = detailFilterNode == null;
        if ( status )
        {
            traceQueryCondition(status, "The target node is not within a CogMDXDetailFilter node.", trace);
        }
        else
        {
            traceQueryCondition(status, "The target node is within a CogMDXDetailFilter node.", trace);
        }
        return status;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        StringBuilder traceMsg = new StringBuilder();

        // The comparison must have at least two children; only the first two are examined as
        // operands.
        IXQEQueryNode leftExpression = node.getChild(0);
        IXQEQueryNode rigthExpression = node.getChild(1);
        if ( leftExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) && rigthExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) )
        {

            // True when at least one converter's nodeCondition rejects the node. Because ||
            // short-circuits, the second converter is asked only when the first accepts. Each
            // converter appends its reasons to traceMsg, which becomes the trace text.
            boolean status = !ConvertV5ComparisonOperatorToMDXComparisonOperator.nodeCondition(node, traceMsg) || !ConvertDetailFilterCogMDXEqNeqToCogMDXIn.nodeCondition(node, traceMsg);
            traceNodeCondition(status, traceMsg.toString(), trace);
            return status;
        }
        traceNodeCondition(false, "Comparison operands are not AbstractMDXNodes.", trace);
        return false;
    }
}
