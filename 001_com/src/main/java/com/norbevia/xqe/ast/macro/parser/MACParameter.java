/*
 * Parse-tree node valued by its token text; unlike the colon and name nodes, getValue returns ""
 * when no token is set instead of reading a null one.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACParameter extends SimpleNode {
  public MACParameter(int id) {
    super(id);
  }

  public MACParameter(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACParameter(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACParameter(p, id);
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
