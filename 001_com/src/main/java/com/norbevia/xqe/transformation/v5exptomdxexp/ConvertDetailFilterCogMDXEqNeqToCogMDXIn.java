package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

public class ConvertDetailFilterCogMDXEqNeqToCogMDXIn extends Transformation
{
	public ConvertDetailFilterCogMDXEqNeqToCogMDXIn()
	{
		mName		 = "Coerce '=' and '<>' operators in detail filter conditions to Cog MDX In";
		mPassNumbers = new int[] { 3 };
		mTypes		 = new int[] { V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP };
	}


	/** 
	 * Apply the transform
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5ComparisonExpression	comp				= null;
		IXQENodeFactory			nodeFactory			= environment.getNodeFactory();


		comp			= (V5ComparisonExpression)	node;

		// Replace the comparison expression node with a CogMDXIn node
		CogMDXIn internalIn = (CogMDXIn)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_IN);
		// The comparison is exchanged in place with the new CogMDXIn node. Its operands are then
		// read back as children of that node, so internalIn.getChild(1) is the former right
		// operand.
		comp.getParent().exchangeChildNode(comp, internalIn, true);

		// Add the MDXSet as the RH operand of the internal CogMDXIn node
		MDXSet mdxSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
		IXQEQueryNode rhOperand = internalIn.getChild(1);
		// The right operand is wrapped in an MDXSet, so the In node tests membership in a
		// one-element set.
		rhOperand.insertParent(mdxSet);

		// If the original comparison node was '<>', negate the CogMDXIn node
		if ( comp.getSubType() == V5ComparisonExpression.SUBTYPE_NOTEQUAL )
		{
			IXQEQueryNode notNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NOT);
			internalIn.insertParent(notNode);
		}
	}

	
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		// Check whether or not the node is within a Cog MDX Detail Filter.
		// If it is, return true.  Else return false.
		
		boolean status = false;
		// The tree is read as it is; a comparison with no CogMDXDetailFilter ancestor is never
		// rewritten.
		IXQEQueryNode detailFilterNode = node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_DETAILFILTER );
		if (detailFilterNode != null)
		{
			status = true;
			traceQueryCondition(true, "The node is within a Cog MDX Detail Filter.",
				trace);

		}
		else
		{
			traceQueryCondition(false,"The node is not within a Cog MDX Detail Filter.",
				trace);

		}
		return status;
	}

	public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		StringBuilder traceMsg = new StringBuilder();
		boolean status = nodeCondition( node, traceMsg );
		traceNodeCondition( status, traceMsg.toString(), trace );
		return status;			
	}

	/**
	 * This function returns true if we must transform a 
	 * = or <> expression to a CogMDXIn expression.
	 * It also returns support information needed for the trace.
	 */
	public static boolean nodeCondition( IXQEQueryNode node, StringBuilder traceMsg )
	{
		boolean status = false;
		boolean invalidFilter = false;
		// The cast assumes the registered node type is a V5ComparisonExpression.
		int subType = ((V5ComparisonExpression)node).getSubType();

		// Check whether the node's operator type is "=" or "<>". 
		if ( subType == V5ComparisonExpression.SUBTYPE_EQUAL || subType == V5ComparisonExpression.SUBTYPE_NOTEQUAL )
		{
			// Check whether we have two operands
			if ( node.getNumberChildren() == 2 )
			{
				IXQEQueryNode firstOperand  = node.getChild(0);
				// If being used in a detail filter and the LH operand
				// is hierarchical, change to CogMDXIn
				if ( firstOperand.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ))
				{
					IXQEQueryNode secondOperand = node.getChild(1);

					// Check for exception case - RH operand is a string literal
					if ( secondOperand.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER )
						status = true;

					// Continue with the processing if the RH operand is not a string literal
					else
					{
						if ( secondOperand.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER ) )
						{
							// Check whether we are dealing with a singleton hierarchy.
							MDXHierInfo hierInfoLeftExpression  = ((AbstractMDXNode)firstOperand).getHierarchyInfo();
							MDXHierInfo hierInfoRightExpression = ((AbstractMDXNode)secondOperand).getHierarchyInfo();
							// The rewrite is allowed only when the left side projects exactly one
							// hierarchy and it matches the right side's. Otherwise status stays
							// false and the node is left as it is.
							if (( hierInfoLeftExpression.getNumProjectedHierarchies() == 1 ) && hierInfoLeftExpression.compareProjectedHierarchies( hierInfoRightExpression ) )
								status = true;
						}

						// RH operand is also hierarchical
						else if ( secondOperand.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ))
						{
							// status set to return an invalid filter message
							invalidFilter = true;
						}
					}
				}
			}
			// More than 2 operands are invalid for a hierarchical expression in a detail filter
			else if ( node.getNumberChildren() > 2 )
			{
				//status set to return an invalid filter message.
				invalidFilter = true;
			}
			
			// An invalid filter always ends in an exception. The false status is never returned,
			// and the trace message below is not written.
			if ( invalidFilter )
			{
				String filterExp = "";

				CogMDXDetailFilter detailFilter = 
					(CogMDXDetailFilter)(node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER));
				filterExp = detailFilter.getOriginalExpression();

				status = false;

				throw new XQEOlapUnsupportedQueryException( XQEMessageKeys.PLN_InvalidComparisonExpression, filterExp );
			}

		}
		if ( status )
			traceMsg.append("The '='/'<>' node is used in a detailFilter condition, and the LH operand is a set.");
		else 
			traceMsg.append("The '='/'<>' node is not used in a detailFilter condition, or the LH operand is not a set");

		return status;			
	}

}
