/*
 * Parse-tree node with no value of its own; the jjtCreate factories build it with or without a
 * parser, and jjtAccept passes it to the visitor.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACExpression extends SimpleNode {
  public MACExpression(int id) {
    super(id);
  }

  public MACExpression(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACExpression(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACExpression(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

}
