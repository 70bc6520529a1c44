/*
 * Parse-tree node whose getValue gives the token's image, or "" while no token is attached;
 * jjtAccept passes it to the visitor's overload for this type.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACParameterArray extends SimpleNode {
  public MACParameterArray(int id) {
    super(id);
  }

  public MACParameterArray(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACParameterArray(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACParameterArray(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public String getValue() {
    if (myToken != null) {
      return super.getTokenText();
    } else {
      return "";
    }
  }
}
