/*
 * Element and attribute names plus quote and newline strings used by EVirtualNode.toXML;
 * ContentProvider also passes nodeID and nodeLabel to Tree.
 */
package com.ibm.datatools.dwe.emf.node;

public interface INodeConstants {


	/**
	 * XML declarations
	 */
	public final static String NODE_TAG = "node";
	public final static String TREE_DATA_TAG = "treeData";
	public final static String QUOTE = "\"";
	public final static String NEWLINE = "\n";

	/**
	 * Node Attributes declarations
	 *
	 */
	
	public final static String nodeLabel = "nodeLabel";
	public final static String nodeType= "nodeType";
	public final static String orderID= "orderID";
	public final static String nodeID= "nodeID";



}
