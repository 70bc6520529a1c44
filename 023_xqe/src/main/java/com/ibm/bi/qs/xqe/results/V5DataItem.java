/*
 * Immutable holder for a data item's name, aggregate and expression, set once in the constructor
 * and exposed only through getters.
 */
package com.ibm.bi.qs.xqe.results;

/**
 * Data item with a name, an aggregate and an expression.
 */
public class V5DataItem {

  private String name;
  private String aggregate;
  private String expression;

  public V5DataItem(String aName, String anAggregate, String anExpression) {
    this.name = aName;
    this.aggregate = anAggregate;
    this.expression = anExpression;
  }
  
  public String getName() {
    return name;
  }
  
  public String getAggregate() {
    return aggregate;
  }
  
  public String getExpression() {
    return expression;
  }
}
