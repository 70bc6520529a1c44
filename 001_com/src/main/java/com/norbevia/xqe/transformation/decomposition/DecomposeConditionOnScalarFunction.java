/*
 * Rewrites a filter's IS NULL or NOT IS NULL test on a two-argument scalar function into tests on
 * each argument, for filters that involve functions OLAP sources cannot evaluate. The node
 * condition accepts a filter function when it, or a data item it references, contains one of the
 * between subtypes listed in containsFunctionNotSupportedByOlap, and when its condition has one of
 * those two forms. apply first inlines the referenced data item in place of the first data item
 * reference. It then takes the first generic function under the IS NULL node and replaces that
 * node with an OR over the two arguments. Example: NOT(IS NULL days_between(a, b)) becomes NOT(IS
 * NULL a OR IS NULL b).
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5FilterFunction;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class DecomposeConditionOnScalarFunction extends Transformation {
	
	/**
	 * Node types searched when looking for scalar functions; only generic functions are included.
	 */
	private int[] scalarTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN};

	/**
	 * Runs in pass 11 on filter function nodes.
	 */
	public DecomposeConditionOnScalarFunction()
	{
		mName = "Scalar condition Logical Decomposition.";
		mPassNumbers = new int[] {11};
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN};
	}
	
	/**
	 * Inlining comes first, so the condition read from child 1 afterwards holds the data item's
	 * expression and its scalar function. The NOT IS NULL form is looked for before a bare IS
	 * NULL.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		V5FilterFunction filterFn = (V5FilterFunction) node;

		if (referencesDataItemNotSupportedByOlap(filterFn))
		{
			deReferenceDataItemNotSupportedByOlap(filterFn, environment);
		}
		
		IXQEQueryNode conditionNode = filterFn.getChild(1);
		
		V5IsNullExpression nullExp = getIsNotNULLNode(conditionNode);
		
		if (nullExp==null)
			nullExp = getIsNULLNode(conditionNode);

		decomposeScalarFnForIsNotNull(nullExp, environment);
	}
	
	/**
	 * Only two condition shapes qualify: a NOT whose first child is an IS NULL node, or an IS NULL
	 * node with children. Any other shape leaves status false.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		
		if (referencesDataItemNotSupportedByOlap(node) || containsFunctionNotSupportedByOlap(node))
		{
			IXQEQueryNode conditionNode = node.getChild(1);
			
			if (getIsNotNULLNode(conditionNode) != null)
				status = true;
			else if (getIsNULLNode(conditionNode) != null)
				status = true;

			// With no data item to inline first, apply expands the IS NULL node as it stands, so its
			// first scalar function must have the two arguments that apply takes apart.
			if (status && !referencesDataItemNotSupportedByOlap(node))
			{
				V5IsNullExpression nullExp = getIsNotNULLNode(conditionNode) != null ? getIsNotNULLNode(conditionNode) : getIsNULLNode(conditionNode);
				// A missing function gives an empty parameter list of size 0, so status becomes
				// false rather than failing on null.
				status = getParamsOfScalarFn((V5GenericFunction) nullExp.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, false)).size() == 2;
			}
		}
		
		if(status)
			traceQueryCondition(status, "The decompose condition on Scalar function will be applied.", trace);
		
		return status;
	}	
	
	/**
	 * Scans every generic function found by the descendant search, which is called with the flag
	 * true, and reports whether any has one of the seven between subtypes. The case labels fall
	 * through to a single assignment, and the loop does not stop early.
	 */
	boolean containsFunctionNotSupportedByOlap(IXQEQueryNode node)
	{
		boolean bRet = false;
		
		// checks if the node contains scalar functions nodes
		List<IXQEQueryNode> genericFunctions = node.getDescendantsOfTypesOrdered(scalarTypes, true);
		V5GenericFunction genericFunction;
		int scaFctType;
		 
		for (IXQEQueryNode scalarFunction : genericFunctions)
		{
			genericFunction = (V5GenericFunction) scalarFunction;
			
			scaFctType =genericFunction.getSubType(); 

			// function subtypes that OLAP sources cannot evaluate
			switch (scaFctType) {

			case V5GenericFunction.SUBTYPE_SECONDS_BETWEEN:
			case V5GenericFunction.SUBTYPE_MINUTES_BETWEEN:
			case V5GenericFunction.SUBTYPE_HOURS_BETWEEN:
			case V5GenericFunction.SUBTYPE_DAYS_BETWEEN:
			case V5GenericFunction.SUBTYPE_MONTHS_BETWEEN:
			case V5GenericFunction.SUBTYPE_YEARS_BETWEEN:
			case V5GenericFunction.SUBTYPE_YMDINT_BETWEEN:
				bRet = true;
			default:
				break;
			}
		}
		return bRet;
	}
	
	/**
	 * Follows each bound data item reference to its data item and checks that item's expression;
	 * references with no data item are passed over.
	 */
	boolean referencesDataItemNotSupportedByOlap(IXQEQueryNode node) 
	{
		List<IXQEQueryNode> items = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		V5BoundDataItemReference dataItemRef;
		V5DataItem dataItem;
		
		for (IXQEQueryNode item : items)
		{
			dataItemRef = (V5BoundDataItemReference) item;
			
			dataItem = dataItemRef.getRefDataItem();
			
			if (dataItem != null && containsFunctionNotSupportedByOlap(dataItem))
				return true;
		}
		return false;
	}

	/**
	 * Matches a NOT logical expression whose first child is an IS NULL node and returns that inner
	 * node, or null otherwise.
	 */
	V5IsNullExpression getIsNotNULLNode(IXQEQueryNode conditionNode) 
	{
		V5IsNullExpression nodeToReturn = null;
		
		if (conditionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP && 
				((V5LogicalExpression)conditionNode).getSubType() == V5LogicalExpression.SUBTYPE_NOT &&
				conditionNode.getNumberChildren() > 0 && conditionNode.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP)
		{
			nodeToReturn = (V5IsNullExpression) conditionNode.getChild(0);
		}
		return nodeToReturn;
	}
	
	/**
	 * Returns the node itself when it is an IS NULL node with at least one child, or null
	 * otherwise.
	 */
	V5IsNullExpression getIsNULLNode(IXQEQueryNode conditionNode) 
	{
		V5IsNullExpression nodeToReturn = null;
		
		if (conditionNode.getNumberChildren() > 0 && conditionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP)
		{
			nodeToReturn = (V5IsNullExpression) conditionNode;
		}
		return nodeToReturn;
	}
	
	/**
	 * Replaces the first data item reference in the condition, whichever data item it points to,
	 * with a deep copy of that data item. Nothing changes when there is no reference or the
	 * reference resolves to null.
	 */
	void deReferenceDataItemNotSupportedByOlap(V5FilterFunction filterFn, PlanningEnvironment environment) 
	{
		IXQEQueryNode unsupportedOLAPFn = getNonSupportedOLAPDataItem(filterFn);

		if (unsupportedOLAPFn != null)
		{
			IXQEQueryNode referredItem = getRefferedToDataItems(unsupportedOLAPFn);
			
			if (referredItem != null)
			{
				IXQEQueryNode parent = unsupportedOLAPFn.getParent();
				XQENodeFactory nodeFactory = environment.getNodeFactory();
				parent.exchangeChildNode(unsupportedOLAPFn, nodeFactory.deepCopyNode(referredItem));
			}
		}
	}

	/**
	 * Returns a non-reference node unchanged; a reference yields its data item, which may be null.
	 */
	IXQEQueryNode getRefferedToDataItems(IXQEQueryNode node) 
	{
		IXQEQueryNode refferedToDataItem = node;
		
		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
		{
			refferedToDataItem = ((V5BoundDataItemReference)node).getRefDataItem();
		}
		return refferedToDataItem;
	}
	
	/**
	 * Searches the condition in order and returns the first bound data item reference, or null.
	 */
	IXQEQueryNode getNonSupportedOLAPDataItem(V5FilterFunction filterFn) 
	{
		IXQEQueryNode refferedByDataItem = null;
		
		IXQEQueryNode logicalExp = filterFn.getChild(1);

		V5BoundDataItemReference dataItem = (V5BoundDataItemReference)logicalExp.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
		
		if (dataItem != null)
			refferedByDataItem = dataItem;
		
		return refferedByDataItem;
	}	
	
	/**
	 * Builds an OR of two new nodes of the IS NULL node's type, each holding a deep copy of one
	 * argument, and exchanges the IS NULL node for the OR. Any enclosing NOT stays in place above
	 * it.
	 */
	void replaceExpWithExpandedExp(IXQEQueryNode parentLogicalExp, List<IXQEQueryNode> funcParams, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		V5LogicalExpression newCondition = (V5LogicalExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
		newCondition.setSubType(V5LogicalExpression.SUBTYPE_OR);
		
		IXQEQueryNode firstChild = nodeFactory.createNode(parentLogicalExp.getType());
		// funcParams holds exactly two entries; decomposeScalarFnForIsNotNull does not call here
		// with the empty list that getParamsOfScalarFn returns for other arities.
		firstChild.addChild(nodeFactory.deepCopyNode(funcParams.get(0)));
		newCondition.addChild(firstChild);

		IXQEQueryNode secondChild = nodeFactory.createNode(parentLogicalExp.getType());
		secondChild.addChild(nodeFactory.deepCopyNode(funcParams.get(1)));
		newCondition.addChild(secondChild);
		
		V5Expression exp = (V5Expression)nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		exp.addChild(newCondition);
		parentLogicalExp.exchange(newCondition);
	}
	
	/**
	 * Only the first generic function under the IS NULL node, in order, is split; functions nested
	 * in its arguments are copied unchanged.
	 */
	void decomposeScalarFnForIsNotNull(V5IsNullExpression nullExp, PlanningEnvironment environment)
	{
		V5GenericFunction scalarFn = (V5GenericFunction)nullExp.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, false);
		
		List <IXQEQueryNode> scalarFnParams = getParamsOfScalarFn(scalarFn);
					
		// The inlined data item may hold no two-argument function; the condition is then left as it is.
		if (!scalarFnParams.isEmpty())
			replaceExpWithExpandedExp(nullExp, scalarFnParams, environment);		
	}

	/**
	 * Returns both children of a two-child function in order; a null function or any other child
	 * count gives an empty list.
	 */
	List <IXQEQueryNode> getParamsOfScalarFn(V5GenericFunction scalarFn) 
	{
		List <IXQEQueryNode> paramNodes = new ArrayList<IXQEQueryNode>();
		if (scalarFn != null)
		{
			if (scalarFn.getNumberChildren() == 2)
			{
				paramNodes.add(scalarFn.getChild(0));
				paramNodes.add(scalarFn.getChild(1));
			}
		}
		return paramNodes;
	}
	
}
