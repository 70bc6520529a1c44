/*
 * Parse-tree node whose getValue returns the image of its token, so a token must be set before
 * that call; jjtAccept passes it to the matching visitor overload.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACCopyAsIsChunk extends SimpleNode {
  public MACCopyAsIsChunk(int id) {
    super(id);
  }

  public MACCopyAsIsChunk(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACCopyAsIsChunk(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACCopyAsIsChunk(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public String getValue() {
    return super.getTokenText();
  }

}
