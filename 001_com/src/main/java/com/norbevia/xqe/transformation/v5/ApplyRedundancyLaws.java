/*
 * Simplifies a OR (x AND b) to a OR b, and a AND (x OR b) to a AND b, where x is a node of subtype
 * 2 whose child matches a. passesNodeCondition recognises these shapes. apply replaces the
 * compound right operand with its second operand and keeps the outer connective.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * (a) Replaces a OR (NOT a AND b) with a OR b (b) Replaces a AND (NOT a OR b) with a AND b
 */
public final class ApplyRedundancyLaws extends Transformation {

  /**
   * Default constructor.
   */
  public ApplyRedundancyLaws() {
    mName = "Apply Boolean Redundancy Laws.";
    mPassNumbers = new int[] { 9 };
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP };
  }

  public void apply( final IXQEQueryNode query, PlanningEnvironment penv ) {
      // This will change the *structure* of the query and not replace it.
      query.exchangeChildNode( ( ( V5LogicalExpression ) query ).getChild( 1 ), ( ( V5LogicalExpression ) query )
        .getChild( 1 ).detachChild( 1 ), false );
  }

  public boolean passesNodeCondition( final IXQEQueryNode query, PlanningEnvironment penv ) {
    String message;
    boolean result = false;
    XQETrace mTrace = penv.getTrace();
    final int type = ( ( V5LogicalExpression ) query ).getSubType();
    if ( type == V5LogicalExpression.SUBTYPE_OR
      || type == V5LogicalExpression.SUBTYPE_AND ) {

      final IXQEQueryNode right = ( ( V5LogicalExpression ) query ).getChild( 1 );
      // A right operand that is not a logical expression cannot hold the pattern.
      if ( right.getType() != V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP ) {
        result = false;
      } else {
        // The first operand of the right side is cast to V5SimpleNode to read its subtype, and its
        // child 0 is compared with the left operand. Only this right-hand layout is recognised, so
        // (x AND b) OR a is left unchanged.
        if ( type == V5LogicalExpression.SUBTYPE_OR
          && ( ( V5LogicalExpression ) right ).getSubType() == V5LogicalExpression.SUBTYPE_AND
          && ( ( V5SimpleNode ) right.getChild( 0 ) ).getSubType() == 2
          && query.getChild( 0 ).isSameExpression( right.getChild( 0 ).getChild( 0 ), false ) ) {
          result = true;
        } else if ( type == V5LogicalExpression.SUBTYPE_AND
          && ( ( V5LogicalExpression ) right ).getSubType() == V5LogicalExpression.SUBTYPE_OR
          && ( ( V5SimpleNode ) right.getChild( 0 ) ).getSubType() == 2
          && query.getChild( 0 ).isSameExpression( right.getChild( 0 ).getChild( 0 ), false ) ) {
          result = true;
        } else {
          result = false;
        }
      }
    } else {
      result = false;
    }


    if ( result == false ) {

      message = "The expression is not of the form A OR (A AND B) or A AND (A OR B).";
      traceNodeCondition( false, message, mTrace );
    } else {
      message = "The expression is of the form A AND (A OR B).";
      traceNodeCondition( false, message, mTrace );
    }

    return result;
  }
}
