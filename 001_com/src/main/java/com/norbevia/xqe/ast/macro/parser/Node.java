package com.norbevia.xqe.ast.macro.parser;

/**
 * A node of the macro parse tree, as the generated parser builds it: the parser opens and
 * closes each node and links it to its parent and children. SimpleNode implements it.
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
   * Valid for 0 up to jjtGetNumChildren() - 1.
   */
  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();

  /** Double dispatch to the visitor method for this node's class. */
  public Object jjtAccept(MacroParserVisitor visitor, Object data);
}
