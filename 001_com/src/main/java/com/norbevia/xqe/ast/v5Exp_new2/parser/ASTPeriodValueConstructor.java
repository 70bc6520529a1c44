/*
 * Parse-tree node for building a period value; it adds no properties or typing of its own beyond
 * the visitor hook and its node factories.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTPeriodValueConstructor extends SimpleNode {
  public ASTPeriodValueConstructor(int id) {
    super(id);
  }

  public ASTPeriodValueConstructor(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTPeriodValueConstructor(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTPeriodValueConstructor(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Builds a new instance of this class with the same id rather than a plain SimpleNode.
   */
  @Override
  protected SimpleNode createNode() {
      return new ASTPeriodValueConstructor(id);
  }
  
}
