/*
 * Parse-tree node with only constructors and jjtCreate factories; it declares no jjtAccept or
 * getValue of its own.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACInteger extends SimpleNode {
  public MACInteger(int id) {
    super(id);
  }

  public MACInteger(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACInteger(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACInteger(p, id);
  }
}
