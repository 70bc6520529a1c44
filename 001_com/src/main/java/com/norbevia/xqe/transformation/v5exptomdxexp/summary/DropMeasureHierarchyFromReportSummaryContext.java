package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXIsEmpty;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * If the set expression under a report summary projects the measure dimension, then remove it and
 * treat the set expression as the report summary context instead, UNLESS:
 *     no measures are projected anywhere within the set expression
 *   OR
 *     if measures are projected in the set expression, but the set expression is the only set within
 *        the report summary
 */
public final class DropMeasureHierarchyFromReportSummaryContext extends Transformation
{

    /**
     * Runs only in planning pass 5, on target nodes whose type is one of the two codes listed
     * below.
     */
    public DropMeasureHierarchyFromReportSummaryContext()
    {
        mName = "Drop the measures hierarchy from the report summary context.";
        mPassNumbers = new int[] {5};
        mTypes = new int[] {
            OLAPNodeTypeEnum.COGMDX_GROUP,
            OLAPNodeTypeEnum.COGMDX_NEST
        };
    }

    public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        // The summary context is an MDXSummaryFunction ancestor when there is one, otherwise the
        // 1087-category ancestor. passesNodeCondition has already rejected nodes that have
        // neither.
        IXQEQueryNode summaryExpr = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        if (summaryExpr == null) {
        	summaryExpr = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_COUNT);
        }
        
        // Take the parent before extracting the node, because afterwards the node no longer points
        // to it.
        IXQEQueryNode parent = node.getParent(); 
        
        // Now remove the set expression and just leave the child projection function:
        node.detachChild(node.getChild(0));
        // Once its set child has been detached, extracting the node leaves its remaining child in
        // its place.
        node.extract();
        // If the parent is left without children, then remove it as well
        if (  (parent.getType() == OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS || parent.getType() == OLAPNodeTypeEnum.MDX_SET)
        	&& parent.getNumberChildren() == 0)
        	parent.extract(); 
        // The rewrite below happens only when the dropped set was the last context left. With one
        // child remaining, the summary has no set to range over and is reduced to a scalar.
        IXQENodeFactory factory = env.getNodeFactory();
        
        // If the summary expression has only one child left, then exchange the summary
        // function with an equivalent expression for its aggregate:
        
        if (summaryExpr.getNumberChildren() == 1)
        {
        	if (summaryExpr.getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION)
        	{
        		// Each aggregate is replaced by its value over a single cell. Sum, min, max,
        		// average and median of one value equal that value, so the summary node is simply
        		// extracted.
        		MDXSummaryFunctionTypeEnum aggregate = ((MDXSummaryFunction)summaryExpr).getSummaryType();
        		if (aggregate == MDXSummaryFunctionTypeEnum.AGGREGATE ||
        			aggregate == MDXSummaryFunctionTypeEnum.SUM ||
        			aggregate == MDXSummaryFunctionTypeEnum.MINIMUM ||
        			aggregate == MDXSummaryFunctionTypeEnum.MAXIMUM ||
        			aggregate == MDXSummaryFunctionTypeEnum.AVERAGE ||
        			aggregate == MDXSummaryFunctionTypeEnum.MEDIAN)
        		{
        			// Take the first child and coerce it to a numeric value expression:
        			MDXBuilder.coerceToNumericValueExpression(summaryExpr.getChild(0), factory);
        			summaryExpr.extract();
        		} else if (aggregate == MDXSummaryFunctionTypeEnum.STANDARD_DEVIATION ||
        		           aggregate == MDXSummaryFunctionTypeEnum.VARIANCE            ) {
        			// Sample standard deviation and variance need at least two values, so over a
        			// single value they become null.
        			summaryExpr.detachChild(0);
        			MDXNull nullExpr = (MDXNull)factory.createNode(OLAPNodeTypeEnum.MDX_NULL);
        			summaryExpr.exchange(nullExpr);
        		} else if (aggregate == MDXSummaryFunctionTypeEnum.STANDARD_DEVIATION_POPULATION ||
        		           aggregate == MDXSummaryFunctionTypeEnum.VARIANCE_POPULATION            ) {
        			// Population standard deviation and variance of one value are exactly 0, for
        			// example var([5]) = 0.
        			summaryExpr.detachChild(0);
        			MDXNumericConstant zero = MDXBuilder.buildMDXNumericConstant(factory, 0);
        			summaryExpr.exchange(zero);
        		} else {
        			// Any other summary type cannot be reduced to one cell and is reported as
        			// unsupported instead of being left half rewritten.
        			StringBuilder errMsg = new StringBuilder("DropMeasureHierarchyFromReportSummaryContext");
                    errMsg.append(" does not support MDX aggregation=\"")
                          .append(((MDXSummaryFunction)summaryExpr).getMDXSummaryString()).append("\" ");
        			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TemporarilyUnsupportedFeature,
        			        errMsg.toString());
        		}

        	} else if (summaryExpr.getType() == OLAPNodeTypeEnum.COGMDX_AGGREGATE) {
        		// For this summary type the aggregation comes from the rollup aggregate of the
        		// child value expression, not from the node itself.
        		V5RollupAggregateEnum rollupAggregate = ((AbstractMDXValueExpression)summaryExpr.getChild(0)).getRollupAggregate();
        		if (rollupAggregate == V5RollupAggregateEnum.COUNT) {
        			// replace with "if (isEmpty(expr)) then 0 else 1"
        			AbstractMDXValueExpression valExpr = (AbstractMDXValueExpression)summaryExpr.detachChild(0);
        			MDXIsEmpty mdxIsEmpty = MDXBuilder.buildMDXIsEmptyExpr(factory, valExpr);
        			MDXNumericConstant one = MDXBuilder.buildMDXNumericConstant(factory, 1);
        			MDXNumericConstant zero = MDXBuilder.buildMDXNumericConstant(factory, 0);
        			// A count over one cell is 0 when the cell is empty and 1 otherwise, so the
        			// arguments are ordered as iif(isEmpty, 0, 1).
        			MDXNumericIIF mdxIf = MDXBuilder.buildMDXNumericIIFExpr(factory, mdxIsEmpty, zero, one);
        			summaryExpr.exchange(mdxIf);
        		} else if (rollupAggregate == V5RollupAggregateEnum.TOTAL ||
        				   rollupAggregate == V5RollupAggregateEnum.MAXIMUM ||
        				   rollupAggregate == V5RollupAggregateEnum.MINIMUM ||
        				   rollupAggregate == V5RollupAggregateEnum.NONE    ||
        				   rollupAggregate == V5RollupAggregateEnum.AVERAGE ||
        				   rollupAggregate == V5RollupAggregateEnum.CALCULATED ||
        				   rollupAggregate == V5RollupAggregateEnum.MEDIAN) {
        			// Take the first child and coerce it to a numeric value expression:
        			MDXBuilder.coerceToNumericValueExpression(summaryExpr.getChild(0), factory);
        			summaryExpr.extract();
        		} else if (rollupAggregate == V5RollupAggregateEnum.STANDARD_DEVIATION ||
        		           rollupAggregate == V5RollupAggregateEnum.VARIANCE            ) {
        			// Same reasoning as above: the sample statistics of a single value are null.
        			summaryExpr.detachChild(0);
        			MDXNull nullExpr = (MDXNull)factory.createNode(OLAPNodeTypeEnum.MDX_NULL);
        			summaryExpr.exchange(nullExpr);
        		} else {
        			// Rollup aggregates not listed above are rejected as unsupported.
        			StringBuilder errMsg = new StringBuilder("DropMeasureHierarchyFromReportSummaryContext ");
                    errMsg.append("does not support rollupAggregate=\"").append(rollupAggregate.getName()).append("\"");
        			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TemporarilyUnsupportedFeature,
        			        errMsg.toString());
        		}
        	}
        }
    }

    /**
     * Accepts the node only if it is under a report summary, has a summary context, and its first
     * child projects measures.
     */
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        node.throwOnInvalidChildCategories();
        IXQEQueryNode summaryExpr = null;

        if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) == null)
        {
            traceNodeCondition(false, "The target node is not a descendant of a CogMDXReportSummary node.", trace);
            return false;
        }
        summaryExpr = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        if (summaryExpr == null) {
        	summaryExpr = node.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_COUNT);
        	// A count that excludes empty cells relies on the measure to decide which tuples are
        	// non-empty, so the measure has to stay.
        	MDXCount mdxCount = (MDXCount)summaryExpr;
        	if (mdxCount != null && mdxCount.includeEmpty() == false) {
        		traceNodeCondition(false, 
        				"We need to keep the meaure to filter the non-empty tuple.",
        				trace);
        	    return false;
        	}
        }

        if (summaryExpr == null)
        {
            traceNodeCondition(false, "The target node is not a descendant of an MDXSummaryFunction node.", trace);
            return false;
        }

        // If the first set expression under the summary expression does not project a measure dimension, then return false:
        // Also, get the set expression under the summary expression:
        AbstractMDXSet childSet = (AbstractMDXSet) node.getChild(0);
        MDXHierInfo mdxHierInfo = childSet.getHierarchyInfo();

        // If the set expression holds a single calculated member reference then we need to look under
        // its definition and do further analysis:
        boolean targetNodeIsFirstSetUnderSummaryExpr = node.getParent() == summaryExpr ||
                                                       (node.getParent().isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET)  &&
                                                        node.getParent().getParent() == summaryExpr);

        // Process the value expression of the calculated member:
        if (targetNodeIsFirstSetUnderSummaryExpr &&
            !mdxHierInfo.projectsMeasures()      &&
            childSet.getType() == OLAPNodeTypeEnum.MDX_SET       &&
            childSet.getNumberChildren() == 1                     &&
            childSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            // A set whose only member is a calculated member reference shows no measures of its
            // own. The hierarchies are taken from the definition instead, but only when that
            // definition contains no nested summary and no further calculated member reference.
            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) childSet.getChild(0);
            if (calcRef.getDefinition().getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)) {
                AbstractMDXValueExpression valueExpr =
                    (AbstractMDXValueExpression) calcRef.getDefinition().getChild(0);

                @SuppressWarnings("unchecked")
                List<IXQEQueryNode> list =
                    valueExpr.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, true);
                if (list == null || list.isEmpty()) {
                    list = valueExpr.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true);
                    if (list == null || list.isEmpty()) {
                        // resolve the hierarchies of the value expression itself
                        mdxHierInfo = valueExpr.getResolvedHierarchyInfo(valueExpr);
                    }
                }
            }
        }
        if (!mdxHierInfo.projectsMeasures())
        {
            traceNodeCondition(false, "First child of the target node does not project the measures dimension.", trace);
            return false;
        }
        // If the set projects a measure but it is the only child of the summary expression then
        // we don't remove it:
        if (summaryExpr.getType() == OLAPNodeTypeEnum.MDX_COUNT &&
            summaryExpr.getNumberChildren() == 1                                  &&
            summaryExpr.getChild(0) == node)
        {
            traceNodeCondition(false, "First child of the target node is the only chuild and is a measure.", trace);
            return false;
        }
        
        traceNodeCondition(true, "First child of the target node projects the measures dimension.", trace);
        return true;
    }
}
