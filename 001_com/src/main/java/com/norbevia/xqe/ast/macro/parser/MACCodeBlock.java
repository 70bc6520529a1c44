/*
 * Parse-tree node with no behavior of its own beyond SimpleNode, built by the jjtCreate factories
 * and visited through jjtAccept.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACCodeBlock extends SimpleNode{

  public MACCodeBlock(int id)
   {
    super(id);
   }

  public MACCodeBlock(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACCodeBlock(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACCodeBlock(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Dispatches to the visitor overload for this class.
    return visitor.visit(this, data);
  }
  
  
}
