package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the last-periods function; it has no properties of its own.
 */
public class ASTLastPeriodsFunction extends SimpleNode {
    public ASTLastPeriodsFunction(int id) {
      super(id);
    }

    public ASTLastPeriodsFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLastPeriodsFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLastPeriodsFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLastPeriodsFunction.
      return visitor.visit(this, data);
    }
}
