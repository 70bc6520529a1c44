/*
 * Parse-tree node with no state of its own; the jjtCreate factories build it with or without a
 * parser, and jjtAccept dispatches visitors.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACStatement extends SimpleNode {

  public MACStatement(int id) {
    super(id);
  }

  public MACStatement(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACStatement(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACStatement(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    // Overload resolution picks visit(MACStatement, ...) rather than the SimpleNode fallback.
    return visitor.visit(this, data);
  }


}
