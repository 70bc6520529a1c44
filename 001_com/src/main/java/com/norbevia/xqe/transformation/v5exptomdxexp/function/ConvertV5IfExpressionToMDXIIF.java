/*
 * Rewrites a V5 if-expression node in pass 3 into one of three MDX IIF node kinds, chosen by the
 * subtype of the expression's return data type. passesNodeCondition must accept the node first. It
 * requires exactly three children (a boolean condition, then two value expressions) and a non-null
 * data type, and it throws an unsupported-query exception when the type is set but is not numeric,
 * text or datetime. apply then creates the matching IIF node, carries over the rollup aggregate
 * and swaps the new node into the parent with the children moved under it.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IfExpression;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the logic required to convert a V5IfExpression into a MDXIIF node in the query tree.
 *
 */
public class ConvertV5IfExpressionToMDXIIF extends AbstractV5ToCogMDXTransformation
{
	// constructor
	public ConvertV5IfExpressionToMDXIIF()
	{
		mName = "Convert the V5IfExpression function by any of the MDXIIF function.";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_IF_EXP};
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		V5IfExpression v5IfExpression = (V5IfExpression) node;
		// get the return data type of the v5 function
		IDataType dataType = v5IfExpression.getDataTypeProperty();
		
		// node type of the MDXIIF variant matching the return data type
		int iifType = 0;
		
		// passesNodeCondition returns false for a null type and throws for any other non-null
		// subtype, so these three branches cover every node it accepts.
		if( dataType.getSubType() == DataSubType.NUMERICTYPE)
		{
			iifType = OLAPNodeTypeEnum.MDX_NUMERIC_IIF;
		}
		else if (dataType.getSubType() == DataSubType.TEXTTYPE) 
		{
			iifType = OLAPNodeTypeEnum.MDX_STRING_IIF;
		}
		else if( dataType.getSubType() == DataSubType.DATETIMETYPE)
		{
			iifType = OLAPNodeTypeEnum.MDX_DATETIME_IIF;
		}

		// create a new Type/kind of MDXIIF MDX node.
		AbstractMDXNode mdxIIF = (AbstractMDXNode) nodeFactory.createNode( iifType );
	
		// Transfer children to the new MDX node
		boolean transferDescendants = true;
		// The rollup aggregate is copied before the exchange, so the new IIF node keeps the V5
		// node's aggregation.
		mdxIIF.setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());
		// This replaces node in its parent. Because transferDescendants is true, the condition and
		// both branch expressions become children of the IIF node.
		node.getParent().exchangeChildNode(node, mdxIIF, transferDescendants);
	}	

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		
		// The three children are the condition, the then-value and the else-value.
		final int maxNumchildren = 3;
		
		V5IfExpression v5IfExpression = (V5IfExpression) node;
		
		// check the function contains a condition and 2 single value arguments
		if (node.getNumberChildren() == maxNumchildren
			&& node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)
			&& node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)
			&& node.getChild(2).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)
			&& v5IfExpression.getDataTypeProperty() != null)
		{			
			status = true;
			traceNodeCondition(status, "The V5IfExpression expression have 3 valid arguments.", trace);
		}
		else
		{
			traceNodeCondition(status, "The V5IfExpression expression have not 3 valid arguments.", trace);
		}
		
		// This check runs whether or not the child check passed, so an unsupported subtype throws
		// instead of only returning false. A null type skips the throw and leaves status false.
		IDataType dataType = v5IfExpression.getDataTypeProperty();
		if(   dataType != null
		   && dataType.getSubType() != DataSubType.NUMERICTYPE
		   && dataType.getSubType() != DataSubType.TEXTTYPE
		   && dataType.getSubType() != DataSubType.DATETIMETYPE)
		{
			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_Unsupported_IIF_FunctionArgument);
		}
		return status; 
	}
}
