package com.norbevia.xqeqte;

/**
 * A node of the query tree on which QTE transformations operate. Each node has access to
 * its children and to its parent.
 */

public interface QTEQueryNode {

    // XML Element/Node name
    public String getNodeTypeName();

    // QTE internal type of the node.
    public int getType();

    // QTE internal type of the node as an Integer.
    public Integer getTypeObject();

    // Access to the id of the node.
    public Integer getId();

    // Number of child nodes.
    public int getNumberChildren();

    // Access to the parent of the node.
    public QTEQueryNode getParent();

    // Access to the children of the node (zero based).
    public QTEQueryNode getChild(int iIndex);

    // Access to the children of the node in zero based array form.
    public QTEQueryNode[] getChildren();

    // Get position (zero based) of the child node.
    public int getPositionOfChild(QTEQueryNode pNode);

    /**
     * Provides access to the descendants of this node which are of the input node type.
     *
     * @param QTENodeType Generic node type, which the caller is interested in.
     * @param deep
     * @return the descendant nodes of the given type.
     */
    public QTEQueryNode[] getDescendantsOfType(int QTENodeType,boolean deep);


	/**
	 * This method deletes the lineage of the node.
	 *
	 * @param bRecursive whether the children should be followed as well.
	 */
    public void deleteLineage(boolean bRecursive);

	/**
	 * Initializes the lineage of the node.
	 *
	 * @param parent Parent node
	 */
    public void initializeLineage(QTEQueryNode parent);

}
