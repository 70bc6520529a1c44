package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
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
 This transformation applies the Tautology laws for boolean algebras.
 An OR of comparisons that directly belongs to a predicate or to an AND
 is removed when two of its comparisons have the same operands, which
 cannot be null, and complementary operators.
 
 @example "(X = 10) or (X != 10)" is removed when X cannot be null
 @example "(X < 10) or (X >= 10)" is removed
 */
public final class ApplyTautologyLaws extends RQETransformation
{
	/** 
	 Simple constructor that initialized the transformation's internal state.
	 */
	public ApplyTautologyLaws()
	{
		// Internal transformation state.
		mName               = "Apply boolean algebra tautology laws.";
		// Runs in passes 8 and 10 with no iteration limit.
		mPassNumbers        = new int[] {8, 10};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes              = new int[] {SQLNodeTypeEnum.SQLLOGICAL};
	}
	
	/**
	 Define the action associated with transformation when its pass condition is passed.
	 This method will apply the Tautology for boolean variables.
	 @param pNode a reference to a node to transform.
	 @param pEnv a reference to planning environment.
	 */
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		IXQEQueryNode   lNode;
		
		// The OR is detached from its parent and the parent is extracted. This relies on the
		// condition requiring the parent to be a predicate or an AND.
		lNode = pNode.getParent();
		pNode.detach();
		lNode.extract();
	}

	/** 
	 Define the condition associated with transformation application.  This method
	 checks whether an OR contains two complementary comparisons.
	 @param pNode a reference to a node to query the application condition on.
	 @param pEnv a reference to planning environment.
	 @return true if the transformation can be applied.
	 */
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		XQETrace         		lTrace;
		boolean 		 		lStatus;
		SQLLogical.SubType		lSubType;
		List<IXQEQueryNode>	lNodes = new ArrayList<IXQEQueryNode>();;

		lTrace  = pEnv.getTrace();
		
		// check whether the SQL is pushed down to the relational database
		SQLQueryBlock lBlock = (SQLQueryBlock) pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource lDataSource = lBlock.getDataSource();
		lStatus =
			!(lDataSource != null && lDataSource.isRelational() &&
			!lDataSource.getCapabilities().isSupported("performance.transitiveClosure") && 
			!lDataSource.getCapabilities().isSupported("performance.predicatePushdown") && 
			pNode.isSupported(lDataSource));

		if (lStatus)
		{
			lStatus = false;
			lSubType = ((SQLLogical) pNode).getSubType();

			// The OR must sit directly under a predicate node or an AND, so that removing it as
			// always true leaves the enclosing condition valid.
			if (lSubType == SQLLogical.SubType.OR &&
				(pNode.getParent().getType() == SQLNodeTypeEnum.SQLFILTER ||
				(pNode.getParent().getType() == SQLNodeTypeEnum.SQLLOGICAL &&
				((SQLLogical) pNode.getParent()).getSubType() == SQLLogical.SubType.AND)))
			{
				// Nested ORs are flattened into comparisons only; any other operand is silently
				// skipped, so it is not in the list.
				lNodes = getApplicableNodes(lSubType, pNode, lNodes);
				
				for (int lLeftCount = 0; lLeftCount < lNodes.size() && lStatus != true; lLeftCount++)
				{
					IXQEQueryNode   		lChild1 = lNodes.get(lLeftCount);
					
					// A literal in the list accepts the rule at once without any comparison check.
					if (lChild1.getType() == SQLNodeTypeEnum.SQLLITERAL)
					{
						lStatus = true;
						break;
					}
					
					// Only later entries are tried, so each unordered pair is checked once.
					for (int lRightCount = lLeftCount + 1; lRightCount < lNodes.size() && lStatus != true; lRightCount++)
					{
						IXQEQueryNode   lChild2 = lNodes.get(lRightCount);

						// Both operands must match in the same order; (X < 10) OR (10 > X) is not
						// detected. A nullable operand leaves the OR unknown for a null, so it is kept.
						if (!((SQLComparison)lChild1).isNullable() &&
							lChild1.getChild(0).isSameExpression(lChild2.getChild(0), false) &&
							lChild1.getChild(1).isSameExpression(lChild2.getChild(1), false))
						{
							SQLComparison.SubType lSubType1 = ((SQLComparison)lChild1).getSubType();
							SQLComparison.SubType lSubType2 = ((SQLComparison)lChild2).getSubType();
							// The match is symmetric, for example LESS pairs with GREATEREQUAL.
							// LESSEQUAL also accepts GREATEREQUAL, since X <= 10 OR X >= 10 covers
							// every value. Any other operator gives false.
							switch (lSubType1)
							{
								case EQUAL:
									lStatus = lSubType2 == SQLComparison.SubType.NOTEQUAL;
									break;
								case NOTEQUAL:
									lStatus = lSubType2 == SQLComparison.SubType.EQUAL;
									break;
								case LESS:
									lStatus = lSubType2 == SQLComparison.SubType.GREATEREQUAL;
									break;
								case LESSEQUAL:
									lStatus = (lSubType2 == SQLComparison.SubType.GREATER) ||
									 (lSubType2 == SQLComparison.SubType.GREATEREQUAL);
									break;
								case GREATER:
									lStatus = lSubType2 == SQLComparison.SubType.LESSEQUAL;
									break;
								case GREATEREQUAL:
									lStatus = (lSubType2 == SQLComparison.SubType.LESS) ||
									 (lSubType2 == SQLComparison.SubType.LESSEQUAL);
									break;
								default:
									lStatus = false;
							}
						}
					}
				}
			}
		}
		if (lStatus)
		{
			traceNodeCondition(false, "Boolean algebra tautology law can be applied.", lTrace);
		} 
		else 
		{
			traceNodeCondition(false, "Boolean algebra tautology law cannot be applied.", lTrace);
		}
		return lStatus;
	}

	/**
	 Find all of the comparisons under nested ORs.
	 @param pSubType the sub type of the starting node
	 @param pBaseNode the node to process
 	 @param pList the list to fill
	 */
	private  List<IXQEQueryNode> getApplicableNodes(
			SQLLogical.SubType	pSubType,
			IXQEQueryNode 		pBaseNode,
			List<IXQEQueryNode> pList)
	{
		// Comparisons are collected as leaves; only OR operators are descended into, whatever
		// pSubType is.
		if (pBaseNode.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
		{
			pList.add(pBaseNode);
		} 
		else
		if (pBaseNode.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
				(((SQLLogical)pBaseNode).getSubType() ==  SQLLogical.SubType.OR))
		{
			getApplicableNodes(pSubType, pBaseNode.getChild(0), pList);
			getApplicableNodes(pSubType, pBaseNode.getChild(1), pList);
		}
		return(pList);
	}
}
