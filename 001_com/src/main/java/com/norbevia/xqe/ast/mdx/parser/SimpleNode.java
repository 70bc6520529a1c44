package com.norbevia.xqe.ast.mdx.parser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.HashMap;

/**
 * Parser node that holds an optional keyword and a map of named parameters.
 */
public class SimpleNode extends MDXQueryNode implements Node {

  protected SimpleNode(int i) {
    // Builds a node with no parser.
    this(null, i);
  }

  /**
   * Class Constructor.
   * 
   * @param p
   * @param i
   */
  protected SimpleNode(MDXParser p, int i) {
    super();
    this.jjtid = i;
    // The parser argument is ignored; only the id is kept.
    parameters = new HashMap<String, Object>();
  }

  private String keyword;

  /**
   * Method setKeyword.
   * 
   * @param k
   */
  public void setKeyword(String k) {
    keyword = k;
  }

  /**
   * Method getKeyword.
   * 
   * @return String
   */
  public String getKeyword() {
    return keyword;
  }

  private HashMap<String, Object> parameters;

  /**
   * Method getParameter.
   * 
   * @param s
   * @return String
   */
  public String getParameter(String s) {
    // Throws ClassCastException when the value under this name was stored with setParameterObject
    // and is not a String.
    return (String) parameters.get(s);
  }

  /**
   * Method setParameter.
   * 
   * @param s
   * @param v
   */
  public void setParameter(String s, String v) {
    parameters.put(s, v);
  }

  /**
   * Method getParameterObject.
   * 
   * @param s
   * @return Object
   */
  public Object getParameterObject(String s) {
    return parameters.get(s);
  }

  /**
   * Method setParameterObject.
   * 
   * @param s
   * @param o
   */
  public void setParameterObject(String s, Object o) {
    parameters.put(s, o);
  }

  /**
   * Method getParameterNames.
   * 
   * @return String[]
   */
  public String[] getParameterNames() {
    // Order of the names follows the HashMap and is not stable.
    return parameters.keySet().toArray(new String[0]);
  }

  @Override
  public String toString() {
    // jjtid indexes jjtNodeName, so it must be a valid parser node id.
    String result = MDXParserTreeConstants.jjtNodeName[jjtid];
    if (keyword != null) {
      result += " " + keyword;
    }
    return result;
  }

  /**
   * Method toString.
   * 
   * @param prefix
   * @return String
   */
  public String toString(String prefix) {
    return prefix + toString();
  }

  /**
   * Method dump.
   * 
   * @param prefix
   */
  public void dump(String prefix) {
    // Prints this node, then its children recursively, adding one "+" to the prefix per level;
    // null children are skipped.
    XQEDebugLog.out.println(toString(prefix));
    IXQEQueryNode children[] = getChildren();
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        // Children must be SimpleNode instances.
        SimpleNode n = (SimpleNode) children[i];
        if (n != null) {
          n.dump(prefix + "+");
        }
      }
    }
  }
}
