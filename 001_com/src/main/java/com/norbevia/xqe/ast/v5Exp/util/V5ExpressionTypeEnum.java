/*
 * Kinds an expression can resolve to, each with a lowercase name that getExpressionTypeName
 * returns for coercion error messages.
 */
package com.norbevia.xqe.ast.v5Exp.util;

public enum V5ExpressionTypeEnum {
  UNKNOWN("unknown"), HIERARCHY("hierarchy"), LEVEL("level"), MEMBER("member"), SET("set"), TUPLE("tuple"), VALUE(
      "value"), BOOLEAN("boolean");

  private String typeName;

  private V5ExpressionTypeEnum(String name) {
    typeName = name;
  }

  public String getExpressionTypeName() {
    return typeName;
  }
};
