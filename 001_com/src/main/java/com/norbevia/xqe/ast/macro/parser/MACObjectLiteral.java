/*
 * Parse-tree node with no fields of its own; the jjtCreate factories create it, and visitor
 * dispatch is its single added behavior.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACObjectLiteral extends SimpleNode{

  public MACObjectLiteral(int id)
   {
    super(id);
   }

  public MACObjectLiteral(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACObjectLiteral(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACObjectLiteral(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Runs the visitor overload declared for this node type.
    return visitor.visit(this, data);
  }
  
  
}
