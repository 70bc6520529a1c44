/*
 * Parse-tree node adding no fields or logic to SimpleNode apart from visitor dispatch; instances
 * come from the jjtCreate factories.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACVariableArrayEntry extends SimpleNode{

  public MACVariableArrayEntry(int id)
   {
    super(id);
   }

  public MACVariableArrayEntry(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACVariableArrayEntry(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACVariableArrayEntry(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    // Lets the visitor pick its handling through the overload for this class.
    return visitor.visit(this, data);
  }
  
  
}
