package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for a logical operator, chosen by the subtype: and, or, or not.
 */
public class ASTLogicalExpression extends SimpleNode {
    public ASTLogicalExpression(int id) {
      super(id);
    }

    public ASTLogicalExpression(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLogicalExpression(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLogicalExpression(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLogicalExpression.
      return visitor.visit(this, data);
    }
    
    /** Subtypes */
    public static final int SUBTYPE_AND = 0;
    /**
     * Codes run 0 to 2. Renumbering one changes how every stored operator subtype that uses it is
     * read.
     */
    public static final int SUBTYPE_OR = 1;
    public static final int SUBTYPE_NOT = 2;
}
