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

/**
 This transformation applies a negation law for boolean algebras:
 a NOT over a comparison is removed by inverting the comparison.
 
 @example !(A == B) becomes (A != B)
 */
public final class ApplyNegationLaws extends RQETransformation
{
	/** 
	 Simple constructor that initialized the transformation's internal state.
	 */
	public ApplyNegationLaws()
	{
		// Internal transformation state.
		mName               = "Apply Boolean negation Laws.";
		// Runs only in pass 8, unlike the other Boolean law transformations, which also run in
		// pass 10.
		mPassNumbers        = new int[] {8};
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		mTypes              = new int[] {SQLNodeTypeEnum.SQLLOGICAL};
	}
	
	/**
	 Define the action associated with transformation when its pass condition is passed.
	 This method moves NOTs into their child comparisons, changing  !(A=B) to (A!=B)
	 @param pNode a reference to a node to transform.
	 @param pEnv a reference to planning environment.
	 */
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		((SQLComparison)pNode.getChild(0)).invertSubType();
		// The comparison is inverted in place first, then the NOT is spliced out, leaving the
		// inverted comparison where the NOT was.
		pNode.extract();
	}

	/** 
	 Define the condition associated with transformation application.  This method
	 checks whether the node is a NOT over a comparison.
	 @return true if the transformation can be applied.
	 @param pEnv the planning environment
	 @param pNode the node to apply to
	 */
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		XQETrace 			lTrace;
		boolean 			lStatus;
		
		lTrace  = pEnv.getTrace();
		
		// check whether the SQL is pushed down to the relational database
		SQLQueryBlock lBlock = (SQLQueryBlock) pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource lDataSource = lBlock.getDataSource();
		// The same pushdown test as the other laws is used: the rule is skipped only for a
		// supported node under a relational source that lacks both listed capabilities.
		lStatus =
			!(lDataSource != null && lDataSource.isRelational() &&
			!lDataSource.getCapabilities().isSupported("performance.transitiveClosure") && 
			!lDataSource.getCapabilities().isSupported("performance.predicatePushdown") && 
			pNode.isSupported(lDataSource));
			
		if (lStatus)
		{
			// The node must be a NOT over a comparison whose second operand is not of type 301055;
			// in every other case the NOT is left alone.
			lStatus = ((SQLLogical) pNode).getSubType() == SQLLogical.SubType.NOT &&
				      pNode.getChild(0).getType() == SQLNodeTypeEnum.SQLCOMPARISON &&
				      pNode.getChild(0).getChild(1).getType() != SQLNodeTypeEnum.SQLQUANTIFIER;
		}
		if (lStatus)
		{
			traceNodeCondition(false, "Boolean algebra negation laws can be applied.", lTrace);
		} else
		{
			traceNodeCondition(false, "Boolean algebra negation laws cannot be applied.", lTrace);
		}
		return lStatus;
	}	
}
