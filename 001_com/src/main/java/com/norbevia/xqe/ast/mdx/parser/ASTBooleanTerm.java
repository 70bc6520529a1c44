/*
 * Adds nothing to SimpleNode; both constructors just call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTBooleanTerm extends SimpleNode {
  public ASTBooleanTerm(int id) {
    super(id);
  }

  public ASTBooleanTerm(MDXParser p, int id) {
    super(p, id);
  }
 
}
