/*
 * Declares one visit callback per tree node kind, so a single implementing class can handle every
 * kind in its own method. Each callback takes the node and an untyped data argument and returns an
 * untyped result, which lets callers pass a context object down a walk and collect a value back.
 * There is one method for the base SimpleNode type plus one for each of the 127 node types whose
 * names appear in V5ExpressionParserTreeConstants.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * A non-abstract class that implements this interface must supply all 128 methods, so adding a
 * node type here stops every such implementation from compiling until it adds a matching method.
 */
public interface V5ExpressionParserVisitor
{
  /**
   * Java chooses among these overloads by the compile-time type of the node argument, not its
   * runtime class, so a call made through a SimpleNode-typed variable lands here whatever the
   * actual node is.
   */
  public Object visit(SimpleNode node, Object data);
  /**
   * From here on, the methods follow the order of the ids in V5ExpressionParserTreeConstants,
   * starting with id 1 and ending with id 127 on the last method, so the two lists can be checked
   * against each other line by line.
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
   * The identifier and member-reference node types, ids 14 to 16, each have their own overload
   * rather than sharing one, so an implementation can treat them differently.
   */
  public Object visit(ASTMultiPartIdentifier node, Object data);
  public Object visit(ASTMemberUniqueName node, Object data);
  public Object visit(ASTMemberParameter node, Object data);
  /**
   * The interface passes the data argument through untouched; what it holds, and whether a child
   * visit gets the same object or a new one, is up to the implementation.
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
  public Object visit(ASTValueExpression node, Object data);
  public Object visit(ASTPassThrough node, Object data);
  public Object visit(ASTCaseExpression node, Object data);
  public Object visit(ASTCaseWhenClause node, Object data);
  public Object visit(ASTIfExpression node, Object data);
  public Object visit(ASTLookupExpression node, Object data);
  public Object visit(ASTLookupMapElement node, Object data);
  /**
   * Each summary, forecast and analytic overload stands on its own, so handling these node types
   * in a common way means calling a shared helper from each method.
   */
  public Object visit(ASTMemberSummaryFunction node, Object data);
  public Object visit(ASTValueSummaryFunction node, Object data);
  public Object visit(ASTMovingAndRunningSummaryFunction node, Object data);
  public Object visit(ASTMemberForecastFunction node, Object data);
  public Object visit(ASTMemberAnalyticFunction node, Object data);
  public Object visit(ASTValueAnalyticFunction node, Object data);
  public Object visit(ASTOrderedValueExpression node, Object data);
  public Object visit(ASTAggregateTupleClause node, Object data);
  public Object visit(ASTAggregateWithinClause node, Object data);
  public Object visit(ASTAggregateAtClause node, Object data);
  public Object visit(ASTAggregateBreakClause node, Object data);
  public Object visit(ASTGenericFunction node, Object data);
  public Object visit(ASTXmlFunction node, Object data);
  public Object visit(ASTVariableArgumentList node, Object data);
  public Object visit(ASTAlias node, Object data);
  public Object visit(ASTOption node, Object data);
  public Object visit(ASTRemainderSetFunction node, Object data);
  public Object visit(ASTFirstFromSetFunction node, Object data);
  public Object visit(ASTScalarFunction node, Object data);
  public Object visit(ASTStringFunction node, Object data);
  /**
   * From id 56 onward, each node type has its own visit method; the 72 methods from here to the
   * end match the 72 ids from 56 to 127.
   */
  public Object visit(ASTAddMemberToSetFunction node, Object data);
  public Object visit(ASTAncestorFunction node, Object data);
  public Object visit(ASTAncestorsFunction node, Object data);
  public Object visit(ASTBottomCountFunction node, Object data);
  public Object visit(ASTBottomPercentFunction node, Object data);
  public Object visit(ASTBottomSumFunction node, Object data);
  public Object visit(ASTCaptionFunction node, Object data);
  public Object visit(ASTCastFunction node, Object data);
  public Object visit(ASTCastTarget node, Object data);
  public Object visit(ASTChildrenFunction node, Object data);
  public Object visit(ASTClosingPeriodFunction node, Object data);
  public Object visit(ASTCoalesceFunction node, Object data);
  public Object visit(ASTCousinFunction node, Object data);
  public Object visit(ASTCompleteTupleFunction node, Object data);
  public Object visit(ASTCurrentMeasureFunction node, Object data);
  public Object visit(ASTCurrentMemberFunction node, Object data);
  public Object visit(ASTDefaultMemberFunction node, Object data);
  public Object visit(ASTDescendantsFunction node, Object data);
  public Object visit(ASTEmptySetFunction node, Object data);
  public Object visit(ASTExceptFunction node, Object data);
  public Object visit(ASTExtractFunction node, Object data);
  public Object visit(ASTFilterFunction node, Object data);
  public Object visit(ASTFirstChildFunction node, Object data);
  public Object visit(ASTFirstSiblingFunction node, Object data);
  public Object visit(ASTFormatFunction node, Object data);
  public Object visit(ASTGenerateFunction node, Object data);
  public Object visit(ASTHeadFunction node, Object data);
  public Object visit(ASTHierarchizeFunction node, Object data);
  public Object visit(ASTHierarchyFunction node, Object data);
  public Object visit(ASTIntersectFunction node, Object data);
  public Object visit(ASTIsEmptyFunction node, Object data);
  public Object visit(ASTItemFunction node, Object data);
  public Object visit(ASTLagFunction node, Object data);
  public Object visit(ASTLastChildFunction node, Object data);
  public Object visit(ASTLastPeriodsFunction node, Object data);
  public Object visit(ASTLastSiblingFunction node, Object data);
  public Object visit(ASTLeadFunction node, Object data);
  public Object visit(ASTLevelFunction node, Object data);
  public Object visit(ASTLevelsFunction node, Object data);
  public Object visit(ASTMemberFunction node, Object data);
  public Object visit(ASTMembersFunction node, Object data);
  public Object visit(ASTMTDFunction node, Object data);
  public Object visit(ASTNestedSetFunction node, Object data);
  public Object visit(ASTNextMemberFunction node, Object data);
  public Object visit(ASTNullIfFunction node, Object data);
  public Object visit(ASTOpeningPeriodFunction node, Object data);
  public Object visit(ASTOrderFunction node, Object data);
  public Object visit(ASTOrdinalFunction node, Object data);
  public Object visit(ASTParallelPeriodFunction node, Object data);
  public Object visit(ASTParentFunction node, Object data);
  public Object visit(ASTPeriodsToDateFunction node, Object data);
  public Object visit(ASTPrevMemberFunction node, Object data);
  public Object visit(ASTQTDFunction node, Object data);
  public Object visit(ASTRoleValueFunction node, Object data);
  public Object visit(ASTRootMemberFunction node, Object data);
  public Object visit(ASTRootMembersFunction node, Object data);
  public Object visit(ASTSetFunction node, Object data);
  public Object visit(ASTSiblingsFunction node, Object data);
  public Object visit(ASTSubsetFunction node, Object data);
  public Object visit(ASTTailFunction node, Object data);
  public Object visit(ASTTopCountFunction node, Object data);
  public Object visit(ASTTopPercentFunction node, Object data);
  public Object visit(ASTTopSumFunction node, Object data);
  public Object visit(ASTTrimFunction node, Object data);
  public Object visit(ASTTupleFunction node, Object data);
  public Object visit(ASTUnionFunction node, Object data);
  public Object visit(ASTUniqueFunction node, Object data);
  public Object visit(ASTValueFunction node, Object data);
  public Object visit(ASTValuePropertyFunction node, Object data);
  public Object visit(ASTWTDFunction node, Object data);
  public Object visit(ASTYTDFunction node, Object data);
  /**
   * This last overload matches id 127, the highest; a node type added to the constants needs its
   * own method appended here as well.
   */
  public Object visit(ASTLinkMemberFunction node, Object data);
}
