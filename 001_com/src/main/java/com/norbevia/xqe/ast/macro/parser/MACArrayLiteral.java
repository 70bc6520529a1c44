/*
 * Plain parse-tree node with no fields of its own, created by the jjtCreate factories and handled
 * through visitor dispatch.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACArrayLiteral extends SimpleNode{

  public MACArrayLiteral(int id)
   {
    super(id);
   }

  public MACArrayLiteral(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACArrayLiteral(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACArrayLiteral(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Passes this node as its own type, so the visitor picks the matching overload.
    return visitor.visit(this, data);
  }
  
  
}
