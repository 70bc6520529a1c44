/*
 * Parse-tree node that holds no extra state; the jjtCreate factories make it and visitors process
 * it via jjtAccept.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACDeclaration extends SimpleNode{

  public MACDeclaration(int id)
   {
    super(id);
   }

  public MACDeclaration(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACDeclaration(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACDeclaration(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Calls back the visitor with this node's own static type.
    return visitor.visit(this, data);
  }
  
  
}
