package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Essbase doesn't support StartsWith/EndsWith/Similar function. This class convert StartsWith Function to InStr Function.
 * <br>
 * InStr Function is supported in ESSBASE
 */
public class ResolveUnSupportedComparisonOperator extends EssbaseDirectTransformation 
{
	public ResolveUnSupportedComparisonOperator()
	{
		mName = "Convert StartsWith Function to InStr Function.";
		mPassNumbers = new int[] {52};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR};
	}    

	public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		IXQENodeFactory newNodeFactory = planningEnvironment.getNodeFactory();
		MDXComparisonOperator op = (MDXComparisonOperator)node;
		// Both operands are detached before the switch, so each case must reattach them or the
		// comparison loses its children.
		IXQEQueryNode leftOperand = op.detachChild(0);
		IXQEQueryNode rightOperand = op.detachChild(0);
		int operator = op.getOperatorType();
		switch (operator)
		{
			// Operator 7 becomes operator 1 comparing InStr(1, left, right) with the constant 1,
			// so a match must start at the first position.
			case MDXComparisonOperator.COMP_OP_STARTSWITH:
			{
				op.setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
				IXQEQueryNode internalFn = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_INSTR);
				IXQEQueryNode constantStartNode = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
				((MDXNumericConstant)constantStartNode).setConstantValue(1);
				//add all childs to function node
				internalFn.addChild(constantStartNode);
				internalFn.addChild(leftOperand);
				internalFn.addChild(rightOperand);
				//add internal function as left operand to operator
				op.addChild(internalFn);
				// A copy is needed because a node can have only one parent; the start constant
				// already belongs to the InStr node.
				IXQEQueryNode constantEndNode = newNodeFactory.deepCopyNode(constantStartNode);
				op.addChild(constantEndNode);
				break;
			}
			// Operator 8 becomes operator 1 comparing Right(left, Len(right)) with right.
			case MDXComparisonOperator.COMP_OP_ENDSWITH:
			{
				op.setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
				//create Right function node
				IXQEQueryNode rightFn = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_RIGHT);
				//create len function node to pass in RightFn
				IXQEQueryNode lenFn = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_LEN);
				//add len function as child of right function
				lenFn.addChild(rightOperand);
				//add all childs to right node
				rightFn.addChild(leftOperand);
				rightFn.addChild(lenFn);
				//add right function as left operand to operator
				op.addChild(rightFn);
				// The right operand already sits under the Len node, so a copy is added here
				// because a node can have only one parent.
				op.addChild(newNodeFactory.deepCopyNode(rightOperand));
				break;				
			}
			// Operator 9 becomes operator 2 comparing InStr(1, left, right) with 0.
			case MDXComparisonOperator.COMP_OP_CONTAINS:
			{
				op.setOperatorType(MDXComparisonOperator.COMP_OP_NEQ);
				//create Instr Function node
				IXQEQueryNode internalFn = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_INSTR);
				//create constant node for instr function
				IXQEQueryNode constantStartNode = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
				((MDXNumericConstant)constantStartNode).setConstantValue(1);
				//add all childs to function node
				internalFn.addChild(constantStartNode);
				internalFn.addChild(leftOperand);
				internalFn.addChild(rightOperand);
				//add internal function as left operand to operator
				op.addChild(internalFn);
				//add zero as right operand
				IXQEQueryNode constNode = newNodeFactory.createNode(OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT);
				((MDXNumericConstant)constNode).setConstantValue(0);
				op.addChild(constNode);
				break;
			}
		}
	}

	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		XQETrace trace = planningEnvironment.getTrace();
		boolean condition = false;

		if(!super.passesNodeCondition(node, planningEnvironment))
		{
			return false;
		}
		MDXComparisonOperator op = (MDXComparisonOperator)node;
		int operator = op.getOperatorType();
		// Must list exactly the operator types apply handles; an unlisted type would lose its
		// detached operands.
		switch(operator)
		{
			case MDXComparisonOperator.COMP_OP_STARTSWITH:
				condition = true;
				break;
				
			case MDXComparisonOperator.COMP_OP_ENDSWITH:
				condition = true;
				break;
				
			case MDXComparisonOperator.COMP_OP_CONTAINS:
				condition = true;
				break;
		}
		traceNodeCondition(condition, "The Unsupported comparison functions exists.", trace);
		return condition;
	}
}
