/*
 * Removes a double negation by replacing NOT (NOT X) with X. passesNodeCondition accepts a NOT
 * whose child is also a NOT. apply extracts both NOT nodes, leaving X where the outer one stood.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Replaces the following pattern for logical expressions with its child !(!(expr)) = expr
 */
public final class ApplyInvolutionLaw extends Transformation {

  /**
   * Creates the transformation for the given passes.
   */
  public ApplyInvolutionLaw(int[] pass) {
    this.mName = "Apply Boolean Involution Laws.";
    this.mPassNumbers = pass;
    this.mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP };
    // Unlimited iterations let the rule fire again on its own result, so a stack of four NOTs can
    // be reduced over two applications.
    this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
  }

  public void apply( final IXQEQueryNode query, PlanningEnvironment penv ) {
    // Replace the query with its grandchild
    query.getChild( 0 ).extract();
    query.extract();
  }

  public boolean passesNodeCondition( IXQEQueryNode query, PlanningEnvironment penv ) {
    boolean result;
    String message = " ";
    XQETrace mTrace = penv.getTrace();
    if ( ( ( V5LogicalExpression ) query ).getSubType() != V5LogicalExpression.SUBTYPE_NOT ) {
      message = "The V5LogicalExpression is not a NOT operator.";
      traceNodeCondition( false, message, mTrace );
      return false;
    }

    // The parameter is reused to hold the child, so the checks below refer to the operand of the
    // NOT.
    query = query.getChild( 0 );

    // Check to see if the child of the not is a not
    if ( query.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP
      && ( ( V5LogicalExpression ) query ).getSubType() == V5LogicalExpression.SUBTYPE_NOT ) {
      // Valid condition
      message = "The child of the V5LogicalExpression node is a V5LogicalExpression node of type V5LogicalExpression.SUBTYPE_NOT.";
      result = true;
    } else {
      message = "The child of the V5LogicalExpression node is not a V5LogicalExpression node of type V5LogicalExpression.SUBTYPE_NOT.";
      result = false;
    }
    traceNodeCondition( result, message, mTrace );

    return result;
  }
}
