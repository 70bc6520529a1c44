/*
 * Walks an expression tree to bind names. Multi-part identifiers and member unique names go to the
 * INameBinding given at construction, while every other node type passes the walk on to its
 * children. The walk starts from a node's jjtAccept and runs depth first through childrenAccept,
 * and it always hands the children null as data. The two binding visits return the node itself and
 * go no deeper, the internal-holder visit rejects its node outright, and each forwarding visit
 * returns null. Callers therefore get no combined result and depend on the binding's side effects.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class V5ExpressionBindingVisitor implements V5ExpressionParserVisitor {

	/**
	 * The one binding target for the whole walk; it receives every identifier node reached.
	 */
	private INameBinding bindingImpl;

	public V5ExpressionBindingVisitor(INameBinding theBindingImpl) {
		bindingImpl = theBindingImpl;
	}

	/**
	 * The identifier is handed over whole and its children are not visited, so any binding of
	 * nested parts is left to bindingImpl.
	 */
	@Override
	public Object visit(ASTMultiPartIdentifier node, Object data) {

		bindingImpl.bindMultiPartIdentifier(node);
		return node;
	}

	/**
	 * As with the identifier case, this binds the node and stops here rather than descending.
	 */
	@Override
	public Object visit(ASTMemberUniqueName node, Object data) {

        bindingImpl.bindMemberUniqueName(node);
		return node;
	}

    /**
     * SimpleNode.jjtAccept passes this as a SimpleNode, so any node whose class does not override
     * jjtAccept arrives here instead of at a typed overload, and its children are still walked.
     */
    @Override
    public Object visit(SimpleNode node, Object data) {
        return node.childrenAccept(this, null);
    }

	/**
	 * Reaching an internal holder anywhere in the tree ends the whole walk with
	 * IllegalArgumentException, since nothing here catches it.
	 */
	@Override
	public Object visit(ASTInternalHolder node, Object data) {
		throw new IllegalArgumentException();
	}

	/**
	 * The incoming data is dropped and null is passed down, so data given by the caller never
	 * reaches any other visit.
	 */
	@Override
	public Object visit(ASTLiteralNull node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTLiteralPrompt node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Literal visits still walk their children, so any identifier placed under a literal node is
	 * bound as well.
	 */
	@Override
	public Object visit(ASTIntegerLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTStringLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTDateLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTTimeLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTTimestampLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTTimeWithTZLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTTimestampWithTZLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTFloatLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Any identifier among a range's children is reached the same way.
	 */
	@Override
	public Object visit(ASTLiteralRange node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTIntervalLiteral node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTLiteralSpecial node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTMemberParameter node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * The predicate visits from here through ASTComparisonExpression bind identifiers in each
	 * operand child, in child order, and then return null.
	 */
	@Override
	public Object visit(ASTLogicalExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTLikeExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTContainsExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTStartsWithExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTEndsWithExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTBetweenExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTIsMissingExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTIsNullExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTInExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTInRangeExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTComparisonExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTValueExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTPassThrough node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Nested clauses such as ASTCaseWhenClause also forward, so identifiers at any depth under a
	 * CASE are reached.
	 */
	@Override
	public Object visit(ASTCaseExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTCaseWhenClause node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTIfExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * ASTLookupMapElement forwards the same way, so nesting under a lookup does not stop the walk.
	 */
	@Override
	public Object visit(ASTLookupExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTLookupMapElement node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Summary and analytic functions do no binding of their own; their arguments are bound only
	 * because they are children.
	 */
	@Override
	public Object visit(ASTMemberSummaryFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTValueSummaryFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTBinarySetSummaryFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTMovingAndRunningSummaryFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTMemberAnalyticFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTValueAnalyticFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTOrderedValueExpression node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Aggregate clauses are walked like any other node, so identifiers under tuple, within, at or
	 * break clauses are bound too.
	 */
	@Override
	public Object visit(ASTAggregateTupleClause node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTAggregateWithinClause node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTAggregateAtClause node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTAggregateBreakClause node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * XML and JSON function nodes forward as well; none of the typed visits here read node
	 * properties.
	 */
	@Override
	public Object visit(ASTXmlFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTJsonFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTVariableArgumentList node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTAlias node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTOption node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * The function visits from here on follow the same pattern: null data goes down and a null
	 * result comes back.
	 */
	@Override
	public Object visit(ASTStringFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTAddMemberToSetFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * A cast target is walked too, so any identifier among its children still reaches bindingImpl.
	 */
	@Override
	public Object visit(ASTCastTarget node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTCurrentMeasureFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTDescendantsFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTOLAPSetFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTExtractFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTFormatFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTOrderFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTTrimFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Constructors forward each component child in order.
	 */
	@Override
	public Object visit(ASTRowValueConstructor node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTPeriodValueConstructor node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTPeriodPredicate node, Object data) {
		return node.childrenAccept(this, null);
	}

	@Override
	public Object visit(ASTHierarchizeFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

	/**
	 * Drill-down nodes are reached only through this forwarding; they are not bound as a unit the
	 * way ASTMemberUniqueName is.
	 */
	@Override
	public Object visit(ASTDrilldownMemberFunction node, Object data) {
		return node.childrenAccept(this, null);
	}

}
