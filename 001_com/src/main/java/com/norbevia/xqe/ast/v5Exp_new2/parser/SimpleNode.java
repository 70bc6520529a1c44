/*
 * Base class for parse-tree nodes. Each node keeps its parent, an ordered child list, a
 * string-keyed property map and an integer subtype, and the parser's tree-building calls
 * (jjtAddChild, jjtSetParent and the like) assemble these into a tree. All work over the tree
 * recurses along the child list: dump writes nested XML elements, bindNames and childrenAccept
 * pass each child on in turn, and deepCopy rebuilds the tree through the createNode hook that each
 * subclass supplies. Properties travel with a node through both dumping and copying, including the
 * nativeName taken from the parser's jj_nt token.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract class SimpleNode implements Node {

	/**
	 * Name for the Property to hold the XS_String value based on the source the expression came from
	 */
    private static final String PROP_STRING_NATIVE_NAME = "nativeName";

	/**
	 * Set only through jjtSetParent; deepCopy links copied children back to their new parent
	 * through it.
	 */
	protected SimpleNode parent;

	/**
	 * Indexed by child position; jjtAddChild can leave null slots when it adds past the end.
	 */
	protected List<SimpleNode> children = new ArrayList<SimpleNode>();

	protected HashMap<String, Object> properties = new HashMap<String, Object>();

	/**
	 * -1 means no subtype; dump writes the subtype attribute only for other values.
	 */
	protected int subType = -1;

	/**
	 * Index into V5ExpressionParserTreeConstants.jjtNodeName used by toString, so it must lie
	 * inside that array.
	 */
	protected int id;
	protected V5ExpressionParser parser;

	public SimpleNode(int i) {
		id = i;
	}

	public SimpleNode(V5ExpressionParser p, int i) {
		this(i);
		parser = p;
		// Stores the image of the parser's jj_nt token as the nativeName, so jj_nt must already be
		// set when a node is built this way.
		setPropertyValue(SimpleNode.PROP_STRING_NATIVE_NAME, p.jj_nt.image);
	}

	public void jjtOpen() {
	}

	public void jjtClose() {
	}

	public void jjtSetParent(Node n) {
		parent = (SimpleNode) n;
	}

	public Node jjtGetParent() {
		return this.parent;
	}

	public void jjtAddChild(Node n, int i) {
		SimpleNode sn = (SimpleNode) n;
		// An index inside the list replaces the child already there; an index past the end pads
		// with nulls first, e.g. size 1 and i = 3 gives d = 2, so nulls go at 1 and 2 and the node
		// at 3.
		if (i < children.size())
			children.set(i, sn);
		else {
			// ensure that the list is large enough to add
			// as new node
			int d = i - children.size();
			for (int j = 0; j < d; j++)
				children.add(null);
			children.add(sn);
		}
	}

	/**
	 * Add a node to the beginning of the list
	 */
	public void jjtAddFirstChild(Node n) {
		SimpleNode sn = (SimpleNode) n;
		// Either branch puts the node at index 0, shifting any existing children one place right.
		if (children.size() == 0) {
			// add first child if the list is empty
			children.add(sn);
		} else {
			children.add(0, sn);
		}
	}

	public void replaceChild(Node n, int i) {
		SimpleNode sn = (SimpleNode) n;
		// An index at or past the end is ignored without error, unlike jjtAddChild, which grows
		// the list.
		if (children.size() > i)
			children.set(i, sn);
	}

	public Node jjtGetChild(int i) {
		return children.get(i);
	}

	public int jjtGetNumChildren() {
		return (children == null) ? 0 : children.size();
	}

	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/**
	 * The children's visit results are discarded; the caller's data comes back unchanged.
	 */
	public Object childrenAccept(V5ExpressionParserVisitor visitor, Object data) {
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				children.get(i).jjtAccept(visitor, data);
			}
		}
		return data;
	}

	/**
	 * Remove all of the children for this node
	 */
	public void jjtRemoveChildren() {
		children.clear();
	}

	/**
	 * Convenience create Grammar name for the node instead of Class name
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return V5ExpressionParserTreeConstants.jjtNodeName[id];
	}

	/**
	 * Convenience create Grammar name for the node instead of Class name but preceded by prefix
	 *
	 * @param prefix The string to appear before the node name
	 * @return The string that replaces the Class name
	 */

	public String toString(String prefix) {
		return prefix + toString();
	}

	public void dump(XMLStreamWriter streamWriter) throws XMLStreamException {
		streamWriter.writeStartElement(this.getClass().getSimpleName());

		if (this.subType != -1) {
			streamWriter.writeAttribute("subtype", String.valueOf(this.subType));
		}

		// Properties are written before any child element because StAX attributes can only follow
		// a start element directly.
		dumpProperties(streamWriter);

		int numberChildren = this.jjtGetNumChildren();
		for (int i = 0; i < numberChildren; i++) {
			SimpleNode child = (SimpleNode) this.jjtGetChild(i);
			child.dump(streamWriter);
		}

		streamWriter.writeEndElement();
	}

	public void dumpProperties(XMLStreamWriter streamWriter) throws XMLStreamException {
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			Object value = property.getValue();
			// Array values are joined with "::", e.g. {"a","b","c"} becomes "a::b::c" and an empty
			// array becomes an empty string; other values use toString.
			if (value instanceof String[]) {
				String valueAsString = "";
				boolean first = true;
				for (String aValue : (String[]) value) {
					if (first) {
						first = false;
					} else {
						valueAsString += "::";
					}
					valueAsString += aValue;
				}
				streamWriter.writeAttribute(property.getKey(), valueAsString);
			} else {
				streamWriter.writeAttribute(property.getKey(), value.toString());
			}
		}
	}

	public void setSubType(int theSubType) {
		this.subType = theSubType;
	}

	public int getSubType() {
		return this.subType;
	}

	public void setPropertyValue(String key, Object value) {
		properties.put(key, value);
	}

	public Object getPropertyValue(String key) {
		return properties.get(key);
	}

	public Object removePropertyValue(String key) {
		return properties.remove(key);
	}

	/**
	 * Returns a new map with the same entries, so adding or removing keys on it leaves the node
	 * unchanged, though the values themselves are shared.
	 */
	public final HashMap<String, Object> getProperties() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}

	public void setNativeName(String name) {
		setPropertyValue(PROP_STRING_NATIVE_NAME, name);
	}

	public String getNativeName() {
		return (String) getPropertyValue(PROP_STRING_NATIVE_NAME);
	}

	/**
	 * The base version only recurses, passing the same binding to each child in order, so a node
	 * without children does nothing.
	 */
	public void bindNames(INameBinding bindingImpl) {
		int numberChildren = this.jjtGetNumChildren();
		for (int i = 0; i < numberChildren; i++) {
			SimpleNode child = (SimpleNode) this.jjtGetChild(i);
			child.bindNames(bindingImpl);
		}

	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// copy operations
	// /////////////////////////////////////////////////////////////////////////////////////////////

	public SimpleNode deepCopy() {
		// The copy's own parent is not set here; only the copied children are linked to it.
		SimpleNode newNode = copyNode();
		for (SimpleNode child : children) {
			SimpleNode newChild = child.deepCopy();
			newChild.jjtSetParent(newNode);
			newNode.children.add(newChild);
		}
		return newNode;
	}

	// Subclasses must implement createNode
	private SimpleNode copyNode() {
		// copyTo carries over only subType and properties, so id and parser on the copy are
		// whatever createNode gave it.
		SimpleNode newNode = createNode();
		copyTo(newNode);
		return newNode;
	}

	protected abstract SimpleNode createNode();

	public void copyTo(SimpleNode target) {
		target.subType = this.subType;
		// clone is shallow: the copy gets its own map, but property values such as String[] arrays
		// are shared with the original.
		target.properties = (HashMap<String, Object>) this.properties.clone();
	}

	public FDSDataTypeEnum getFDSDataType() {
	    // The base class reports no data type.
	    return null;
	}

}
