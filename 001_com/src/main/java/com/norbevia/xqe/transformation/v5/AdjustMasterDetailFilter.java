/*
 * Rewrites equality comparisons inside detail filters built for master-detail queries by wrapping
 * their left operand in a new set-function node. The planner runs it in pass 1 on comparison
 * nodes. passesNodeCondition screens each candidate through four checks in order and traces the
 * first one that fails. apply performs the single structural edit only after all four checks pass.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class AdjustMasterDetailFilter extends Transformation {

  /**
   * Limits the rule to pass 1 and to comparison-expression nodes, which is why passesNodeCondition
   * can cast its node to V5ComparisonExpression.
   */
  public AdjustMasterDetailFilter(){
    this.mName = "Adjust master-detail detail filters.";
    this.mPassNumbers = new int[] {1};
    this.mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment penv) {
	  XQENodeFactory cf = penv.getNodeFactory();
	  
	 // Child 0 is the left operand, and the condition has already confirmed that it is a member
	 // expression.
	 IXQEQueryNode lhs = node.getChild(0);
	  
      // Wrap the left-hand side in a new parent node
	  lhs.insertParent(cf.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN));
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment penv) {
    XQETrace mTrace = penv.getTrace();
    String message = "The comparison is not '='.";
    V5ComparisonExpression exp = (V5ComparisonExpression) node;
	  if( exp.getSubType() != V5ComparisonExpression.SUBTYPE_EQUAL)
	  {
		  traceQueryCondition(false, message, mTrace);
	      return false;
	  }
	  
	  message = "The comparison is in a detail filter.";
	  // Any enclosing detail filter qualifies, not only the direct parent, so comparisons nested
	  // inside logical expressions still match.
	  V5DetailFilter df = (V5DetailFilter) node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
	  if( df == null )
	  {
		  traceQueryCondition(false, message, mTrace);
	      return false;
	  }
	  
	  message = "The detail filter was not created for a master detail query.";
	  // A missing or false property means the filter was not built for master-detail.
	  Boolean dfValue = df.getBooleanPropertyValue( "masterDetailDFilter" );
	  if( dfValue == null || !dfValue.booleanValue() )
	  {
		  traceQueryCondition(false, message, mTrace);
	      return false;
	  }
	  
	  message = "The LHS of the '=' is already not a member expression.";
	  IXQEQueryNode lhs = node.getChild(0);
	  // Only member-expression left operands get wrapped; a comparison with any other left operand
	  // is left unchanged.
	  if( !V5ExpressionCheck.isMemberExpression(lhs)){
		  traceQueryCondition(false, message, mTrace);
	      return false;
	  }
	  
	  message = "The '=' is in a detail filter created by a master detail filter and the LHS is a member expression.";
	  traceQueryCondition(true, message, mTrace);
      return true;
  }
}
