/*
 * Parse-tree node that adds no state to SimpleNode; the parser builds it through the jjtCreate
 * factories, and visitors reach it through jjtAccept.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACArrayInitializer extends SimpleNode{

  public MACArrayInitializer(int id)
   {
    super(id);
   }

  public MACArrayInitializer(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACArrayInitializer(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACArrayInitializer(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Double dispatch: the visitor overload typed for this exact class runs.
    return visitor.visit(this, data);
  }
  
  
}
