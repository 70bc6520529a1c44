/*
 * Parse-tree node whose getValue yields its token text, falling back to "" when myToken is null;
 * jjtAccept passes it to the visitor's overload for this type.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACParameterMapEntry extends SimpleNode {
  public MACParameterMapEntry(int id) {
    super(id);
  }

  public MACParameterMapEntry(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACParameterMapEntry(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACParameterMapEntry(p, id);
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
