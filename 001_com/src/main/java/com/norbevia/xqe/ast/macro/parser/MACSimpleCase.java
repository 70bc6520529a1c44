/*
 * Parse-tree node that adds nothing to SimpleNode, made through the jjtCreate factories and
 * reached by visitors via jjtAccept.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACSimpleCase extends SimpleNode{

  public MACSimpleCase(int id)
   {
    super(id);
   }

  public MACSimpleCase(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACSimpleCase(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACSimpleCase(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Double dispatch into the visitor's overload for this class.
    return visitor.visit(this, data);
  }
  
  
}
