/*
 * Parse-tree node with no state of its own, built by the jjtCreate factories and processed through
 * jjtAccept.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACVariableTerm extends SimpleNode{

  public MACVariableTerm(int id)
   {
    super(id);
   }

  public MACVariableTerm(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACVariableTerm(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACVariableTerm(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Calls the visitor overload typed for this node class.
    return visitor.visit(this, data);
  }
  
  
}
