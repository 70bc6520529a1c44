package com.norbevia.xqe.ast.v5Exp.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the expression parse-tree nodes: ordered children, a parent link, an optional subtype
 * (-1 when unset) and a string-keyed property map that the visitor copies onto the query nodes.
 * The node starts with the image of the parser's next token as its native name.
 */
public class SimpleNode implements Node
{
  /**
   * The native name lives in the property map, so it is copied along with the other properties and
   * can be removed with removePropertyValue.
   */
  private static final String PROP_STRING_NATIVE_NAME = "nativeName";

  protected Node parent;
  protected List<Node> children = new ArrayList<Node>();
  protected HashMap<String, Object> properties = new HashMap<String, Object>();
  protected int subType = -1;
  protected int id;
  protected V5ExpressionParser parser;

  public SimpleNode(int i)
  {
    id = i;
  }

  public SimpleNode(V5ExpressionParser p, int i)
  {
    this(i);
    parser = p;
    // With no next token, no native name is set and getNativeName returns null.
    if (p.jj_nt != null)
    {
      setPropertyValue(PROP_STRING_NATIVE_NAME, p.jj_nt.image);
    }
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

  /** Adds n at index i; an index past the end pads the gap with nulls. */
  public void jjtAddChild(Node n, int i)
  {
    // Pads with nulls up to index i: adding child 3 to an empty node gives size 4, with slots 0 to
    // 2 null.
    while (children.size() <= i)
    {
      children.add(null);
    }
    children.set(i, n);
  }

  public Node jjtGetChild(int i)
  {
    return children.get(i);
  }

  public int jjtGetNumChildren()
  {
    // Padded null slots are counted too.
    return children.size();
  }

  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
  {
    return visitor.visit(this, data);
  }

  /** Visits each child in order and returns data unchanged. */
  public Object childrenAccept(V5ExpressionParserVisitor visitor, Object data)
  {
    for (Node child : children)
    {
      child.jjtAccept(visitor, data);
    }
    return data;
  }

  public void setSubType(int theSubType)
  {
    subType = theSubType;
  }

  public int getSubType()
  {
    return subType;
  }

  public void setPropertyValue(String key, Object value)
  {
    properties.put(key, value);
  }

  public Object getPropertyValue(String key)
  {
    return properties.get(key);
  }

  public Object removePropertyValue(String key)
  {
    return properties.remove(key);
  }

  /** A copy of the property map; the values are shared. */
  public Map<String, Object> getProperties()
  {
    return new HashMap<String, Object>(properties);
  }

  public void setNativeName(String name)
  {
    setPropertyValue(PROP_STRING_NATIVE_NAME, name);
  }

  public String getNativeName()
  {
    // A non-String stored under "nativeName" through setPropertyValue throws ClassCastException
    // here.
    return (String) getPropertyValue(PROP_STRING_NATIVE_NAME);
  }

  /** The grammar name of the node, for example "ASTCastFunction". */
  @Override
  public String toString()
  {
    // id must be a valid index into jjtNodeName.
    return V5ExpressionParserTreeConstants.jjtNodeName[id];
  }
}
