/*
 * Query node that builds its subtree from the XML element and exposes the value of its
 * @memberUniqueName constraint.
 */
package com.norbevia.xqe.ast.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Element;

public class MAMunQuery extends MAQuery
{
	
	public int getType() 
	{
		return MANodeTypeEnum.MA_MUN_QUERY;
	}
	
	/**
	 * Matches its own type id directly and defers every other category to the parent class.
	 */
	public boolean isOfCategory(int category)
	{
		if(category == MANodeTypeEnum.MA_MUN_QUERY)		
			return true;
		else
			return super.isOfCategory(category);
	}
	

	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		// Passes false as the third argument, where MAMetadataQuery's capture passes true.
		super.buildSubtree(env, inputNode, false);
	}

	public String getMUN()
	{
		String mun = null;
		
		// Only direct constraint children are scanned; the right operand of the first
		// @memberUniqueName one is returned, or null when none exists.
		IXQEQueryNode[] constraintNodes = getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);
				
		for (IXQEQueryNode constraint : constraintNodes)
		{
			MAConstraint maConstraint = (MAConstraint) constraint;
			if (maConstraint.getConstraint().equals("@memberUniqueName"))
			{		
				mun = maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND);
				break;
			}
		}
		
		return mun;
	}
}
