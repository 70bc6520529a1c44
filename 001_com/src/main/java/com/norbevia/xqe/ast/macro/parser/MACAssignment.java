/*
 * Parse-tree node that carries nothing beyond SimpleNode; the jjtCreate factories build it and
 * jjtAccept hands it to a visitor.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACAssignment extends SimpleNode{

  public MACAssignment(int id)
   {
    super(id);
   }

  public MACAssignment(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACAssignment(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACAssignment(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Lets the visitor handle this node through the overload for this type.
    return visitor.visit(this, data);
  }
  
  
}
