/*
 * Represents one generic function call in the parsed expression tree. Nodes are built through the
 * two jjtCreate factories, with or without a parser reference, and jjtAccept passes the node to a
 * visitor. The function's name is stored as a property inherited from SimpleNode, and the integer
 * constants give each function kind a distinct code.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTGenericFunction extends SimpleNode {
   public ASTGenericFunction(int id) {
      super(id);
   }

   public ASTGenericFunction(V5ExpressionParser p, int id) {
      super(p, id);
   }

   /** Factory method for creating a node. */
  public static Node jjtCreate(int id) {
    return new ASTGenericFunction(id);
  }

  /** Factory method for creating a node, if a parser reference is required. */
  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTGenericFunction(p, id);
  }

  /** Implement visitor support */
  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    // Java picks the visit overload declared for ASTGenericFunction, so every visitor must provide
    // that overload.
    return visitor.visit(this, data);
  }


  /** name */
  public static final String PROP_STRING_NAME = "name";
  /** Subtypes */
  public static final int SUBTYPE_UNKNOWN = 0;
  /**
   * Codes run from 1 to 16, with 0 for an unknown kind; a new code must not reuse a number already
   * taken.
   */
  public static final int SUBTYPE_ADD_DAYS = 1;
  public static final int SUBTYPE_ADD_MONTHS = 2;
  public static final int SUBTYPE_ADD_YEARS = 3;
  public static final int SUBTYPE_AGE = 4;
  public static final int SUBTYPE_DAY_OF_WEEK = 5;
  public static final int SUBTYPE_DAY_OF_YEAR = 6;
  public static final int SUBTYPE_DAYS_BETWEEN = 7;
  public static final int SUBTYPE_DAYS_TO_END_OF_MONTH = 8;
  public static final int SUBTYPE_FIRST_OF_MONTH = 9;
  public static final int SUBTYPE_LAST_OF_MONTH = 10;
  public static final int SUBTYPE_MAKE_TIMESTAMP = 11;
  public static final int SUBTYPE_MONTHS_BETWEEN = 12;
  public static final int SUBTYPE_WEEK_OF_YEAR = 13;
  public static final int SUBTYPE_YEARS_BETWEEN = 14;
  public static final int SUBTYPE_YMDINT_BETWEEN = 15;
  public static final int SUBTYPE_ASCII = 16;
  
   /** Set name */
   public void setName(String name) { setPropertyValue(PROP_STRING_NAME, name); }
   
   /** Set nativeName */
   public void setNativeName(String name) { setPropertyValue("nativeName", name); }
}
