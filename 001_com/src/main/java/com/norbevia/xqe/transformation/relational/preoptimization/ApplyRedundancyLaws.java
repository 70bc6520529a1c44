package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 This transformation factors expressions common to both conjunctions
 of a disjunction out of the disjunction:
 <ul>
 <li>(X * Y) + (X * Z) = X * (Y + Z)
 </ul>
 */
public final class ApplyRedundancyLaws extends RQETransformation
{
	/** 
	 Simple constructor that initialized the transformation's internal state.
	 */
	public ApplyRedundancyLaws()
	{
		// Internal transformation state.
		mName               = "Apply boolean algebra redundancy laws.";
		// Runs in passes 8 and 10, unlimited; each application moves every shared term it finds,
		// not just one.
		mPassNumbers        = new int[] {8, 10};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes              = new int[] {SQLNodeTypeEnum.SQLLOGICAL};
	}
	
	/**
	 Define the action associated with transformation when its pass condition is passed.
	 This method moves each expression common to both conjunctions into a new AND above the original predicate.
	 @param pNode a reference to a node to transform.
	 @param pEnv a reference to planning environment.
	 */
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		IXQEQueryNode    lNode;
		IXQEQueryNode    lPredicate;
		XQENodeFactory   lFactory;
		lFactory = pEnv.getNodeFactory();
		SQLLogical       lLeft = (SQLLogical)pNode.getChild(0);
		SQLLogical       lRight = (SQLLogical)pNode.getChild(1);
		List<IXQEQueryNode> lLeftList;
		List<IXQEQueryNode> lRightList;
		IXQEQueryNode    lAIdemExpr;
		IXQEQueryNode    lBIdemExpr;
		
		
		// Both operands were checked to be ANDs by the condition; they are flattened into their
		// conjunct lists.
		lLeftList = getApplicableNodes(lLeft, new ArrayList<IXQEQueryNode>());
		lRightList = getApplicableNodes(lRight, new ArrayList<IXQEQueryNode>());
		
		// process right
		lPredicate = pNode;
		// For (X AND Y) OR (X AND Z), X is removed from both conjuncts, leaving Y OR Z, and then
		// an AND holding X is inserted above the OR.
		for (int lLeftCount = 0; lLeftCount < lLeftList.size(); lLeftCount++)
		{
			for (int lRightCount = 0; lRightCount < lRightList.size(); lRightCount++)
			{
				lAIdemExpr = lLeftList.get(lLeftCount);
				lBIdemExpr = lRightList.get(lRightCount);
				if (lAIdemExpr.getParent() != pNode && lBIdemExpr.getParent() != pNode &&
					lAIdemExpr.isSameExpression(lBIdemExpr, false))
				{
					// left
					lNode = lAIdemExpr.getParent();
					lAIdemExpr.detach();
					// Extracting each AND after its shared term is detached collapses it to the
					// remaining conjunct.
					lNode.extract();

					// right
					lNode = lBIdemExpr.getParent();
					lBIdemExpr.detach();
					lNode.extract();

					SQLLogical lAnd = (SQLLogical) lFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
					lAnd.setSubType(SQLLogical.SubType.AND);
					lAnd.addChild(lAIdemExpr);
					// lPredicate stays the original OR, so when several terms are shared, each new
					// AND is stacked directly above the OR, under the earlier ones.
					lPredicate.insertParent(lAnd);
				}
			}
		}
	}

	/** 
	 Define the condition associated with transformation application. 
	 The node must be an OR of two ANDs that share an expression:
	 (X * Y) + (X * Z)
	 @return true if the transformation can be applied.
	 @param pNode the node to apply to
	 @param pEnv the planning environment
	 */
	@SuppressWarnings("boxing")
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		XQETrace 			lTrace;
		boolean 			lStatus;
		IXQEQueryNode		lChild1;
		IXQEQueryNode		lChild2;
		SQLLogical.SubType	lSubType;
		List<IXQEQueryNode>	lLeft  = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode>	lRight = new ArrayList<IXQEQueryNode>();

		lTrace  = pEnv.getTrace();
		lSubType = ((SQLLogical) pNode).getSubType();
		
		// check whether the SQL is pushed down to the relational database
		SQLQueryBlock lBlock = (SQLQueryBlock) pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource lDataSource = lBlock.getDataSource();
		// Only OR nodes qualify, and the shared pushdown test is applied after the subtype check.
		lStatus =
			lSubType == SQLLogical.SubType.OR &&
			 (lDataSource == null || !(lDataSource.isRelational() &&
			  !lDataSource.getCapabilities().isSupported("performance.transitiveClosure") && 
			  !lDataSource.getCapabilities().isSupported("performance.predicatePushdown") && 
			  pNode.isSupported(lDataSource)));

		if (lStatus)
		{
			lStatus = false;
			lChild1  = pNode.getChild(0);
			lChild2  = pNode.getChild(1);

			if (lChild1.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
				((SQLLogical) lChild1).getSubType() == SQLLogical.SubType.AND &&
				lChild2.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
				((SQLLogical) lChild2).getSubType() == SQLLogical.SubType.AND)
			{
				lLeft = getApplicableNodes(lChild1, new ArrayList<IXQEQueryNode>());
				lRight = getApplicableNodes(lChild2, new ArrayList<IXQEQueryNode>());
				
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
			traceNodeCondition(false, "Boolean algebra redundancy laws can be applied.", lTrace);
		} 
		else 
		{
			traceNodeCondition(false, "Boolean algebra redundancy laws cannot be applied.", lTrace);
		}
		return lStatus;
	}	
	
	/**
	 Find all of the applicable nodes.
	 @param pList the list to fill
 	 @param pBaseNode the node to process
 	 @return the list of nodes
	 */
	private  List<IXQEQueryNode> getApplicableNodes(
			IXQEQueryNode 		pBaseNode,
			List<IXQEQueryNode> pList)
	{
		// Only nested ANDs are flattened; an OR inside a conjunct is kept as one term.
		if ((pBaseNode.getType() == SQLNodeTypeEnum.SQLLOGICAL) &&
			(((SQLLogical)pBaseNode).getSubType() ==  SQLLogical.SubType.AND))
		{
			getApplicableNodes(pBaseNode.getChild(0), pList);
			getApplicableNodes(pBaseNode.getChild(1), pList);
		} else
		{
			pList.add(pBaseNode);
		}
		return(pList);
	}
	
}
