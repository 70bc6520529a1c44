package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for a special literal such as the current date or time, whose value is not
 * written in the expression text.
 */
public class ASTLiteralSpecial extends SimpleNode {
    public ASTLiteralSpecial(int id) {
      super(id);
    }

    public ASTLiteralSpecial(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLiteralSpecial(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLiteralSpecial(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLiteralSpecial.
      return visitor.visit(this, data);
    }
    
    /** Subtypes */
    public static final int SUBTYPE_CURRENTDATE = 0;
    /**
     * Codes run 0 to 5 without gaps. Renumbering one alters the meaning of every stored subtype
     * value that uses it.
     */
    public static final int SUBTYPE_CURRENTTIME = 1;
    public static final int SUBTYPE_CURRENTTIMESTAMP = 2;
    public static final int SUBTYPE_LOCALTIME = 3;
    public static final int SUBTYPE_LOCALTIMESTAMP = 4;
    public static final int SUBTYPE_ROWS = 5;
}
