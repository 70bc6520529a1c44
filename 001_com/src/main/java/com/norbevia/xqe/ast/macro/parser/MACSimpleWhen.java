/*
 * Parse-tree node that keeps no state of its own; the jjtCreate factories build it and jjtAccept
 * routes it to visitors.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACSimpleWhen extends SimpleNode{

  public MACSimpleWhen(int id)
   {
    super(id);
   }

  public MACSimpleWhen(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACSimpleWhen(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACSimpleWhen(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Hands this node to the visitor overload matching its type.
    return visitor.visit(this, data);
  }
  
  
}
