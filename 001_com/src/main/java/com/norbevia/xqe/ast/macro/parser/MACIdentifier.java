/*
 * Node for a single token whose text getValue returns.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACIdentifier extends SimpleNode{

  public MACIdentifier(int id)
   {
    super(id);
   }

  public MACIdentifier(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACIdentifier(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACIdentifier(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    return visitor.visit(this, data);
  }

  public String getValue() {
    // Null when no token is attached to this node; otherwise the text comes from
    // SimpleNode.getTokenText.
    String res = null;
    if (myToken != null) {
      res = super.getTokenText();
    }
    return res;
  }
}
