package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMissingMemberValidate;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Generates XMissingMemberValidate under the XTree query node to validate missing muns of an existing hierarchy.
*/
public final class GenerateXMissingMunValidateNode extends Transformation
{
	  /**
	   * Constructs the transformation for generating the XMissingMemberValidate runtreeNode.
	   */
	  public GenerateXMissingMunValidateNode()
	  {
	      mName = "Place a XNode under xtree node, used for validating missing members";
	      mPassNumbers = new int[]{14};
	      mTypes = new int[]{XNodeTypeEnum.XTREE};//querynode
	  }

  /**
   * Applies the transformation to the query.
   * @param ASTNode where to apply the transformation (XTree query node)
   * @param environment environment
   */
  @Override
  public void apply(IXQEQueryNode ASTNode, PlanningEnvironment environment)
  {

	  // generates the runtree counterpart
	  IXQENodeFactory nFactory = environment.getNodeFactory();	 	

	  // This node is created under type 501117, the same type the condition searches for, which
	  // stops a second insertion.
	  XMissingMemberValidate aXMUNValidateNode = (XMissingMemberValidate) nFactory.createXNode(XNodeTypeEnum.XMISSINGMUNVALIDATE);
	  	  
	  // insert it between the query node and its first child
	  IXQEQueryNode xRSAPIChild = ASTNode.getChild(0);
	  // The new node goes between the query node and its first child; other children are left
	  // where they are.
	  xRSAPIChild.insertParent(aXMUNValidateNode);  
  }

  /**
   * Implements the condition for the transformation.
   * @param ASTNode the node on which the transformation is applyied
   * @param environment environment
   * @return true if the transformation is applicable on the node, false otherwise
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode ASTNode, PlanningEnvironment environment)
  {
      boolean aSuccess = true;
      XQETrace trace = environment.getTrace();
      String aMsg;

      // checks whether the query transform everything to correct Mdx
      int aResult = ASTNode.isValidPlannedQuery();
      
      // check whether the tree has a XMM node
      IXQEQueryNode[] aNodes = ASTNode.getDescendantsOfType(XNodeTypeEnum.XMISSINGMUNVALIDATE, true);
      // If a node of this type already sits among the descendants, the condition fails, so
      // repeated passes insert only one.
      boolean hasXMMVNode = aNodes.length > 0;
      
      // check whether has explicit member
      boolean hasExplicitMember = !environment.getRequestEnvironment().getV5Muns().isEmpty();

      // All three must hold: a valid plan, no validate node yet, and at least one explicit member
      // in the request.
      if (aResult == -1 && !hasXMMVNode && hasExplicitMember)
      {
    	  aMsg = "The RSAPIDataset node is valid and theres is explicit member used in the query";
    	  traceNodeCondition(aSuccess, aMsg, trace);
    	  return aSuccess;
      }
      else
      {
    	  aSuccess = false;
    	  aMsg = "The RSAPIDataset is not valid or the query has no explicit mun." +
    	  " Found issues in node " + aSuccess;
    	  traceNodeCondition(aSuccess, aMsg, trace);
    	  return aSuccess;
      }
  }
}
