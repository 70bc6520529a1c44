/*
 * Parse-tree node valued by its token text; toString(prefix) appends that text as val, and
 * jjtAccept passes it to the visitor.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACNamePart extends SimpleNode {
  public MACNamePart(int id) {
    super(id);
  }

  public MACNamePart(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACNamePart(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACNamePart(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Reads the token's image directly, so a token must be set first.
   */
  public String getValue() {
    return super.getTokenText();
  }

  public String toString(String prefix) {
    return prefix + toString() + " val='" + getValue() + "'";
  }
}
