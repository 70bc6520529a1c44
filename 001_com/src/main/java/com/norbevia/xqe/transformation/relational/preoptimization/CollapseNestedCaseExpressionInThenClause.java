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
 * Collapses a CASE expression nested in the then path of an outer
 * CASE expression when both have a single WHEN and matching else paths:
 *	CASE WHEN predicate_1 THEN ( CASE WHEN predicate_2 THEN expr_2 ELSE expr_3 END )
 *	ELSE expr_3 END
 *     ==>
 *	CASE WHEN ( predicate_1 AND predicate_2 ) THEN expr_2 ELSE expr_3 END
 */
final public class CollapseNestedCaseExpressionInThenClause	extends	RQETransformation
{
	public CollapseNestedCaseExpressionInThenClause() {
		super() ;
		mName = "Collapse a nested CASE expression." ; 
		mPassNumbers = new int [] { 0 } ;
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP ;
		mTypes = new int [] { SQLNodeTypeEnum.SQLSEARCHEDCASE } ;
	}

	public void apply(IXQEQueryNode node, IPlanningEnvironment pEnv)
	{
		IXQENodeFactory fac = pEnv.getNodeFactory() ;
		// Here node's parent is the outer WHEN, whose child 0 is predicate_1. The outer CASE is
		// that WHEN's grandparent.
		IXQEQueryNode parentWhenNode = node.getParent() ;
		IXQEQueryNode whenNode = node.getChild(0).getChild(0) ;
		SQLLogical logicalNode = (SQLLogical) fac.createNode(SQLNodeTypeEnum.SQLLOGICAL) ;
		logicalNode.setSubType(SQLLogical.SubType.AND) ;
		whenNode.getChild(0).insertParent(logicalNode) ;//Insert the logical node 
		logicalNode.addChild(parentWhenNode.detachChild(0),0) ;//The predicate of the outer WHEN
		// Replaces the outer CASE, the grandparent of the WHEN, with the inner CASE, which now
		// holds predicate_1 AND predicate_2.
		parentWhenNode.getGrandParent().exchange(node.detach()) ;//Replace the outer CASE with the nested one
	}
	
	  public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment pEnv)
	  {
	    XQETrace trace = pEnv.getTrace();
	    IXQEQueryNode parent = node.getParent();
	    boolean status = parent.getType() == SQLNodeTypeEnum.SQLWHEN &&
	    (parent.getPositionOfChild(node)==1); //A CASE expression 
	    //the CASE  is in the then field of the when node
	    if(status) {
	      IXQEQueryNode parentWhenList = parent.getParent() ;//when list 
	      IXQEQueryNode whenList = node.getChild(0) ;//when list of the nested case node
	      status = parentWhenList.getNumberChildren() == 1 &&//One When node in the outer case node 
	      	whenList.getNumberChildren() == 1 ;//and one when node in the nested node
	      //Their else expressions must match
	      if(status) {
	    	  //Outer case node
	    	  IXQEQueryNode parentCaseExpr = parent.getGrandParent() ;
	    	  IXQEQueryNode elseExpr1 = null ;
	    	  IXQEQueryNode elseExpr2 = null ;
	    	  if(parentCaseExpr.getNumberChildren() == 2 )
	    		  elseExpr1 =  parentCaseExpr.getChild(1);
	    	  if(node.getNumberChildren() == 2) 
	    		  elseExpr2 =  node.getChild(1) ;
	    	  // A missing ELSE matches only an explicit ELSE of node type 301050. When neither
	    	  // CASE has an ELSE, status stays true.
	    	  if(elseExpr1 != null || elseExpr2 != null) {
	    		  if(elseExpr1 == null ) status = elseExpr2.getType() == SQLNodeTypeEnum.SQLNULL;
	    		  else if(elseExpr2 == null ) status = elseExpr1.getType() == SQLNodeTypeEnum.SQLNULL;				  
	    		  else status = elseExpr1.isSameExpression(elseExpr2, false);
	    	  }//else nochange
	      }
	    }
	    if (status)
	      traceQueryCondition(status, "Nested CASE expression can be collapsed.", trace);
	    else
	      traceQueryCondition(status, "Nested CASE expression cannot be collapsed.", trace);
	    return status;
	  }
}
