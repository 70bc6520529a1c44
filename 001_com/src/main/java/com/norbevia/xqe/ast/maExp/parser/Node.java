package com.norbevia.xqe.ast.maExp.parser;

/**
 * All MA expression tree nodes implement this interface. It provides basic machinery for
 * constructing the parent and child relationships between nodes.
 */
public interface Node
{
  /**
   * Called after the node has been made the current node. It indicates that child nodes can now
   * be added to it.
   */
  public void jjtOpen();

  /**
   * Called after all the child nodes have been added.
   */
  public void jjtClose();

  /**
   * Used to set the parent of this node.
   */
  public void jjtSetParent(Node n);

  /**
   * Returns what jjtSetParent stored. Parent and child links are set by separate calls, so they
   * agree only if the caller makes both.
   */
  public Node jjtGetParent();

  /**
   * Adds its argument to the node's list of children.
   */
  public void jjtAddChild(Node n, int i);

  /**
   * Returns a child node. The children are numbered from zero, left to right.
   */
  public Node jjtGetChild(int i);

  /** Return the number of children the node has. */
  public int jjtGetNumChildren();
}
