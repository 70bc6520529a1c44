/*
 * Builds a tree of model objects from a dom4j XML element tree. captureContents scans an element's
 * child elements and creates a CSMeta class for each listed element name. It links that object
 * under this one and, by default, recurses into it. Objects with both a schema and a name are also
 * registered with the nearest CSMetaMdSchema ancestor, except mdSchema itself and names ending in
 * Ref. The name, schema and comments attributes are read lazily and cached, so after clearDOMNode
 * drops the XML nodes, the cached values and child links still serve lookups.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class CSMetaObject {
	private final static Common common = Common.getInstance();
	
	// element names that are turned into CSMeta* objects
	static String[] nodesToIncludeStrings = new String[] {
		"mdSchema",
		"cubeModel",
		"dimension",
		"attribute",
		"sqlExpression",
		"column",
		"join",
		"level",
		"hierarchy",
		"facts",
		"measure",
		"dimensionInfo",
		"cube",
		"levelKeyRef",
		"attributeJoin",
		"dataSource",
		"datatype",
		"hierarchyRef", 
		"cubeFacts",
		"measureRef",
		"defaultMeasureRef",
		"defaultMemberRef",
		"leftAttributeRef",
		"rightAttributeRef",
		"dimensionInfo",
		"dimensionRef",
		"levelRef",
		"defaultAttributeRef",
		"attributeRef",
		"orderAttributeRef",
		"calculatedMember",
		"calculatedMeasure",
		"calculatedMeasureRef",
		"parent",
		"mdxExpression",
		"solveOrder",
		"relatedAttributeRef",
		"aggregation",
		"virtualCubeModels"
	};
	
	/**
	 * Built lazily from nodesToIncludeStrings on the first captureContents call and shared by
	 * every instance; only child elements whose name is in this set become objects.
	 */
	static HashSet nodesToInclude = null; 
	/**
	 * Backing XML node; getters read attributes from it until clearDOMNode sets it to null, after
	 * which only values already cached remain.
	 */
	private Node saxNode;
	CSMetaObject parent;
	ArrayList<CSMetaObject> children;
	/**
	 * children keeps insertion order while nameToChild indexes the same objects by getName, so two
	 * children with one name both stay in children but getChild(String) finds only the later one.
	 */
	Map<String, CSMetaObject> nameToChild;
	
	public CSMetaObject getParent() {
		return parent;
	}
	
	/**
	 * Counts parent links up to the root, so a root returns 0 and a grandchild returns 2.
	 */
	public int getDepth() {
		int depth = 0;
		
		CSMetaObject walk = this;
		while (walk.parent != null) {
			walk = walk.parent;
			depth++;
		}
		return depth;
	}
	
	public void addChild(CSMetaObject child) {
		// Both collections are created together on the first child, so a null children list also
		// means a null nameToChild.
		if (children == null) {
			children = new ArrayList<CSMetaObject>();
			// Capacity 1 with load factor 1 keeps each map small until more children arrive.
			nameToChild = new HashMap<String, CSMetaObject>(1, (float) 1);
		}
		children.add(child);
		// The key is read through getName now, so the child must already be initialised with its
		// node or it is stored under null.
		nameToChild.put(child.getName(), child);
	}

	/**
	 * Returns null when no child has this name or when there are no children at all.
	 */
	public CSMetaObject getChild(String childName) {
		CSMetaObject result = null;
		
		if (nameToChild != null) {
			result = nameToChild.get(childName);
		}
		
		return result;
	}

	/**
	 * Scans children in insertion order and stops at the first instance of type, subclasses
	 * included; returns null if none match.
	 */
	public CSMetaObject getFirstChildByType(Class type) {
		CSMetaObject result = null;
		if (children != null) {
			Iterator<CSMetaObject> it = children.iterator();
			while (result == null && it.hasNext()) {
				CSMetaObject child = it.next();
				if (type.isInstance(child)) {
					result = child;
				}
			}
		}
		
		return result;
	}
	
	public int getChildCount() {
		int result = 0;
		
		if (children != null) {
			result = children.size();
		}
		
		return result;
	}
	
	/**
	 * Returns null when there are no children; otherwise an index outside 0 to getChildCount()-1
	 * throws IndexOutOfBoundsException.
	 */
	public CSMetaObject getChild(int i) {
		CSMetaObject result = null;
		
		if (children != null) {
			result = children.get(i);
		}
		
		return result;
	}
	
	/**
	 * Links both ways: sets the parent pointer and adds this object to the parent's child list and
	 * name index.
	 */
	public void setParent(CSMetaObject parent) {
		this.parent = parent;
		parent.addChild(this);
	}
	
	public void initialise(Node saxNode) {
		this.saxNode = saxNode;
	}

	/**
	 * The attribute is read once and cached; a missing attribute leaves name null, so later calls
	 * read the node again.
	 */
	public String getName() {
		if (name == null) {
			if (saxNode != null) {
				name = ((Element) saxNode).attributeValue("name");
			} else {
				return null;
			}
		}
		return name;
	}
	
	/**
	 * Same lazy caching as getName, for the schema attribute.
	 */
	public String getSchema() {
		if (schema == null) {
			if (saxNode != null) {
				schema = ((Element) saxNode).attributeValue("schema");
			} else {
				return null;
			}
		}
		return schema;
	}

	public String getComments() {
		if (comments == null) {
			if (saxNode != null) {
				comments = ((Element) saxNode).attributeValue("comments");
			} else {
				return null;
			}
		}
		return comments;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + ".[" + getName() + "]";
	}

	/**
	 * Needs saxNode still set, since asXML is called on it, so call this before clearDOMNode.
	 */
	public String toLongString() {
		String output = toString();
		output += toLongString(saxNode, "");
		return output;
	}

	public String toLongString(Node node, String indent) {
		String output = "";
		output = node.asXML();
		return output;
	}

	protected String getChildValueByName(String name) {
		return getChildValueByName(saxNode, name);
	}
	
	/**
	 * Returns the text of the first child element with this name, or null when item is not an
	 * Element or has no such child.
	 */
	protected String getChildValueByName(Node item, String name) {
		String value = null;
		if (item instanceof Element) {
			value = ((Element) item).elementText(name);
		}
		return value;
	}

	protected Node getFirstChildByName(Node node, String name) {
		Node result = null;
		if (node instanceof Element) {
			Element elt = (Element) node;
			result = elt.element(name);
		}								
		return result;
	}

	/**
	 * Wraps the first child element named nodeName in a plain CSMetaObject that is not attached to
	 * this tree; if no such element exists, the wrapper holds a null node and its getters return
	 * null.
	 */
	protected CSMetaObject getChildByNodeName(String nodeName) {
								
		if (saxNode instanceof Element) {
			Element elt = (Element) saxNode;
			Element child = elt.element(nodeName);
			CSMetaObject cbobject = new CSMetaObject();
			cbobject.initialise(child);
			return cbobject;
		}
		return null;
	}

	public void captureContents() {
		captureContents(true);
	}
	
	public void captureContents(boolean recurse) {

		// Indent for trace output is one space plus one per level of depth, so a depth-2 object
		// gets three spaces.
		String indent = " ";
		int ct = getDepth();
		while (ct > 0) {
			ct -= 1;
			indent = indent + " ";
		}
		
		if (nodesToInclude == null) {
			nodesToInclude = new HashSet();
			for (int i = 0; i < nodesToIncludeStrings.length; i ++) {
				String nodesToIncludeString = nodesToIncludeStrings[i];
				nodesToInclude.add(nodesToIncludeString);
			}
		}
	
		if (nodesToRename == null) {
			nodesToRename = new HashSet();
			for (int i = 0; i < nodesToRenameStrings.length; i ++) {
				String nodesToRenameString = nodesToRenameStrings[i];
				nodesToRename.add(nodesToRenameString);
			}
		}
		
		// Visits every direct child node in document order; text and other non-element nodes are
		// ignored.
		if (saxNode instanceof Element) {
			Element element = (Element) saxNode;
			int size = element.nodeCount();
	
			for (int i = 0; i < size; i++) {
			
				Node child = element.node(i);
				if (child instanceof Element) {
					
					String typeName = child.getName();
					if (nodesToInclude.contains(typeName)) {
						if (common.getCubics().traceEnabled()) {
							Common.getLog();
							LogCommon.print(99003, " + " + indent + typeName);
						}
						// element name maps to a CSMeta* class by capitalising its first letter
						String className = "com.norbevia.cubics.providers.cubingservices.model.CSMeta"
							+ ("" + typeName.charAt(0)).toUpperCase() +  typeName.substring(1);
						// For example, the element level loads CSMetaLevel, which needs an
						// accessible no-argument constructor for newInstance.
						try {
						Object obj = Class.forName(className).newInstance();
						
							if (obj != null) {
								CSMetaObject cbobject = (CSMetaObject) obj;
	
								// if the name starts and ends with brackets - strip away the brackets
	
								if (nodesToRename.contains(typeName)) {
									// For the three calculated element names, a name like [Sales]
									// becomes Sales and is written back to the XML attribute, so
									// later getName calls read the stripped value; names of two
									// characters or fewer, or not bracketed at both ends, stay as
									// they are.
									Attribute nameAttribute = ((Element) child).attribute("name");
									String name = nameAttribute.getValue();
									int idxOpenBracket = name.indexOf("[");
									int idxCloseBracket = name.lastIndexOf("]");
									if (name != null &&
											name.length() > 2 &&
											idxOpenBracket == 0 &&
											idxCloseBracket == name.length() - 1 ) {
										name = name.substring(idxOpenBracket + 1, idxCloseBracket);
										nameAttribute.setValue(name);
									}
								}
	
	
								// initialise must come before setParent, because addChild keys the
								// child by getName, which reads from the node.
								cbobject.initialise(child);
								cbobject.setParent(this);
								if (recurse) {
									// Goes through captureContents(), which dispatches to the
									// child's own override, so each subclass caches its fields and
									// clears its node before control returns here.
									cbobject.captureContents();
								}
								// Registration runs after recursion, so descendants are registered
								// first; it needs an ancestor CSMetaMdSchema, since getMdSchema
								// returns null when there is none.
								if (!typeName.equalsIgnoreCase("mdSchema")) {
									if (!typeName.endsWith("Ref")) {
										if (cbobject.getSchema() != null &&
												cbobject.getName() != null) {
												getMdSchema().put(cbobject);
										}
									}
								}
							}
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							// elements without a matching class are skipped silently
						}						
					} else if (common.getCubics().traceEnabled()) {
						Common.getLog();
						LogCommon.print(99003, " - " + indent + typeName);
					}
				}
			}
		}
		
		// Reading these now caches them before subclasses call clearDOMNode, so the getters keep
		// working afterwards.
		getName();
		getSchema();
		getComments();
	}

	// walks up the tree to the enclosing schema object
	public CSMetaMdSchema getMdSchema() {
		// Starts at this object itself, so a CSMetaMdSchema returns itself; the result is null if
		// the root is passed without finding one.
		CSMetaObject result = this;
		while (result != null && !(result instanceof CSMetaMdSchema)) {
			result = result.getParent();
		}
		return (CSMetaMdSchema) result;
	}
	
	/**
	 * Reads the named attribute from the node on each call with no caching, so callers keep the
	 * result in their own fields.
	 */
	protected String captureAttribute(String name) {
		try {
			if (saxNode == null) {
				throw new Exception("Heck");
			}
		} catch (Exception e) {
			System.err.println ("Access to saxNode on object " +
				this.getClass().getName() + " " + getName());
		    e.printStackTrace();

		}
		return ((Element) saxNode).attributeValue(name);
	}
	
	protected Element captureElement(String name) {
		try {
			if (saxNode == null) {
				throw new Exception("Heck");
			}
		} catch (Exception e) {
			System.err.println ("Access to saxNode on object " +
					this.getClass().getName() + " " + getName());
			e.printStackTrace();
		}
		return ((Element) saxNode).element(name);
	}
	
	protected List<Element> captureElements(String name) {
		try {
			if (saxNode == null) {
				throw new Exception("Heck");
			}
		} catch (Exception e) {
			System.err.println ("Access to saxNode on object " +
					this.getClass().getName() + " " + getName());
			e.printStackTrace();
		}
		// Returns every direct child element with this name, in document order.
		return ((Element) saxNode).elements(name);
		
	}

	private String name = null;
	private String schema = null;
	private String comments = null;
	
	static String[] nodesToRenameStrings = new String[] {
		"calculatedMember",
		"calculatedMeasure",
		"calculatedMeasureRef"
	};
	/**
	 * Built lazily from nodesToRenameStrings in the same pass that builds nodesToInclude.
	 */
	static HashSet nodesToRename = null;

	/**
	 * Drops the XML node of this object and of each descendant that still holds one, then compacts
	 * storage: the child list is trimmed, and a name index of three entries or fewer becomes a
	 * Flat3Map, which keeps up to three entries in fields; nothing happens if this node was
	 * already cleared.
	 */
	public void clearDOMNode() {

		
		if (saxNode != null) {
			saxNode = null;
			
			if (children != null) {
				for (CSMetaObject child : children) {
					child.clearDOMNode();
				}
				
				children.trimToSize();
				
				if (nameToChild.size() <= 3) {
					nameToChild = new Flat3Map(nameToChild);
				}
			}
		}
	}
}
