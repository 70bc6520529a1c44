package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for a literal range. The subtype records which bounds are present: only one
 * bound, both bounds, or a single value.
 */
public class ASTLiteralRange extends SimpleNode {
    public ASTLiteralRange(int id) {
      super(id);
    }

    public ASTLiteralRange(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLiteralRange(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLiteralRange(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLiteralRange.
      return visitor.visit(this, data);
    }
    
    /** Subtypes */
    public static final int SUBTYPE_UNBOUNDSTART = 0;
    /**
     * Codes run 0 to 3. Renumbering one changes how every stored range subtype that uses it is
     * read.
     */
    public static final int SUBTYPE_UNBOUNDEND = 1;
    public static final int SUBTYPE_CLOSED = 2;
    public static final int SUBTYPE_SIMPLEVALUE = 3;
}
