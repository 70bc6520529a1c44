package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the link-member function; it has no properties of its own.
 */
public class ASTLinkMemberFunction extends SimpleNode {
    public ASTLinkMemberFunction(int id) {
      super(id);
    }

    public ASTLinkMemberFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLinkMemberFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLinkMemberFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLinkMemberFunction.
      return visitor.visit(this, data);
    }
}
