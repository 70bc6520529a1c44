package com.norbevia.xqe.transformation.olap.optimization.intersect;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation seeks the pattern
 * <code>
 * 	...
 *  MDXIntersect 
 *  |-- MDXIntersect 
 *  |   |-- <ExprA>
 *  |   '-- <ExprB>
 *  '-- <ExprA>
 * </code>
 * <p>
 * And transform it to: 
 * <code>
 * 	...
 *  MDXIntersect
 *  |-- <ExprA>
 *  '-- <ExprB>
 * </code>
 * <p>
 * The goal here is to have only one evaluation of the set of ExprA
 *
 */
public final class OptimizeDoubleIntersectOnSameRootSet extends Transformation
{

	public OptimizeDoubleIntersectOnSameRootSet( QTESharedPassNumbers sharedPassNumbers ) 
	{
		super( sharedPassNumbers );
		mName = "Replace MDX INTERSECT when applied on the same intial set 2 consecutive times.";
		// MDXIntersect
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_INTERSECT };	
	}

	/**
	 * @see com.norbevia.xqe.query.engine.QTETransformation#apply(IXQEQueryNode, PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{	
		// drop the repeated set and replace this node with the inner intersect
		node.detachSecondChild();
		node.extract();
	}

	/**
	 * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		boolean status = false;
		// check if we have two children set exprs x, y
		IXQEQueryNode [] args = node.getChildren();
		// Only a binary intersect matches; any other child count falls through to the "Expression
		// differ." trace and leaves the node unchanged.
		if( args.length == 2 )
		{
			IXQEQueryNode x = args[0];
			IXQEQueryNode y = args[1];
	
			// The repeated set must be the second operand and the nested intersect the first, so
			// apply can drop the second child and extract this node.
			if( y.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) && 
				x.getType() == OLAPNodeTypeEnum.MDX_INTERSECT )
			{
				// now check if x has two children expression
				IXQEQueryNode [] argsX = x.getChildren();
				if( argsX.length == 2 )
				{
					// if we have two children, check if one of the exprs is the same as y
					IXQEQueryNode x_1 = argsX[0];
					IXQEQueryNode x_2 = argsX[1];
					
					// check if either child is the same
					if( x_1.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) && 
						x_2.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) &&
						( y.isSameExpression( x_2 ) || y.isSameExpression( x_1) ) )
					{
							status = true;
							traceNodeCondition( status, "Both involved set are the same.",trace );
					}
				}
			}
		}
		// Every failed check ends here, so one trace message covers all mismatches.
		if ( status == false )
		{
			traceNodeCondition( status, "Expression differ.",trace );	
		}		
		return status;
	}
}
