/*
 * Declares one visit callback for each AST node class, plus one for SimpleNode, so that a tree
 * walk can handle each kind of node separately. Each callback receives the node and a data object
 * chosen by the caller, and returns an Object. V5ExpressionParserUtil.bindExpression starts such a
 * walk by calling jjtAccept with a binding visitor and null data. The typed overloads follow the
 * same order as the kind numbers in V5ExpressionParserTreeConstants, so the two lists can be
 * checked side by side when a kind is added.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public interface V5ExpressionParserVisitor
{
  /**
   * Java picks among these overloads by the argument's compile-time type. A call made with a
   * reference typed as SimpleNode therefore lands here, even when the object is a more specific
   * node class.
   */
  public Object visit(SimpleNode node, Object data);

  /**
   * Literal callbacks come first, matching kind numbers 1 through 13.
   */
  public Object visit(ASTLiteralNull node, Object data);

  public Object visit(ASTLiteralPrompt node, Object data);

  public Object visit(ASTIntegerLiteral node, Object data);

  public Object visit(ASTStringLiteral node, Object data);

  public Object visit(ASTDateLiteral node, Object data);

  public Object visit(ASTTimeLiteral node, Object data);

  public Object visit(ASTTimestampLiteral node, Object data);

  public Object visit(ASTTimeWithTZLiteral node, Object data);

  public Object visit(ASTTimestampWithTZLiteral node, Object data);

  public Object visit(ASTFloatLiteral node, Object data);

  public Object visit(ASTLiteralRange node, Object data);

  public Object visit(ASTIntervalLiteral node, Object data);

  public Object visit(ASTLiteralSpecial node, Object data);

  /**
   * Identifier and member reference callbacks match kinds 14 through 16.
   */
  public Object visit(ASTMultiPartIdentifier node, Object data);

  public Object visit(ASTMemberUniqueName node, Object data);

  public Object visit(ASTMemberParameter node, Object data);

  /**
   * Adding a method to this interface forces every concrete implementing class to define it too,
   * so no visitor that compiles can leave a new node kind unhandled.
   */
  public Object visit(ASTLogicalExpression node, Object data);

  public Object visit(ASTInternalHolder node, Object data);

  public Object visit(ASTLikeExpression node, Object data);

  public Object visit(ASTContainsExpression node, Object data);

  public Object visit(ASTStartsWithExpression node, Object data);

  public Object visit(ASTEndsWithExpression node, Object data);

  public Object visit(ASTBetweenExpression node, Object data);

  public Object visit(ASTIsMissingExpression node, Object data);

  public Object visit(ASTIsNullExpression node, Object data);

  public Object visit(ASTInExpression node, Object data);

  public Object visit(ASTInRangeExpression node, Object data);

  public Object visit(ASTComparisonExpression node, Object data);

  public Object visit(ASTRowValueConstructor node, Object data);

  public Object visit(ASTPeriodPredicate node, Object data);

  /**
   * Value, case, if and lookup callbacks match kinds 31 through 38.
   */
  public Object visit(ASTValueExpression node, Object data);

  public Object visit(ASTPassThrough node, Object data);

  public Object visit(ASTCaseExpression node, Object data);

  public Object visit(ASTCaseWhenClause node, Object data);

  public Object visit(ASTIfExpression node, Object data);

  public Object visit(ASTLookupExpression node, Object data);

  public Object visit(ASTLookupMapElement node, Object data);

  public Object visit(ASTPeriodValueConstructor node, Object data);

  /**
   * The interface passes the data argument along without touching it. What it carries, and whether
   * null is allowed, is up to each implementation; bindExpression passes null.
   */
  public Object visit(ASTValueSummaryFunction node, Object data);

  public Object visit(ASTAggregateBreakClause node, Object data);

  public Object visit(ASTMemberSummaryFunction node, Object data);

  public Object visit(ASTBinarySetSummaryFunction node, Object data);

  public Object visit(ASTMovingAndRunningSummaryFunction node, Object data);

  public Object visit(ASTMemberAnalyticFunction node, Object data);

  public Object visit(ASTValueAnalyticFunction node, Object data);

  public Object visit(ASTOrderedValueExpression node, Object data);

  public Object visit(ASTAggregateTupleClause node, Object data);

  public Object visit(ASTAggregateWithinClause node, Object data);

  public Object visit(ASTAggregateAtClause node, Object data);

  /**
   * Function callbacks match kinds 50 through 67, the last block of the constants table.
   */
  public Object visit(ASTXmlFunction node, Object data);

  public Object visit(ASTJsonFunction node, Object data);

  public Object visit(ASTVariableArgumentList node, Object data);

  public Object visit(ASTAlias node, Object data);

  public Object visit(ASTOption node, Object data);

  public Object visit(ASTStringFunction node, Object data);

  public Object visit(ASTAddMemberToSetFunction node, Object data);

  public Object visit(ASTFunction node, Object data);

  public Object visit(ASTCastTarget node, Object data);

  public Object visit(ASTCurrentMeasureFunction node, Object data);

  public Object visit(ASTDescendantsFunction node, Object data);

  public Object visit(ASTOLAPSetFunction node, Object data);

  public Object visit(ASTDrilldownMemberFunction node, Object data);

  public Object visit(ASTExtractFunction node, Object data);

  public Object visit(ASTFormatFunction node, Object data);

  public Object visit(ASTHierarchizeFunction node, Object data);

  public Object visit(ASTOrderFunction node, Object data);

  /**
   * This last overload matches kind 67, the highest number in the constants table, so a new kind's
   * callback goes after it.
   */
  public Object visit(ASTTrimFunction node, Object data);

}
