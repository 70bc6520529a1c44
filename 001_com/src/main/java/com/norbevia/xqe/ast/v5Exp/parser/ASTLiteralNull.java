package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for a null literal. Because it carries no value property, the node type alone
 * marks the null.
 */
public class ASTLiteralNull extends SimpleNode {
    public ASTLiteralNull(int id) {
      super(id);
    }

    public ASTLiteralNull(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLiteralNull(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLiteralNull(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLiteralNull.
      return visitor.visit(this, data);
    }
}
