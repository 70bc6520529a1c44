package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * This transformation handles a V5 query that uses the optional within detail clause
 * on a simple aggregate count function, converting it into an MDX count.
 */
public final class V5ConvertV5WithinDetailCountToMDXSummaryFunction extends Transformation
{

    /**
     * Runs in pass 3 on type 201032 nodes, which the casts treat as V5MemberSummaryFunction and
     * V5SimpleNode.
     */
    public V5ConvertV5WithinDetailCountToMDXSummaryFunction()
    {
        mPassNumbers = new int[]
        {3};
        mName = "V5ConvertV5WithinDetailCountToMDXSummaryFunction"; //$NON-NLS-1$
        mTypes = new int[]
        {V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN};
    }

	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        V5ValueSet valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);

        // Get within detail clause.
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node.getChild(1);

        String refDataItemName = (String) withinClause.getPropertyValue("refDataItemName"); //$NON-NLS-1$
        // passesNodeCondition already found this group, so matchingGroup is assumed non-null here.
        CogMDXGroup matchingGroup = (CogMDXGroup) V5ToCogMDXUtilities.getReferencedSiblingOfType(OLAPNodeTypeEnum.COGMDX_GROUP,
                                                                     valueSet,
                                                                     refDataItemName,
                                                                     true);
        String refDataItem = (String) matchingGroup.getPropertyValue("refDataItem"); //$NON-NLS-1$
        
		boolean isDetailItemMeasure = false;;
        // Within clause type 1 is the detail form; only that form has a child whose hierarchy info
        // is inspected.
        if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
        {
        	// Detail items that project measures are not supported
        	AbstractMDXNode child = (AbstractMDXNode) withinClause.getChild(0);
    		MDXHierInfo hierInfo = child.getHierarchyInfo();
    		isDetailItemMeasure = hierInfo.projectsMeasures();		
        }
        if (isDetailItemMeasure)
        {
			String summaryDataItemName = (String) valueSet.getPropertyValue("refDataItem"); //$NON-NLS-1$
       	   	throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedWithinDetailReferenceMeasure, 
                                                       summaryDataItemName, refDataItemName);        	
        }
        
        // Only groups flagged as detail can be counted; any other value of the detail property is
        // rejected.
        if (!matchingGroup.getDetailProperty().equals("true"))//$NON-NLS-1$
        {
            throw new XQEOlapUnsupportedQueryException(
            				XQEMessageKeys.PLN_AggregateWithinNonDetail,
            				refDataItem);
        }
        // Mark the value set as a report summary of the referenced data item
        valueSet.setIsReportSummary(refDataItem);
        // The group is deep-copied so removing measure groups and setting detail-only projection
        // below do not change the original group in the edge.
        matchingGroup = (CogMDXGroup) nodeFactory.deepCopyNode(matchingGroup);

        // Remove measure groups from the descendants of the copied group
        V5ToCogMDXUtilities.removeGroupBodyMeasureGroupsFromDescendant(matchingGroup);

        // Wrap the copied group in a remove-non-details filter set.
        AbstractMDXSet tNodeRemoveNonDetails = (AbstractMDXSet) nodeFactory
                .createNode(OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS);
        // The remove-non-details set takes the clause's first child position, then the clause is
        // pulled out of the tree; the copied group becomes the set's only member.
        withinClause.exchangeChildNode(withinClause.getChild(0), tNodeRemoveNonDetails);
        withinClause.extract();
        tNodeRemoveNonDetails.addChild(matchingGroup);

        // MDXCount is the related MDX count function
        MDXCount count = (MDXCount) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COUNT);
        count.setIncludeEmpty(false);
        count.setIsWithinDetailCalc(true);
        // After extract, child 1 of node is the clause's replacement content, which is moved under
        // the count as the counted set.
        IXQEQueryNode abstractSet = node.getChild(1);
        abstractSet.move(count);

        // Skip over the aggregate result type node, if present.
        IXQEQueryNode parentOfValueExpr = node;
        // When child 0 is the aggregate result type node, the value expression sits under it, and
        // that wrapper is discarded.
        if (parentOfValueExpr.getChild(0).getType() == OLAPNodeTypeEnum.MDX_VALUE)
        {
            parentOfValueExpr = parentOfValueExpr.getChild(0).getChild(0);
            node.detachFirstChild();
        }

        // The value expression is detached so it can be reused in the crossjoin, or dropped when
        // it is a constant.
        IXQEQueryNode valueExpression = parentOfValueExpr.detachChild(0);

        // Unless the value expression is a constant, crossjoin the counted set
        // with a set holding the value expression.

        if (valueExpression.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
        {
            MDXCrossjoin crossjoin = (MDXCrossjoin) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            abstractSet.insertParent(crossjoin);
            IXQEQueryNode mdxSet = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            mdxSet.addChild(valueExpression);
            crossjoin.addChild(mdxSet);
        }

        // Carry over the rollup aggregate and replace the summary function with the count
        count.setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());
        // The rollup aggregate must be copied before node is swapped out, since node leaves the
        // tree here.
        node.getParent().exchangeChildNode(node, count, false);

        // All groups under the counted set project details only.
        IXQEQueryNode[] cogMDXGroupNodes = count.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        for (int i = 0; i < cogMDXGroupNodes.length; i++)
            ((CogMDXGroup) cogMDXGroupNodes[i]).setProjectDetailsOnly();

    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        boolean status = false;
        V5ValueSet valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        // Both a CogMDX query ancestor (1002) and a V5ValueSet are needed; apply uses the value
        // set without checking for null.
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null && valueSet != null)
        {
            // This is a rule to match when the Value expression is
            // within a CogMDX query and a value set.
            status = true;
            traceQueryCondition(status, "The V5 Value Expression is within a CogMDX query and a V5ValueSet.", trace);
        }
        else
            traceQueryCondition(status, "The V5 Value Expression is not within a CogMDX query or a V5ValueSet.", trace);
        
        return status;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        
        // Subtype 2 is the COUNT summary; other summary functions are left to other
        // transformations.
        if (((V5MemberSummaryFunction) node).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_COUNT)
        {
            traceNodeCondition(false, "The V5MemberSummaryFunction node type is not COUNT.", trace);
            return false;
        }
        
        // Child 1 must be a within clause node (201039), which apply casts without checking.
        if (V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(0))
                && node.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)
        {
            // an aggregate count function with a within clause
            V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node.getChild(1);
                
            if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
            {
                V5ValueSet valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                String refDataItemName = (String) withinClause.getPropertyValue("refDataItemName"); //$NON-NLS-1$
                
                // Requiring the referenced group to be found here means apply can use it without a
                // null check.
                if (V5ToCogMDXUtilities.getReferencedSiblingOfType(OLAPNodeTypeEnum.COGMDX_GROUP, 
                												   valueSet, 
                				                                   refDataItemName, 
                				                                   true) != null)                
                {
                    // This is a rule to match when the V5NumericValueExpression is an
                    // aggregate simple expression node with a detail aggregate rule.
                    status = true;
                    traceNodeCondition(status, "The expression is a within detail expression.", trace);
                }

            }
        }
        
        if (!status)
            traceNodeCondition(status, "It is not a supported within detail expression.", trace);
        
        return status;
    }
}
