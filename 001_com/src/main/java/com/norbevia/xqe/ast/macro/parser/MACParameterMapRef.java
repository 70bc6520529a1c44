/*
 * Parse-tree node whose getValue returns its token's image, or "" if myToken is null; jjtAccept
 * passes it to the visitor's matching overload.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACParameterMapRef extends SimpleNode {
  public MACParameterMapRef(int id) {
    super(id);
  }

  public MACParameterMapRef(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACParameterMapRef(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACParameterMapRef(p, id);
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
