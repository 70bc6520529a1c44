package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the lag function; it has no properties of its own.
 */
public class ASTLagFunction extends SimpleNode {
    public ASTLagFunction(int id) {
      super(id);
    }

    public ASTLagFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLagFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLagFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLagFunction.
      return visitor.visit(this, data);
    }
}
