/*
 * Walks the elements of parsed V5 request XML and builds a summary of their structure: one
 * V5NodeInfo per distinct element name, with the child names seen under it and the set of values
 * seen for each attribute. captureContents(File) parses a file and starts at Body/Prepare/execute;
 * the recursive captureContents(Element, V5NodeInfo) then fills the shared mAllNodes map. dumpNode
 * prints the summary as an indented tree.
 */
package com.norbevia.xqe.ast.v5.utils;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class is just used to traverse all V5 nodes extracting their tree structure from V5 queries. It is just
 * used to debug and make sure we handle all the known types that may show up.
 *
 */
public class V5NodeCapture {

  /**
   * Gathers the distinct values seen for one attribute name; the HashSet drops duplicates.
   */
  public class V5AttributeInfo {
    private String name;
    HashSet<String> values;

    public V5AttributeInfo(String aName) {
      this.name = aName;
    }

    public void addValue(String value) {
      // The set is created on the first value, so it is non-null for every attribute added through
      // addAttribute.
      if (values == null) {
        values = new HashSet<String>();
      }
      values.add(value);
    }
  }

  /**
   * Summary of every element with a given name, wherever it occurs; children and attributes hold
   * insertion order for printing, and the maps give lookup by name.
   */
  public class V5NodeInfo {
    private static final int MAX_ATTRIBUTE_VALUES = 10;
    private static final String SPACE = " "; //$NON-NLS-1$
    String nodeName;
    int cardinality = 1;

    ArrayList<V5NodeInfo> children;
    ArrayList<V5AttributeInfo> attributes;
    HashMap<String, V5NodeInfo> childrenTypes;
    HashMap<String, V5AttributeInfo> attributeTypes;
    String value;

    // Doesn't handle cases where same node occurs as an ancestor because it is just too
    // cumbersome to maintain data like that. This is just a debugging class.
    private V5NodeInfo parent;

    public V5NodeInfo(String name) {
      nodeName = name;
    }

    /**
     * Creates the V5AttributeInfo the first time a name is seen and appends it to attributes, so
     * printing follows first-seen order.
     */
    public void addAttribute(String name, String value) {
      if (attributeTypes == null) {
        attributeTypes = new HashMap<String, V5AttributeInfo>();
        attributes = new ArrayList<V5AttributeInfo>();
      }
      V5AttributeInfo attrib = attributeTypes.get(name);
      if (attrib == null) {
        attrib = new V5AttributeInfo(name);
        attributeTypes.put(name, attrib);
        attributes.add(attrib);
      }
      attrib.addValue(value);
    }

    /**
     * Returns the single shared info for this child name; a name already listed under this node
     * returns that same entry without adding it again.
     */
    public V5NodeInfo addChild(String name) {
      if (childrenTypes == null) {
        childrenTypes = new HashMap<String, V5NodeInfo>();
        children = new ArrayList<V5NodeInfo>();
      }

      V5NodeInfo node = childrenTypes.get(name);
      if (node == null) {
        // Infos come from the static mAllNodes map, so an element name reached under two different
        // parents maps to one object.
        node = mAllNodes.get(name);
        if (node == null) {
          node = new V5NodeInfo(name);
          mAllNodes.put(name, node);
        }
        // A shared info's parent is overwritten by whichever node adds it, so it records only its
        // latest parent.
        node.parent = this;
        childrenTypes.put(name, node);
        children.add(node);
      } else {
        // Repeats only change cardinality when this info's parent is itself; for <a><b/><b/></a>
        // under the root, a's parent is the root, so b's cardinality stays 1.
        if (this.parent != null) {
          // Circular reference children
          if (parent == this) {
            node.cardinality++;
          }

        }
      }
      return node;
    }

    /**
     * Prints this node, then recurses into children not named in ignoreNodes; allNodes makes each
     * info print in full at most once in a dump.
     */
    public void dumpNode(String indent, HashSet<V5NodeInfo> parents, HashSet<V5NodeInfo> allNodes,
        HashSet<String> ignoreNodes) {
      String attribList = ""; //$NON-NLS-1$
      if (attributes != null) {
        int sz = attributes.size();
        for (int j = 0; j < sz; j++) {
          V5AttributeInfo attrib = attributes.get(j);
          attribList += attrib.name + SPACE;
          // Attributes with ten or more distinct values print only their name.
          if (attrib.values.size() < MAX_ATTRIBUTE_VALUES) {
            attribList += "" + attrib.values + SPACE; //$NON-NLS-1$
          }
        }
      }

      XQEDebugLog.out.println(indent + nodeName + " (" + cardinality + ") " + attribList); //$NON-NLS-1$ //$NON-NLS-2$

      if (children != null) {
        int sz = children.size();
        for (int j = 0; j < sz; j++) {
          V5NodeInfo node = children.get(j);
          if (!ignoreNodes.contains(node.nodeName)) {
            // A child already on the current ancestor path or already printed is shown as a
            // back-reference instead, which stops cycles from recursing forever.
            if (!parents.contains(node) && !allNodes.contains(node)) {
              // Each branch gets its own copy of the ancestor set, so siblings never see each
              // other's descendants as ancestors.
              HashSet<V5NodeInfo> parents2 = (HashSet<V5NodeInfo>) parents.clone();
              parents2.add(node);
              allNodes.add(node);
              node.dumpNode(indent + "  ", parents2, allNodes, ignoreNodes); //$NON-NLS-1$
            } else {
              XQEDebugLog.out.println(indent + "  <-" + node.nodeName); //$NON-NLS-1$
            }
          }
        }
      }
    }
  }

  private static final String V5_ROOT_NODE = "V5RootNode"; //$NON-NLS-1$

  /**
   * Static, so summaries gather across every instance and every captured file.
   */
  static HashMap<String, V5NodeInfo> mAllNodes = new HashMap<String, V5NodeInfo>();
  static long progressCounter = 0;

  public void captureContents(Element currentNode, V5NodeInfo parent) {
    String name = currentNode.getName();
    progressCounter++;

    V5NodeInfo node = parent.addChild(name);

    int attribCount = currentNode.attributeCount();
    for (int i = 0; i < attribCount; i++) {
      Attribute atrib = currentNode.attribute(i);
      node.addAttribute(atrib.getName(), atrib.getValue());
    }
    Iterator<Element> it = currentNode.elementIterator();
    while (it.hasNext()) {
      Element childNode = it.next();
      captureContents(childNode, node);
    }
  }

  /**
   * Nothing is captured when Body/Prepare/execute is absent; the root info is reused if an earlier
   * call already created it.
   */
  public void captureContents(File file) throws FileNotFoundException {
    SimpleSaxParser saxParser = new SimpleSaxParser();
    FileInputStream in = new FileInputStream(file);
    saxParser.parseStream(in);
    Element root = saxParser.getDocument().getRootElement();

    String[] path = new String[] { "Body", "Prepare", "execute" };
    Element startNode = SimpleSaxParser.accessElementsByPath(root, path);
    if (startNode != null) {
      String name = V5_ROOT_NODE;
      V5NodeInfo node = mAllNodes.get(name);
      if (node == null) {
        node = new V5NodeInfo(name);
        mAllNodes.put(name, node);
      }
      captureContents(startNode, node);
    }
  }
}
