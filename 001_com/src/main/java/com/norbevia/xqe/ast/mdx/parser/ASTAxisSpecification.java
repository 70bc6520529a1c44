/*
 * SimpleNode subclass with one nonEmpty flag, false until setNonEmpty changes it.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTAxisSpecification extends SimpleNode {
	boolean nonEmpty = false;
	
	public void setNonEmpty(boolean value) {
		nonEmpty = value;
	}
	
	public boolean getNonEmpty() {
		return nonEmpty;
	}

  public ASTAxisSpecification(int id) {
    super(id);
  }

  public ASTAxisSpecification(MDXParser p, int id) {
    super(p, id);
  }
}
