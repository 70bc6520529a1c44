/*
 * Aggregate function node for binary set summaries. Subtype codes, native naming and result type
 * all come from ASTAggregateFunction. This class adds only factories, visitor dispatch and
 * createNode.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTBinarySetSummaryFunction extends ASTAggregateFunction {

    // Constructors
    public ASTBinarySetSummaryFunction(int id) {
        super(id);
    }

    public ASTBinarySetSummaryFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTBinarySetSummaryFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTBinarySetSummaryFunction(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    protected SimpleNode createNode()
    {
        return new ASTBinarySetSummaryFunction(id);
    }

}
