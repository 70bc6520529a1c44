/*
 * Parse-tree node for a variable-length argument list; it holds no data of its own, only
 * factories, visitor dispatch and createNode.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTVariableArgumentList extends SimpleNode {
  public ASTVariableArgumentList(int id) {
    super(id);
  }

  public ASTVariableArgumentList(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTVariableArgumentList(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTVariableArgumentList(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns a new node of this class with the same id.
   */
  @Override
  protected SimpleNode createNode() {
	  return new ASTVariableArgumentList(id);
  }
}
