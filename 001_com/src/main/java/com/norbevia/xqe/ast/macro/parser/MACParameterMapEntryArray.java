/*
 * Parse-tree node whose getValue returns the token text, or "" when no token is set; the two
 * jjtCreate factories build it with or without a parser.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACParameterMapEntryArray extends SimpleNode {
  public MACParameterMapEntryArray(int id) {
    super(id);
  }

  public MACParameterMapEntryArray(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACParameterMapEntryArray(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACParameterMapEntryArray(p, id);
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
