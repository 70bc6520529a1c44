/*
 * Parse-tree node for a range literal, whose subtype codes mark the range as open at the start,
 * open at the end, closed, or a single value. The class declares no fields. It only supplies
 * factories and visitor dispatch.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

/**
 * The "..." - primary expression range within an expression. 
 */
public class ASTLiteralRange extends SimpleNode {
    
	public static final int SUBTYPE_UNBOUNDSTART = 0;
	public static final int SUBTYPE_UNBOUNDEND   = 1;
	public static final int SUBTYPE_CLOSED       = 2;
	public static final int SUBTYPE_SIMPLEVALUE  = 3;
  public ASTLiteralRange(int id) {
    super(id);
  }

  public ASTLiteralRange(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTLiteralRange(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTLiteralRange(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

	/**
	 * Builds a new node of this class from the id alone, so the result does not share this node's
	 * children.
	 */
	protected SimpleNode createNode() {
		return new ASTLiteralRange(this.id);
	}
    
    
}
