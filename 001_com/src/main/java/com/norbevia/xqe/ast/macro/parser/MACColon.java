/*
 * Parse-tree node for a colon whose getValue returns its token text; jjtAccept passes the node to
 * the visitor's overload for this type.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACColon extends SimpleNode {
  public MACColon() {
    super(7);
    // Without a parser no token is attached, so one with image ":" is built here for getValue to
    // read.
    myToken = new Token();
    myToken.image = ":";
  }

  public MACColon(int id) {
    super(id);
  }

  public MACColon(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACColon(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACColon(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public String getValue() {
    return super.getTokenText();
  }

}
