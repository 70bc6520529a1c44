package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 This transformation applies the Idempotence laws for boolean algebras.
 Specifically, this implements:
 <ul>
 <li>Idempotence Law
 <ul>
 <li>X + X = X
 <li>X * X = X
 </ul>
 </ul>
 */
public final class ApplyIdempotentLaws extends RQETransformation
{
	/** 
	 Simple constructor that initialized the transformation's internal state.
	 */
	public ApplyIdempotentLaws()
	{
		// Internal transformation state.
		mName               = "Apply boolean algebra idempotency laws.";
		// Runs only in planner passes 8 and 10, and may fire any number of times on the same tree.
		mPassNumbers        = new int[] {8, 10};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		// Only nodes of the logical-operator type are offered to this transformation; the
		// condition still narrows them to AND and OR.
		mTypes              = new int[] {SQLNodeTypeEnum.SQLLOGICAL};
	}
	
	/**
	 Define the action associated with transformation when its pass condition is passed.
	 This method will apply the Idempotence law for boolean variables.
	 @param pNode a reference to a node to transform.
	 @param pEnv a reference to planning environment.
	 */
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		SQLLogical.SubType	lSubType;
		IXQEQueryNode		lNode;
		List<IXQEQueryNode>	lLeft  = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode>	lRight = new ArrayList<IXQEQueryNode>();

		lSubType = ((SQLLogical) pNode).getSubType();
		// Each operand is flattened through nested operators of the same subtype, so (A AND B) AND
		// (B AND C) yields [A, B] and [B, C].
		lLeft = getApplicableNodes(lSubType, pNode.getChild(0), lLeft);
		lRight = getApplicableNodes(lSubType, pNode.getChild(1), lRight);
		
		// process right
		for (int lLeftCount = 0; lLeftCount < lLeft.size(); lLeftCount++)
		{
			// An iterator is used so that a matched right-hand term can be dropped from the list
			// while looping, keeping one left term from matching the same right term twice.
			for (Iterator<IXQEQueryNode> lRightIter = lRight.iterator(); lRightIter.hasNext();)
			{
				IXQEQueryNode   lAIdemExpr = lLeft.get(lLeftCount);
				IXQEQueryNode   lBIdemExpr = lRightIter.next();
				// The false flag is passed through unchanged to the expression comparison used in
				// the condition, so apply matches exactly the pairs the condition found.
				if (lAIdemExpr.isSameExpression(lBIdemExpr, false))
				{
					// The parent is captured before detaching, because after detach the duplicate
					// no longer knows it.
					lNode = lBIdemExpr.getParent();
					lBIdemExpr.detach();
					// Extracting the now one-child parent splices its remaining operand into its
					// place, so X AND X reduces to X.
					lNode.extract();
					lRightIter.remove();
				}
			}
		}
	}

	/** 
	 Define the condition associated with transformation application.  This method
	 checks whether both operands of an AND or OR contain the same expression.
	 @param pNode a reference to a node to query the application condition on.
	 @param pEnv a reference to planning environment.
	 @return true if the transformation can be applied.
	 */
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		XQETrace 			lTrace;
		boolean 			lStatus;
		SQLLogical.SubType	lSubType;
		List<IXQEQueryNode>	lLeft  = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode>	lRight = new ArrayList<IXQEQueryNode>();

		lTrace  = pEnv.getTrace();
		
		// check whether the SQL is pushed down to the relational database
		SQLQueryBlock lBlock = (SQLQueryBlock) pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource lDataSource = lBlock.getDataSource();
		// The rule is skipped only when the node can be pushed to a relational source that lacks
		// both the transitive-closure and predicate-pushdown capabilities; a null data source
		// always allows it.
		lStatus =
			!(lDataSource != null && lDataSource.isRelational() &&
			!lDataSource.getCapabilities().isSupported("performance.transitiveClosure") && 
			!lDataSource.getCapabilities().isSupported("performance.predicatePushdown") && 
			pNode.isSupported(lDataSource));

		if (lStatus)
		{	
			lStatus = false;
			lSubType = ((SQLLogical) pNode).getSubType();
			
			if (lSubType == SQLLogical.SubType.AND ||
				lSubType == SQLLogical.SubType.OR)
			{
				IXQEQueryNode   lLeftOp  = pNode.getChild(0);
				IXQEQueryNode   lRightOp = pNode.getChild(1);

				lLeft = getApplicableNodes(lSubType, lLeftOp, lLeft);
				lRight = getApplicableNodes(lSubType, lRightOp, lRight);
				
				// Stops at the first matching pair, since one is enough to make the rule
				// applicable.
				for (int lLeftCount = 0; lLeftCount < lLeft.size() && lStatus != true; lLeftCount++)
				{
					for (int lRightCount = 0; lRightCount < lRight.size() && lStatus != true; lRightCount++)
					{
						IXQEQueryNode   lAIdemExpr = lLeft.get(lLeftCount);
						IXQEQueryNode   lBIdemExpr = lRight.get(lRightCount);
						if (lAIdemExpr.isSameExpression(lBIdemExpr, false))
						{
							lStatus = true;
						}
					}
				}
			}
		}
		if (lStatus)
		{
			traceNodeCondition(false, "Boolean algebra idempotency law can be applied.", lTrace);
		} 
		else 
		{
			traceNodeCondition(false, "Boolean algebra idempotency law cannot be applied.", lTrace);
		}
		return lStatus;
	}	
	
	/**
	 Find all of the applicable nodes.
	 @param pSubType the same sub type
	 @param pBaseNode the node to process
 	 @param pList the list to fill
	 */
	private  List<IXQEQueryNode> getApplicableNodes(
			SQLLogical.SubType	pSubType,
			IXQEQueryNode 		pBaseNode,
			List<IXQEQueryNode> pList)
	{
		// Recursion follows only operators of the given subtype; any other node, including an
		// operator of the other subtype, is kept whole as a leaf term.
		if ((pBaseNode.getType() == SQLNodeTypeEnum.SQLLOGICAL) &&
			(((SQLLogical)pBaseNode).getSubType() ==  pSubType))
		{
			getApplicableNodes(pSubType, pBaseNode.getChild(0), pList);
			getApplicableNodes(pSubType, pBaseNode.getChild(1), pList);
		} else
		{
			pList.add(pBaseNode);
		}
		return(pList);
	}
	
}
