package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 This transformation applies the Intersection laws for boolean algebras.
 Specifically, this implements:
 <ul>
 <li>Intersection Laws
 <ul>
 <li>X * True = X
 <li>X * False = False
 </ul>
 </ul>
 */
public final class ApplyIntersectionLaws extends RQETransformation
{
	/** 
	 Simple constructor that initialized the transformation's internal state.
	 */
	public ApplyIntersectionLaws()
	{
		// Internal transformation state.
		mName               = "Apply boolean algebra intersection laws.";
		// Runs in passes 8 and 10 with no iteration limit, so a chain such as X AND TRUE AND TRUE
		// shrinks one literal per application.
		mPassNumbers        = new int[] {8, 10};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes              = new int[] {SQLNodeTypeEnum.SQLLOGICAL};
	}
	
	/**
	 Define the action associated with transformation when its pass condition is passed.
	 This method will apply the Intersection law for boolean variables.
	 @param pNode a reference to a node to transform.
	 @param pEnv a reference to planning environment.
	 */
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		IXQEQueryNode    lLeft;
		IXQEQueryNode    lRight;
		BooleanValue     lVal;
		
		lLeft = pNode.getChild(0);
		lRight = pNode.getChild(1);
		if (lLeft.getType() == SQLNodeTypeEnum.SQLLITERAL)
		{
			// This assumes the condition has already proved that one side is a Boolean literal; if
			// the left is not a literal, the right is cast instead.
			lVal = (BooleanValue) ((SQLLiteral)lLeft).getValue();

			// TRUE AND X keeps X by dropping the literal; FALSE AND X keeps FALSE by dropping the
			// expression.
			if (lVal.getBoolean())
			{
				lLeft.detach();
			} else
			{
				lRight.detach();
			}
		} else
		{
			lVal = (BooleanValue) ((SQLLiteral)lRight).getValue();
			if (lVal.getBoolean())
			{
				lRight.detach();
			} else
			{
				lLeft.detach();
			}
		}
		((SQLQueryNode) pNode).invalidateSupportCache();
		// With only one child left, extract replaces the AND with that child.
		pNode.extract();
	}

	/** 
	 Define the condition associated with transformation application.  This method
	 checks whether one operand of an AND is a Boolean literal.
	 @param pNode a reference to a node to query the application condition on.
	 @param pEnv a reference to planning environment.
	 @return true if the transformation can be applied.
	 */
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		XQETrace 			lTrace;
		boolean 			lStatus;
		IXQEQueryNode    lLeft;
		IXQEQueryNode    lRight;
		
		lTrace  = pEnv.getTrace();
		lStatus = false;
		if (((SQLLogical) pNode).getSubType() == SQLLogical.SubType.AND)
		{
			lLeft = pNode.getChild(0);
			lRight = pNode.getChild(1);
			
			// Check for a Boolean literal operand
			if ((lLeft.getType() == SQLNodeTypeEnum.SQLLITERAL &&
				((SQLLiteral)lLeft).getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEBOOLEAN) ||
				(lRight.getType() == SQLNodeTypeEnum.SQLLITERAL && 
				((SQLLiteral)lRight).getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPEBOOLEAN))
			{
				lStatus = true;
			}
		}
		if (lStatus)
		{
			traceNodeCondition(false, "Boolean algebra intersection law can be applied.", lTrace);
		} else
		{
			traceNodeCondition(false, "Boolean algebra intersection law cannot be applied.", lTrace);
		}
		return lStatus;
	}	
}
