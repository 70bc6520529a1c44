package com.norbevia.xqe.transformation.v5.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation to add a set in order to coerce to a set for MemberSummaryFunction with within set with property.
 * <br>
 * Example:<br>
 * 
 * <pre>
 * [[Car Retailers].[Retailers].[Retailer name]].properties(country). All.description().within set ([[Car Retailers].[Retailers].[Retailer name].country]).
 * </pre>
 * 
 * in which <code>[Car Retailers].[Retailers].[Retailer name].country</code> needs to be coerced to set.
 * <br>
 * This transformation replaces the property reference with a members expression over the level
 * (or, if there is none, the hierarchy) of the property.
 */
public final class CoercePropertyToSetForWithinSet extends Transformation
{

	/**
	 * Constructor for class CoercePropertyToSetForWithinSet.
	 */
	public CoercePropertyToSetForWithinSet()
	{
		// The name text matches ConvertSetWithSingleMemberToMember's and is what appears in trace
		// output for this transformation.
		mName = "Remove the Set over a single member expression when filtering on namedSet.";
		mPassNumbers = new int[] { 6 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN };
	}

	/**
	 * Perform the transformation.
	 * 
	 * @param aNode
	 *            The current node.
	 * @param aPlanningEnvironment
	 *            The planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)

	{
		// Add a members expression over the level/hierarchy of the property
		IXQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();

		V5MemberSummaryFunction sf = (V5MemberSummaryFunction) aNode;

		// Find the node referencing the property in the within clause
		IXQEQueryNode childExpr = sf.getChild(1).getChild(0);
		// Any number of nested StepExpression wrappers are skipped; the first non-step node must
		// be a V5BoundModelIdentifier or the cast below throws.
		while (childExpr.getType() == V5NodeTypeEnum.DATAITEM)
		{
			// dig through StepExpression's
			childExpr = childExpr.getChild(0);
		}
		V5BoundModelIdentifier modelBinding = (V5BoundModelIdentifier) childExpr;
		// The cast assumes passesNodeCondition accepted an explicit property, so the bound
		// metadata is a query item.
		IQueryItem property = (IQueryItem) modelBinding.getMetadata();

		V5BoundModelIdentifier newModelBinding = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);

		IMetadata newMetadata = null;

		// The level is preferred; the hierarchy is the fallback, and if both are null the
		// unique-name call below throws.
		if (property.getLevel() != null)
		{
			newMetadata = property.getLevel();
		}
		else
		{
			newMetadata = property.getHierarchy();
		}
		
		newModelBinding.setIdentifier(newMetadata.getV5UniqueName());
		newModelBinding.setMetadata(newMetadata);

		IXQEQueryNode members = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);

		// add the model binding to members expression and exchange the node referencing the property with it
		members.addChild(newModelBinding);
		// Only the innermost property node is replaced, so any StepExpression wrappers above it
		// now wrap the members expression.
		childExpr.exchange(members);

	}

	/**
	 * Check the node condition.
	 * 
	 * @param aNode
	 *            The current node.
	 * @param aPlanningEnvironment
	 *            The planning environment.
	 * @return True or False.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
		XQETrace trace = aPlanningEnvironment.getTrace();

		// Child 1 must be a within clause; any other shape falls through to the false trace.
		if (aNode.getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)
		{
			V5AggregateWithinClause withinClause = (V5AggregateWithinClause) (aNode.getChild(1));
			// Only within-clause type 0 with exactly one explicit property child qualifies; apply
			// reads that single child as getChild(0).
			if (withinClause.getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_SET && 
				withinClause.getNumberChildren() == 1 && 
				V5ExpressionCheck.isExplicitProperty(withinClause.getChild(0)))
			{
				traceQueryCondition(true, "The member summary function is within set with an explicit property, coerce to a set.", trace);
				return (true);
			}
		}
		traceQueryCondition(false, "The member summary function is not within set or it is not with an explicit property.", trace);
		return false;
	}

}
