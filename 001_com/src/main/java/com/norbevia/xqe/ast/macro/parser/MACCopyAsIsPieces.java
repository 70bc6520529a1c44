/*
 * Parse-tree node whose value is a string stored through setValue rather than read from a token;
 * toString(prefix) appends that value after the node's own toString.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACCopyAsIsPieces extends SimpleNode {
   /**
    * Stays null until setValue runs, and then appears as val='null' in toString(prefix).
    */
   String value;

   public MACCopyAsIsPieces(int id) {
      super(id);
   }
 
   public MACCopyAsIsPieces(MacroParser p, int id) {
      super(p, id);
   }
 
  public static Node jjtCreate(int id) {
    return new MACCopyAsIsPieces(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACCopyAsIsPieces(p, id);
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
     return visitor.visit(this, data);
  }

  public void setValue(String s) {
    value = s;
  }

  public String getValue() {
    return value;
  }

  public String toString(String prefix) {
    return prefix + toString() + " val='" + value + "'";
  }
}
