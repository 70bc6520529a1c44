/*
 * Keeps a tree of nodes in which each node holds a hierarchy, its depth and the V5EdgeGroups
 * collected for it. addChild and removeChild keep the parent link, the child's depth and a count
 * of shell children in step, and setDepth pushes a new depth down the whole subtree. merge folds
 * another node into this one: it detaches that node, moves its children here after checking that
 * none is an ancestor of this node, and then takes over its edge groups. Depth queries collect the
 * nodes found at one depth, and dumpToXML renders a subtree as XML.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization;

import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PatternHierInfoNode is used by PatternHierResolver to build the PatternHierInfo tree for a V5Edge.
 * Each node holds a hierarchy, its depth in the tree and the V5EdgeGroups that project
 * that hierarchy.
 */
public final class PatternHierInfoNode
{
	
	// attribute names and indentation used by dumpToXML and toString
	public static final String HIERARCHY = "hierarchy"; 
	public static final String DEPTH = "depth";	
	public static final String INDENT_STRING = "  ";
	private ArrayList<PatternHierInfoNode> children = new ArrayList<PatternHierInfoNode>();
	private PatternHierInfoNode parent = null;
	private IHierarchy hierarchy = null;
	/**
	 * Counts children whose hierarchy isShell; only addChild and removeChild update it.
	 */
	private int numShellChildren = 0;
	/**
	 * Stays -1 until setParent or setDepth runs; a root gets 0 only through setParent(null) or
	 * setDepth(0).
	 */
	private int depth = -1;
	private ArrayList<V5EdgeGroup> v5EdgeGroups = new ArrayList<V5EdgeGroup>();

	/**
	 * Returns the live list, so adding or removing through it skips the parent, depth and
	 * shell-count upkeep.
	 */
	public ArrayList<PatternHierInfoNode> getChildren() {
		return children;
	}

	public int getNumChildren() {
		return children.size();
	}

	
	public int getNumShellChildren() {
		return numShellChildren;
	}
	
	/**
	 * Calls isShell on the child's hierarchy, so that hierarchy must be set first; the child is
	 * not taken off any earlier parent, which is why moveChild removes it before adding.
	 */
	public void addChild(PatternHierInfoNode aChild) {
		children.add(aChild);
		aChild.setParent(this);
		if (aChild.getHierarchy().isShell()) {
			numShellChildren++;
		}
	}
	
	public void removeChild(PatternHierInfoNode aChild) {
		children.remove(aChild);
		// Only the link is cleared; the child's depth keeps its old value until it is attached
		// again.
		aChild.removeParent();
		if (aChild.getHierarchy().isShell()) {
			numShellChildren--;
		}
	}	
	
	public void moveChild(PatternHierInfoNode aChild, PatternHierInfoNode newParent) {
		removeChild(aChild);
		newParent.addChild(aChild);
	}
	
	public PatternHierInfoNode getParent() {
		return parent;
	}

	public void removeParent() {
		this.parent = null;
	}
	
	public void setParent(PatternHierInfoNode aParent) {
		this.parent = aParent;
		if ( parent != null ) {
			setDepth(parent.getDepth() + 1);
		} else {
			setDepth(0);
		}
	}
	
	public IHierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(IHierarchy aHierarchy) {
		this.hierarchy = aHierarchy;
	}
	
	public void addV5EdgeGroup(V5EdgeGroup aV5EdgeGroups) {
		this.v5EdgeGroups.add(aV5EdgeGroups);
	}
	
	public int getNumV5EdgeGroups() {
		return v5EdgeGroups.size();
	}
	
	/**
	 * Returns null when the list is empty or pos is past the end, but a negative pos still reaches
	 * ArrayList.get and throws.
	 */
	public V5EdgeGroup getV5EdgeGroup(int pos) {
		if ( v5EdgeGroups.isEmpty() ) {
			return null;
		}
		
		if ( pos > (v5EdgeGroups.size() - 1)) {
			return null;
		}
		
		return v5EdgeGroups.get(pos);
	}
	
	/**
	 * Hands over the list itself and leaves an empty one behind, so the caller owns the returned
	 * groups and later additions go only to the new list.
	 */
	public ArrayList<V5EdgeGroup> extractV5EdgeGroups() {
		ArrayList<V5EdgeGroup> list = v5EdgeGroups; 
		v5EdgeGroups = new ArrayList<V5EdgeGroup>();
		return list;
	}

	private void moveV5EdgeGroups(PatternHierInfoNode node) {	
		this.v5EdgeGroups.addAll(node.extractV5EdgeGroups());
	}
	
	public int getDepth() {
		return depth;
	}
	
	/**
	 * Recurses into all descendants, e.g. setDepth(1) on a node with a child and a grandchild
	 * gives them depths 2 and 3; a non-zero depth needs a hierarchy to be set.
	 */
	public void setDepth(int aDepth) {
		depth = aDepth;
		
		if (aDepth != 0 && getHierarchy().isShell()) {
			//for Shell Hierarchy, make depth info stored in the bush feed
			//back to Hierarchy as active dimension level info
			getHierarchy().getLevel(aDepth);
		}
		
		Iterator<PatternHierInfoNode> it = getChildren().iterator();
		while(it.hasNext()){
			PatternHierInfoNode child = it.next();
			child.setDepth(depth + 1);
		}
	}
	
	/**
	 * node must have a parent, or the first call throws. The children are copied into forMoving
	 * because moveChild removes them from node's own list during the loop.
	 */
	public void merge(PatternHierInfoNode node, V5Edge v5Edge) {		
		// remove the node from its parent
		PatternHierInfoNode parentNode = node.getParent();
		parentNode.removeChild(node);

		ArrayList<PatternHierInfoNode> forMoving = new ArrayList<PatternHierInfoNode>();
		forMoving.addAll(node.getChildren());
		Iterator<PatternHierInfoNode> movingIterator = forMoving.iterator();	

		while(movingIterator.hasNext()){
			PatternHierInfoNode aChild = movingIterator.next(); 
			// The walk starts at this node's parent and climbs to the root; reaching aChild or
			// node means this node sits below something being merged into it.
			PatternHierInfoNode currParent = this.getParent();
			// the crossjoined target node should not be ancestor of any node to be
			// crossjoined, otherwise invalid hierarchies pattern were found, e.g.
			//  Crossjoin([date].[year1], [date].[year1].[month1].[day1])
			//  Crossjoin([date].[year1], Crossjoin([date].[year1].[month1], [date].[year1]))
			// Hierarchize(Crossjoin([Product].[Color], [Product].[Product Type])) and
			// Crossjoin([Product].[Color], [Product].[Product Type]) are valid			
			while ( currParent != null ) {
				if ( currParent == aChild || currParent == node ) {
					IHierarchy thisHierarchy = this.getHierarchy();
					V5EdgeGroup thisV5EdgeGroup = this.getV5EdgeGroup(0);
					// Takes the first child of each node's first edge group as a V5ValueSet for
					// the message, so both nodes need at least one edge group here.
					V5ValueSet thisV5ValueSet = (V5ValueSet)thisV5EdgeGroup.getChild(0);
					V5EdgeGroup nodeV5EdgeGroup = node.getV5EdgeGroup(0);
					V5ValueSet nodeV5ValueSet = (V5ValueSet)nodeV5EdgeGroup.getChild(0);
					Integer edgeId = v5Edge.getEdgeID();			
					throw new XQERuntimeException(
							XQEMessageKeys.PLN_InvalidHierarchyDistributionOnEdge,
							edgeId.toString(),
							thisHierarchy.getName(),
							thisV5ValueSet.getRefDataItemProperty(),
							nodeV5ValueSet.getRefDataItemProperty());
				}
				currParent = currParent.getParent();
			}
			// addChild sets the moved child's depth to this node's depth plus one, and its subtree
			// follows.
			node.moveChild(aChild, this);
		}

		//move the V5EdgeGroup from node to this
		this.moveV5EdgeGroups(node);
	}

	/**
	 * Put this PatternHierInfoNode into a xml form
	 * @param xmlWriter
	 *            the xmlWriter
	 */
	public void dumpToXML(XMLWriter xmlWriter)
	{
		xmlWriter.beginElement(this.getClass().getSimpleName(), -1);
		String sHierarchy = null;
		if (getHierarchy() != null)
			sHierarchy = getHierarchy().toString();
		// A node without a hierarchy writes a null attribute value.
		xmlWriter.attribute(HIERARCHY, sHierarchy);
		xmlWriter.attribute(DEPTH, getDepth());		
		for (Iterator<PatternHierInfoNode> it = getChildren().iterator(); it.hasNext();)
		{
			it.next().dumpToXML(xmlWriter);
		}
		xmlWriter.endElement();
	}

	/**
	 * Put this PatternHierInfoNode into a xml form (String)
	 */
	public String toString()
	{
		// Each call builds a fresh writer, indented with two spaces, that holds only this node's
		// subtree.
		XMLWriter xmlWriter = new XMLWriter();
		xmlWriter.setIndentString(INDENT_STRING);
		StringWriter stringWriter = new StringWriter();
		xmlWriter.addStream(stringWriter);
		this.dumpToXML(xmlWriter);
		return stringWriter.toString();
	}

	public List<PatternHierInfoNode> getPatternHierInfoNodesAtDepth(int aDepth) {
		List<PatternHierInfoNode> nodesAtDepth = new ArrayList<PatternHierInfoNode>();	
		// The search stops at aDepth, so deeper nodes are never visited, and a node already deeper
		// than aDepth returns an empty list. From a root at depth 0, aDepth 2 yields the
		// grandchildren from left to right.
		if (getDepth() < aDepth) {
			Iterator<PatternHierInfoNode> it = getChildren().iterator();
			while(it.hasNext()){
				PatternHierInfoNode child = it.next();
				List<PatternHierInfoNode> tmpNodesAtDepth = 
					child.getPatternHierInfoNodesAtDepth(aDepth);
				nodesAtDepth.addAll(tmpNodesAtDepth);
			} 
		} else if ( getDepth() == aDepth ) {
			nodesAtDepth.add(this);
		}
		return nodesAtDepth;
	}
	
	/**
	 * Appends to lists the caller supplies, and adds node and hierarchy together, so equal indexes
	 * in the two lists refer to the same node.
	 */
	public void getPatternHierInfoNodesAtDepth(int aDepth,
			List<PatternHierInfoNode> nodesAtDepth, List<IHierarchy> hierarchiesAtDepth) {
		
		if (getDepth() < aDepth) {
			Iterator<PatternHierInfoNode> it = getChildren().iterator();
			while(it.hasNext()){
				PatternHierInfoNode child = it.next();
				child.getPatternHierInfoNodesAtDepth(aDepth, 
						nodesAtDepth, hierarchiesAtDepth);
			} 
		} else if ( getDepth() == aDepth ) {
			nodesAtDepth.add(this);
			hierarchiesAtDepth.add(this.getHierarchy());
		}
	}
	
}
