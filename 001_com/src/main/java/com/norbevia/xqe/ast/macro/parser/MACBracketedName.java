/*
 * Node holding a bracket-delimited name; setValue stores its unescaped text, and getValue returns
 * it, or null before any setValue.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACBracketedName extends SimpleNode {

  String value;

  public MACBracketedName(int id) {
    super(id);
  }

  public MACBracketedName(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACBracketedName(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACBracketedName(p, id);
  }

  public void setValue(String s) {
    // Drops the first and last characters, then turns each "]]" into "]"; for example, "[a]]b]"
    // gives "a]b". Input shorter than two characters makes substring throw.
    s = s.substring(1, s.length() - 1);
    value = s.replaceAll("]]", "]");
  }

  public String getValue() {
    return value;
  }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

}
