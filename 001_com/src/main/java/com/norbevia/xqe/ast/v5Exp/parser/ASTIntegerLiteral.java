package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for an integer literal. Its value is kept as a String, so numeric conversion and
 * range checks happen wherever the node is consumed.
 */
public class ASTIntegerLiteral extends SimpleNode {
   public ASTIntegerLiteral(int id) {
      super(id);
   }

   public ASTIntegerLiteral(V5ExpressionParser p, int id) {
      super(p, id);
   }

   /** Factory method for creating a node. */
   public static Node jjtCreate(int id) {
      return new ASTIntegerLiteral(id);
   }

   /** Factory method for creating a node, if a parser reference is required. */
   public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTIntegerLiteral(p, id);
   }

   /** Implement visitor support */
   @Override
   public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTIntegerLiteral.
      return visitor.visit(this, data);
   }

   /**
    * Key under which the literal text is stored. getValue casts whatever is stored here to String.
    */
   public final static  String PROP_STRING_VALUE = "value";

   /** 
    * Get value 
    * @see #setValue
    */
   public String getValue() { return (String)getPropertyValue(PROP_STRING_VALUE); }

   /** 
    * Set value 
    * @see #getValue
    */
   public void setValue(String value) { setPropertyValue(PROP_STRING_VALUE, value); }
}
