package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 *
 * Collapses a CASE expression nested in the else path of an outer
 * CASE expression when both have a single WHEN with the same result:
 * For example:
 *	CASE WHEN predicate_1 THEN expr_1
 *	ELSE ( CASE WHEN predicate_2 THEN expr_2 ELSE expr_3 END )
 *	END
 *     ==>
 *	CASE WHEN ( predicate_1 OR predicate_2 ) THEN expr_2 ELSE expr_3 END
 *
 *   where expr_1 is the same expression as expr_2.
 */
final public class CollapseNestedCaseExpressionInElseClause	extends	RQETransformation
{
	public CollapseNestedCaseExpressionInElseClause() {
		super() ;
		mName = "Collapse a nested CASE expression." ; 
		mPassNumbers = new int [] { 0 } ;
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP ;
		mTypes = new int [] { SQLNodeTypeEnum.SQLSEARCHEDCASE } ;
	}

	public void apply(IXQEQueryNode node, IPlanningEnvironment pEnv)
	{
		IXQENodeFactory fac = pEnv.getNodeFactory() ;
		// Node is the ELSE child of the outer CASE. Child 0 of the outer CASE is its when list,
		// and that list's child 0 is its only WHEN.
		IXQEQueryNode parentWhenNode = node.getParent().getChild(0).getChild(0) ;
		IXQEQueryNode whenNode = node.getChild(0).getChild(0) ;
		SQLLogical logicalNode = (SQLLogical) fac.createNode(SQLNodeTypeEnum.SQLLOGICAL) ;
		logicalNode.setSubType(SQLLogical.SubType.OR) ;
		// The OR takes the place of the inner predicate and becomes its parent; the outer
		// predicate is then put in front, giving predicate_1 OR predicate_2.
		whenNode.getChild(0).insertParent(logicalNode) ;//Insert the logical node 
		logicalNode.addChild(parentWhenNode.detachChild(0),0) ;//The predicate of the outer WHEN
		// The inner CASE is detached first so that exchanging the outer CASE does not also discard
		// the inner one.
		node.getParent().exchange(node.detach()) ;//Replace the outer CASE with the nested one
	}
	
	  public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment pEnv)
	  {
	    XQETrace trace = pEnv.getTrace();
	    IXQEQueryNode parent = node.getParent();
	    boolean status = parent.getType() == SQLNodeTypeEnum.SQLSEARCHEDCASE &&
	                           (parent.getPositionOfChild(node)==1);   //A nested CASE as the else branch
	    if(status) {
	      IXQEQueryNode parentWhenList = parent.getChild(0) ;
	      IXQEQueryNode whenList = node.getChild(0) ;
	      status = parentWhenList.getNumberChildren() == 1 &&//One When node in the outer case node 
	    		  whenList.getNumberChildren() == 1 ;//and one when node in the nested node
	      //Their then expressions must be the same
	      if(status) {
	    	  IXQEQueryNode thenExpr1 =  parentWhenList.getChild(0).getChild(1);
	    	  IXQEQueryNode thenExpr2 =  whenList.getChild(0).getChild(1);
	    	  status = thenExpr1.isSameExpression(thenExpr2, false) ; 
	      }
	    }
	    if (status)
	      traceQueryCondition(status, "Nested CASE expression can be collapsed.", trace);
	    else
	      traceQueryCondition(status, "Nested CASE expression cannot be collapsed.", trace);
	    return status;
	  }
}
