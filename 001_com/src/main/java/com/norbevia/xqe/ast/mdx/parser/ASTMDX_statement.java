/*
 * Adds nothing to SimpleNode; both constructors only call super.
 */
package com.norbevia.xqe.ast.mdx.parser;

public class ASTMDX_statement extends SimpleNode {
  public ASTMDX_statement(int id) {
    super(id);
  }

  public ASTMDX_statement(MDXParser p, int id) {
    super(p, id);
  }
}
