/*
 * Parse-tree node for a row value constructor; apart from its factories, visitor dispatch and
 * createNode, all behaviour is inherited from ASTAggregateClause.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTRowValueConstructor extends ASTAggregateClause {
  public ASTRowValueConstructor(int id) {
    super(id);
  }

  public ASTRowValueConstructor(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTRowValueConstructor(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTRowValueConstructor(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns a new node of this class with the same id.
   */
  @Override
  protected SimpleNode createNode() {
      return new ASTRowValueConstructor(id);
  }
  
}
