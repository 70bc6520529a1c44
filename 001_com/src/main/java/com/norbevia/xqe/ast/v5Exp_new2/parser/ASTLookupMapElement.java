/*
 * Parse-tree node for one element of a lookup map. It declares no properties or data type of its
 * own, only factories, visitor dispatch and same-class node creation.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

/**
 * An element of a lookup map.
 */
public class ASTLookupMapElement extends SimpleNode {

  public ASTLookupMapElement(int id) {
    super(id);
  }

  public ASTLookupMapElement(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTLookupMapElement(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTLookupMapElement(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

	/**
	 * Builds a node of this class carrying only the id.
	 */
	protected SimpleNode createNode() {
		return new ASTLookupMapElement(this.id);
	}
    
	
}
