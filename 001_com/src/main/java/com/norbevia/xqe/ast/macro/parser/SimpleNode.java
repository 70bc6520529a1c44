package com.norbevia.xqe.ast.macro.parser;

/**
 * Base of the macro parse-tree nodes: ordered children and a parent link, plus the token the node
 * stands for (MACNode), whose image and leading white space the serializer writes back.
 */
public class SimpleNode extends MACNode implements Node
{
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected MacroParser parser;

  public SimpleNode(int i)
  {
    id = i;
  }

  public SimpleNode(MacroParser p, int i)
  {
    this(i);
    parser = p;
  }

  public void jjtOpen()
  {
  }

  public void jjtClose()
  {
  }

  public void jjtSetParent(Node n)
  {
    parent = n;
  }

  public Node jjtGetParent()
  {
    return parent;
  }

  /** Adds n at index i, growing the child array as needed. */
  public void jjtAddChild(Node n, int i)
  {
    if (children == null)
    {
      // Sized exactly i + 1, so adding child 2 first leaves slots 0 and 1 null.
      children = new Node[i + 1];
    }
    else if (i >= children.length)
    {
      // Grows to exactly i + 1, copying once per out-of-range add; lower slots never set stay
      // null.
      Node[] c = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i)
  {
    return children[i];
  }

  public int jjtGetNumChildren()
  {
    // Counts slots, not added children: after only jjtAddChild(n, 2) this returns 3.
    return (children == null) ? 0 : children.length;
  }

  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    return visitor.visit(this, data);
  }

  /** Visits each child in order and returns data unchanged. */
  public Object childrenAccept(MacroParserVisitor visitor, Object data)
  {
    if (children != null)
    {
      for (Node child : children)
      {
        child.jjtAccept(visitor, data);
      }
    }
    return data;
  }

  /** The grammar name of the node, for example "Block". */
  @Override
  public String toString()
  {
    // id must be a valid index into jjtNodeName.
    return MacroParserTreeConstants.jjtNodeName[id];
  }

  public String toString(String prefix)
  {
    return prefix + toString();
  }
}
