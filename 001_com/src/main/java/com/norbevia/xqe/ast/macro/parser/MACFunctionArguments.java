/*
 * Parse-tree node with no value of its own; jjtAccept passes it to the visitor's overload for this
 * type, and two factories build it with or without a parser.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACFunctionArguments extends SimpleNode {
  public MACFunctionArguments(int id) {
    super(id);
  }

  public MACFunctionArguments(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACFunctionArguments(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACFunctionArguments(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

}
