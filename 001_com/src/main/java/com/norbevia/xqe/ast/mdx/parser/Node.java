package com.norbevia.xqe.ast.mdx.parser;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * A node of the MDX parse tree: the generated parser opens and closes each node and links it to
 * its parent and children; visitors walk the tree through accept. MDXQueryNode implements it.
 */
public interface Node
{
  /** Called when the parser opens the node's scope, before any child is added. */
  public void jjtOpen();

  /** Called when all the node's children have been added. */
  public void jjtClose();

  /**
   * Parent and child links are set by separate calls; the parser makes both so that they agree.
   */
  public void jjtSetParent(Node n);

  public Node jjtGetParent();

  /** Adds n as child number i (numbered from zero, left to right). */
  public void jjtAddChild(Node n, int i);

  /**
   * Valid for 0 up to jjtGetNumChildren() - 1, left to right.
   */
  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();

  /** Hands the node to the visitor. */
  public Object accept(MDXParserVisitorBase visitor, Object data) throws InterpreterException;
}
