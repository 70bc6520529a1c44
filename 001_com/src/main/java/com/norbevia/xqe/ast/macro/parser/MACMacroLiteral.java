/*
 * Literal-value node: getValue turns the attached token's image into its unescaped value, and the
 * prefixed toString adds that value when the node is printed.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACMacroLiteral extends SimpleNode{

  public MACMacroLiteral(int id)
   {
    super(id);
   }

  public MACMacroLiteral(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACMacroLiteral(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACMacroLiteral(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    return visitor.visit(this, data);
  }
  
  public String getValue() {
    String value = null;

    // Requires myToken to be set; a null token throws NullPointerException here.
    switch (myToken.kind) {
      // quoted string literal: strip the quotes and collapse doubled quotes
      case 31:
        value = myToken.image.substring(1, myToken.image.length() - 1);
        if (myToken.image.charAt(0) == '\'') {
          // For 'it''s' the outer quotes go, leaving it''s, and then the doubled quote collapses
          // to it's; double-quoted images collapse "" the same way.
          value = value.replaceAll("''", "'");
        } else {
          value = value.replaceAll("\"\"", "\"");
        }
        break;
      default:
        value = myToken.image;
        break;
    }

    return value;
  }
  
  public String toString(String prefix)
  {
    return prefix + toString() + " lval='" + getValue() + "'";
  }
}
