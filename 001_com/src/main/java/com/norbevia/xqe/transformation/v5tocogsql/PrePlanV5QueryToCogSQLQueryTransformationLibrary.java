package com.norbevia.xqe.transformation.v5tocogsql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * V5Query to CogSQLQuery transformation library.
 */
public final class PrePlanV5QueryToCogSQLQueryTransformationLibrary extends V5QueryRelationalPlanningTransformationLibrary 
{
	/**
	 * Constructor
	 * @param startingPassNumber Start pass number for this transformation library.
	 */
	public PrePlanV5QueryToCogSQLQueryTransformationLibrary(int startingPassNumber)
	{
		// All passes come from V5QueryRelationalPlanningTransformationLibrary; only the pass
		// condition differs.
		super(startingPassNumber);
	}	
	
	/**
	 * Passes on nodes of type 101072 and their descendants.
	 */
	@Override
	public boolean passesCondition(IXQEQueryNode node, IPlanningEnvironment context, QTEAbstractTransformation transform) 
	{
		// Same rule as the other pre-plan libraries: a node of type 101072 or any descendant of
		// one.
		if(node.getType() == V5NodeTypeEnum.V5PREPLAN)
           return true;
		
		// Is this a descendant of a node of type 101072?
		IXQEQueryNode rmQueryNode = node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN);	
		if(rmQueryNode == null)
			return false;
		else
		{
			return true;
		}
	}
}
