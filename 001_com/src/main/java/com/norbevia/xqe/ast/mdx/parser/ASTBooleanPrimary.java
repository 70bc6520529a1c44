/*
 * SimpleNode subclass with two untyped slots, lateBindingSet and currentTuple, read and written
 * through plain accessors. Both stay null until set, and the constructors are package-private.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTBooleanPrimary extends SimpleNode {

	private Object lateBindingSet;
	private Object currentTuple;

  ASTBooleanPrimary(int id) {
    super(id);
  }

  ASTBooleanPrimary(MDXParser p, int id) {
    super(p, id);
  }

  public void setLateBindingSet(Object lateBindingSet) {
	 this.lateBindingSet = lateBindingSet; 
  }
  
  public Object getLateBindingSet() {
	return this.lateBindingSet;  
  }
  
  public void setCurrentTuple(Object currentTuple) {
	this.currentTuple = currentTuple; 
  }
  
  public Object getCurrentTuple() {
	return this.currentTuple;  
  }

}
