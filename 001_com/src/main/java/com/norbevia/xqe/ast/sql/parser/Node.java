package com.norbevia.xqe.ast.sql.parser;

/**
 * A node of the tree the generated SQL parser builds: the parser opens and closes each node and
 * links it to its parent and children. SQLQueryNode and DDLNode implement it.
 */
public interface Node
{
  /** Called when the parser opens the node's scope, before any child is added. */
  public void jjtOpen();

  /** Called when all the node's children have been added. */
  public void jjtClose();

  public void jjtSetParent(Node n);

  public Node jjtGetParent();

  /** Adds n as child number i (numbered from zero, left to right). */
  public void jjtAddChild(Node n, int i);

  /**
   * Valid for 0 up to jjtGetNumChildren() - 1, left to right.
   */
  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();
}
