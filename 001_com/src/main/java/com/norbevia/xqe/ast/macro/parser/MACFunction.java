/*
 * Parse-tree node valued by its token text; toString(prefix) appends that value as fval, and
 * jjtAccept passes the node to the visitor.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACFunction extends SimpleNode {
  public MACFunction(int id) {
    super(id);
  }

  public MACFunction(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACFunction(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACFunction(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public String getValue() {
    return super.getTokenText();
  }

  /**
   * Calls getValue, which reads the token, so a token must already be set.
   */
  public String toString(String prefix) {
    return prefix + toString() + " fval='" + getValue() + "'";
  }

}
