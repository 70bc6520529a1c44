package com.ibm.cognos.aurora.core.expert.ast;

import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface IXQEQueryNode {

    // Value returned by isValidPlannedQuery if the tree is structurally valid
    public static final int VALID_PLANNED_QUERY = -1;
    // Value used by detach or exchange when the child position is unspecified
    public static final int CHILD_POSITION_UNSPECIFIED = -1;

    /**
     * Get a string containing the type of the node.
     * 
     * @return String type name
     */
    public String getNodeTypeName();

    /**
     * Get the type for the node.
     * 
     * @return the type as a int
     */
    public int getType();

    /**
     * Get id, is kept in sync with the type, it stays as an integer to save on reallocation of objects.
     * 
     * @return Integer id of node
     */
    public Integer getId();

    /**
     * Get type but in the form of an Integer object
     * 
     * @return Integer type of node
     */
    public Integer getTypeObject();

    /**
     * Set new node id, used in the case where the type may change.
     */
    public void setNodeId(Integer id);

    /**
     * Set the planning environment on the node for later use
     * 
     */
    public void setPlanningEnvironment(PlanningEnvironment env);

    /**
     * Set a value on a generically defined property.
     */
    public void setPropertyValue(String propertyName, Object value);

    /**
     * Set the parent node for the given node, replacing parent if there already is one. No sanity checking is done to make sure the new parent in fact owns the node. It is assumed this is handled elsewhere
     * 
     * @param parent
     *            new node to make parent
     */
    public void setParent(IXQEQueryNode parent);

    /**
     * Get the number of children that the node has.
     * 
     * @return number of children owned by this node
     */
    public int getNumberChildren();

    /**
     * Get the number of children of the given type.
     * 
     * @param type
     * @return number of children of the given type.
     */
    public int getNumberChildrenOfType(int type);

    /**
     * Get the number of children with type in the provided int array, sorted.
     * 
     * @param types
     *            int array of types, sorted
     * @return int number of children of those types.
     */
    public int getNumberChildrenOfTypes(int[] types);

    /**
     * Get the number of nodes below this node in the tree.
     * 
     * @return int number of nodes
     */
    public int getNumberNodes();

    /**
     * Get the number of children that are of the given category
     * 
     * @param category
     * @return int number of children of the given category
     */
    public int getNumberChildrenOfCategory(int category);

    /**
     * Get the parent node for the node.
     * 
     * @return IXQEQueryNode parent node, null if no parent
     */
    public IXQEQueryNode getParent();

    /**
     * Get the child at the given index
     * 
     * @param index
     *            the index of the child to retrieve
     * @return the child
     */
    public IXQEQueryNode getChild(int index);

    /**
     * Get all children of the node as an array. Shouldn't be used if only
     * one specific child is needed as it constructs an array.
     * 
     * @return IXQEQueryNode[] array of all children owned by node
     */
    public IXQEQueryNode[] getChildren();

    /**
     * Get iterator over child nodes.
     * 
     * @return Iterator containing all child nodes.
     */
    public Iterator<IXQEQueryNode> getChildrenIterator();

    /**
     * If there is more than one child of the given type then the length of the array is the number of children of that type and the elements are ordered by their node ID, otherwise let a call to getChild suffice.
     * 
     * @param type
     * @return Array of child nodes of the given type
     */
    public IXQEQueryNode[] getChildrenOfTypeOrdered(int type);

    /**
     * Get decendants of the given type. Note: Depending upon the structure of the tree this could perform a complete travel of it.
     * 
     * @param type
     *            int type of descendants
     * @param returnParent
     *            boolean should the parent matching the descendant be returned.
     * @return IXQEQueryNode[] array of descendants of the given type
     */
    public IXQEQueryNode[] getDescendantsOfType(int type, boolean returnParent);

    /**
     * Get an array of all descendants that have a type that is in the passed in array.
     * 
     * @param types
     * @param returnParent
     * @return Array of child nodes that are of one of the given types
     */
    public IXQEQueryNode[] getDescendantsOfTypes(int[] types, boolean returnParent);

    /**
     * Get descendants of the given type but only traverse the given depth
     * 
     * @param type
     * @param returnParent
     * @return IXQEQueryNode[] array of descendants of that type
     */
    public IXQEQueryNode[] getDescendantsOfType(int type, boolean returnParent, int depth);

    /**
     * Get descendants of the types passed in traverse upto the given depth
     * 
     * @param types
     * @param returnParent
     * @return List of nodes of the given types in the first depth levels
     */
    public IXQEQueryNode[] getDescendantsOfTypes(int[] types, boolean returnParent, int depth);

    /**
     * Returns an ordered list of descendents anywhere in the expression that are of the specified type.
     * 
     * @param type
     * @param returnParent
     *            If true, return the parent when a descendent is found.
     * @return List of all descendents rooted at this expression of the given type
     */
    public List<IXQEQueryNode> getDescendantsOfTypeOrdered(int type, boolean returnParent);

    /**
     * Returns an ordered list of descendants of an expression that are of any of the given types.
     * 
     * @param types
     * @param returnParent
     * @return ordered list
     */
    public List<IXQEQueryNode> getDescendantsOfTypesOrdered(int[] types, boolean returnParent);

    /**
     * Return the decendants of an expression (excluding the current node) of the given type where the query node index has depth levels to the current node
     * 
     * @param type
     * @param depth
     * @return List of descendant of the given type
     */
    public List<IXQEQueryNode> getDescendantsOfTypeOrdered(int type, int depth);

    /**
     * Returns an ordered list of first descendents anywhere in the expression that are of the specified type.
     * 
     * @param type
     * @param returnParent
     *            If true, return the parent when a descendent is found.
     * @return List of the first descendants the given type
     */
    public List<IXQEQueryNode> getFirstDescendantsOfTypeOrdered(int type, boolean returnParent);

    /**
     * This method is designed to work without an index and return the first descendant of the given type
     * 
     * @param type
     * @param returnParent
     * @return First descendant of the given type
     */
    public IXQEQueryNode getFirstDescendantOfTypeOrdered(int type, boolean returnParent);

    /**
     * Returns the first matching instance of the specified category.
     * 
     * @param category
     * @param returnParent
     * @return IXQEQueryNode node for first descendant in depth-first matching the category
     */
    public IXQEQueryNode getFirstDescendantOfCategory(int category, boolean returnParent);

    /**
     * Get the first child of the given type
     * 
     * @param type
     * @return First child of this node with the given type
     */
    public IXQEQueryNode getFirstChildByType(int type);

    /**
     * Get first child node that doesn't match the given category, null child if not found.
     * 
     * @param category
     * @return Return the first child without the given category
     */
    public IXQEQueryNode getFirstChildNotOfCategory(int category);

    /**
     * Get the cost metric for this node only.
     * 
     * @return int cost of this node
     */
    public int getNodeCostMetric();

    /**
     * Get theoretical cost metric for this node. This is minimal and used for non-fused operators only. Should be overriden in subclasses as needed.
     * 
     * @return theoretical cost of the expression rooted at this node
     */
    public int getCostMetric();

    /**
     * Get an array of the children of a node of a given type.
     * 
     * @param type
     * @return All children of this node that have the given node type
     */
    public IXQEQueryNode[] getChildrenOfType(int type);

    /**
     * Get an array of the children of a node of a given array of types.
     * 
     * @param types
     *            an array of integer types
     * @return an array of child nodes
     */
    public IXQEQueryNode[] getChildrenOfTypes(int[] types);

    /**
     * Get an array of the children of a node of a given array of types. Array returned is sorted by type.
     * 
     * @param types
     *            an array of integer types. Must be sorted.
     * @return an array of child nodes ordered by types
     */
    public IXQEQueryNode[] getChildrenOfTypesOrdered(int[] types);

    /**
     * Get an array of the children of a node of a given category.
     * 
     * @param category
     * @return All children of the given category
     */
    public IXQEQueryNode[] getChildrenOfCategory(int category);

    /**
     * Returns an array of descendents whose category matches the specified category. If returnParent is <code>true</code> then the parents of the matched descendents
     * are returned, otherwise the actual descendents are returned. An attempt is made to return the results in document-oriented order, but this is not
     * guaranteed.
     * 
     * @param category
     *            Category to search for
     * @param returnParent
     *            Should the array be filled with IQueryNode or IQueryNode.Parent instances?
     * @return All descendants of this node in document ordered list
     */
    public List<IXQEQueryNode> getDescendantsOfCategory(int category, boolean returnParent);

    /**
     * Returns an ordered list of descendents anywhere in the expression that are of the specified category.
     * 
     * @param category
     *            Category to search for
     * @param returnParent
     *            If true, return the parent when a descendent is found.
     * @return Ordered list of descendants of the category
     */
    public List<IXQEQueryNode> getDescendantsOfCategoryOrdered(int category, boolean returnParent);

    /**
     * Gets the closest ancestor of type matching nodeType
     * 
     * @param nodeType
     * @return Ancestor of this node of the given type
     */
    public IXQEQueryNode getAncestorOfType(int nodeType);

    /**
     * Gets all ancestors of type matching nodeType
     * 
     * @param nodeType
     * @return Array of ancestor nodes of the given type
     */
    public IXQEQueryNode[] getAncestorsOfType(int nodeType);

    /**
     * Returns whether this node definitely falls inside the given scope.
     * 
     * @param scopeLow
     * @param scopeHigh
     * @return true if node falls within scope given
     */
    public boolean isWithinScope(int scopeLow, int scopeHigh);

    /**
     * Get an array of the categories that are allowed as children of the this node
     * 
     * @param childNumber
     * @return List of node categories that are legal as child
     */
    public int[] getRequiredCategoriesForChildAtIndex(int childNumber);

    /**
     * Get the index of the given child.
     * 
     * @param child
     *            descendant to return the position for
     * @return the position of child, -1 if not found.
     */
    public int getPositionOfChild(IXQEQueryNode child);

    /**
     * Return the positional index of the subtree under which a given descendant occurs
     * 
     * @param descendant
     * @return position of descendant
     */
    public int getSubtreeIndexForDescendant(IXQEQueryNode descendant);

    /**
     * Return the properties of the node, using the map in this case in order to give more control over how data structures are constructed.
     * 
     * @return Map containing properties of node
     */
    public Map<String, Object> getProperties();

    /**
     * Get the value of the property for the given name.
     * 
     * @param name
     * @return Object value corresponding to value in map
     */
    public Object getPropertyValue(String name);

    /**
     * Remove property by name.
     * 
     * @param name
     */
    public void removeProperty(String name);

    /**
     * Get the value associated to the given property as a boolean. Will throw a runtime exception if there is no property, or the property can't be cast to boolean
     * 
     * @param name
     * @return Boolean value from map
     */
    public Boolean getBooleanPropertyValue(String name);

    /**
     * Get the value associated to the given property as an int. Will throw a runtime exception if there is no property, or the property can't be cast to int
     * 
     * @param name
     * @return Integer value from map
     */
    public Integer getIntegerPropertyValue(String name);

    /**
     * Get the value associated to the given property as a float. Will throw a runtime exception if there is no property, or the property can't be cast to float
     * 
     * @param name
     * @return Float value from map
     */
    public Float getFloatPropertyValue(String name);

    /**
     * Get the value associated to the given property as a double. Will throw a runtime exception if there is no property, or the property can't be cast to double
     * 
     * @param name
     * @return Double value from map
     */
    public Double getDoublePropertyValue(String name);

    /**
     * Get the property value as XML from the map, the property value if of the form IXQEProperty. Will throw a runtime exception if there is no property, or the property
     * can't be cast to IXQEProperty.
     * 
     * @param name
     * @return String XML representation of property value.
     */
    public String getPropertyValueAsXML(String name);

    /**
     * Get the minimum number of children for the given node and it's subclass
     * 
     * @return int minimum number of children
     */
    public int getMinimumNumberChildren();

    /**
     * Returns true if this node is of the specified category.
     * 
     * @param category
     * @return boolean true if this node is of the specified category.
     */
    public boolean isOfCategory(int category);

    /**
     * Determine whether or not this query node exists within the provided list of categories.
     * 
     * @param categories
     * @return true is this node is of one of the provided categories.
     */
    public boolean isOfCategories(int[] categories);

    /**
     * Return true if this node is any one of the provided node types.
     * 
     * @param types
     * @return true is this node is of one of the provided node types.
     */
    public boolean isOfTypes(int[] types);

    /**
     * Is this node the parent of the given node
     * 
     * @param child
     * @return true if given node is a child of this node
     */
    public boolean isParentOf(IXQEQueryNode child);

    /**
     * Is this node the parent of the given node of the given type
     * 
     * @param types
     * @return true if this node is the parent of a node of one of the given types
     */
    public boolean isParentOfTypes(int[] types);

    /**
     * Is this node just along the parent axis chain from the given node
     * 
     * @param ancestor
     * @return true if the given node is an ancestor of this node
     */
    public boolean isAncestor(IXQEQueryNode ancestor);

    /**
     * Determines if this node is a descendant of the child at childIndex node of nodeType.
     * 
     * @param childIndex
     * @param nodeType
     * @return true if this is a descendant of the given node
     */
    public boolean isDescendantOfChildAtIndexForNodeOfType(int childIndex, int nodeType, boolean allowSameChild);

    /**
     * Check to see if this node is a descendant of a node anywhere in the given subtree
     * 
     * @param node
     * @param subtreeIndex
     * @return true if descendant of ancestor
     */
    public boolean isDescendantOfNodeInSubtree(IXQEQueryNode node, int subtreeIndex);

    /**
     * Determine if this node is a descendant of the child specified at childIndex for the node of the given category
     * 
     * @param childIndex
     * @param category
     * @return true if this node is a descendant of the given category node
     */
    public boolean isDescendantOfChildAtIndexForNodeOfCategory(int childIndex, int category, boolean allowSameChild);

    /**
     * Traverses up the tree and returns the first ancestor of any of the node types passed. returns null if none exist.
     */
    public IXQEQueryNode getAncestorOfTypes(int[] types);

    /**
     * Traverses up the tree and returns all ancestors of any of the node types passed. returns empty array if none exist. Note that if this node is of the same type as one of the ones passed in the array it will be returned.
     */
    public IXQEQueryNode[] getAncestorsOfTypes(int[] types);

    /**
     * Returns the nearest ancestor of the given category, walking up the parent chain.
     */
    public IXQEQueryNode getAncestorOfCategory(int category);

    /**
     * Traverses up the tree until it finds a node whose category is in the passed in array
     */
    public IXQEQueryNode getAncestorOfCategories(int[] categories);

    /**
     * Traverses up the tree and returns all ancestors with the category
     */
    public IXQEQueryNode[] getAncestorsOfCategory(int category);

    /**
     * Traverses up the tree and returns all ancestors with category that is in the passed in array
     */
    public IXQEQueryNode[] getAncestorsOfCategories(int[] categories);

    /**
     * Add the child to end of array of child nodes.
     * 
     * @param child
     *            IXQEQueryNode optional child node
     */
    public void addChildNonIndexed(IXQEQueryNode child);

    /**
     * Add the child to end of array of child nodes.
     * 
     * @param child
     *            IXQEQueryNode optional child node
     */
    public void addChild(IXQEQueryNode child);

    /**
     * Add the child to the given child position. Throw exception if position is wrong. Good for descendant creation like QueryExpression.
     * 
     * @param child
     *            IXQEQueryNode optional child node
     * @param position
     *            position to insert child in children array
     */
    public void addChild(IXQEQueryNode child, int position);

    /**
     * Add array of children to the given child position. Throw exception if position is wrong. Good for descendant creation like QueryExpression.
     * 
     * @param children
     *            IXQEQueryNode child nodes
     * @param position
     *            position to insert children in children array
     */
    public void addChildren(IXQEQueryNode[] children, int position);

    /**
     * Add the child before the given sibling node. If sibling not found, child is added at end of children array. Not particularly efficient, only used for sorting nodes of same type who's order is to be preserved.
     * 
     * @param child
     *            IXQEQueryNode optional child node
     * @param sibling
     *            Sibling node to place child node before
     */
    public void addChildBeforeNode(IXQEQueryNode child, IXQEQueryNode sibling);

    /**
     * Add the child after the given sibling node. If sibling not found, child is added at end of children array. Not particularly efficient, only used for sorting nodes of same type who's order is to be preserved.
     * 
     * @param child
     *            IXQEQueryNode optional child node
     * @param sibling
     *            Sibling node to place child node after
     */
    public void addChildAfterNode(IXQEQueryNode child, IXQEQueryNode sibling);

    /**
     * Sets or replaces a child in the query tree
     * <p>
     * Important: Set the parent of the child such that generated XQE has the
     * correct syntax.
     * 
     * @param child
     */
    public void setChild(IXQEQueryNode child);

    /**
     * Detach node from it's parent.
     * 
     * @return IXQEQueryNode parent that this node was detached from
     */
    public IXQEQueryNode detach();

    /**
     * Remove all children from the node
     */
    public void detachChildren();

    /**
     * Remove the given child from the node.
     * 
     * @param child
     * @return the child detached from this node, not the parent that was removed
     */
    public IXQEQueryNode detachChild(IXQEQueryNode child);

    /**
     * Detach child from the given position, return child that is detached.
     * 
     * @param position
     * @return child detached from the given position, returns the child not the parent that was removed
     */
    public IXQEQueryNode detachChild(int position);

    /**
     * Detach the first child of the node, convenience call. Costs about an extra method call for simplification
     * 
     * @return the first child of this node
     */
    public IXQEQueryNode detachFirstChild();

    /**
     * Detach the second child of the node, convenience call. Costs about an extra method call for simplification
     * 
     * @return the second child of this node
     */
    public IXQEQueryNode detachSecondChild();

    /**
     * Remove all children at all positions except the given one.
     * 
     * @param position
     *            the position of the one child of this node that will not be detached
     */
    public void detachChildrenExceptAtPosition(int position);

    /**
     * Remove all children except first child.
     */
    public void detachChildrenExceptFirst();

    /**
     * Extract this node and it's descendants from it's parent. Keep node alive so that it can be rejoined to the statement or subquery at a later stage.
     * 
     * @return the extracted node
     */
    public IXQEQueryNode extract();

    /**
     * Replaces the oldChild node by newChild node and returns replaced node or null if nothing was replaced.
     * 
     * @param oldChild
     *            node to be replaced by the newChild
     * @param newChild
     *            this is the node used to replace the oldChild
     * @param clearReferences
     *            If oldChild should have it's references cleared when it has been detached.
     * @return IXQEQueryNode child that has been replaced
     */
    public IXQEQueryNode exchangeChildNode(IXQEQueryNode oldChild, IXQEQueryNode newChild, boolean clearReferences);

    /**
     * Replaces the oldChild node by newChild node but conserves references in the old child Note: Returns child that has been replaced.
     */
    public IXQEQueryNode exchangeChildNode(IXQEQueryNode oldChild, IXQEQueryNode newChild);

    /**
     * Clear references in the old query node and replace this node with the argument node in the query node tree and the node index. This is usually used when either this node's parent needs to be replaced by this node or when
     * this node needs to replace this node's children. The query node tree structure may not be consistent when this method ends e.g. this node's parent still points to this node as their child. Information about
     * references is transfered from this node to the argument node.
     * 
     * @param node
     *            Node to switch with this
     * @param clearReferences
     *            If this should have it's references cleared when it is detached
     * @return IXQEQueryNode original "this" node
     */
    public IXQEQueryNode exchange(IXQEQueryNode node, boolean clearReferences);

    /**
     * Clear references in the old query node and replace this node with the argument node in the query node tree and the node index. This is usually used when either this node's parent needs to be replaced by this node or when
     * this node needs to replace this node's children. The query node tree structure may not be consistent when this method ends e.g. this node's parent still points to this node as their child. Information about
     * references is transfered from this node to the argument node.
     * 
     * @param node
     *            Node to replace this node with
     * @return IXQEQueryNode Node this has been replaced with
     */
    public IXQEQueryNode exchange(IXQEQueryNode node);

    /**
     * Move the node to the given target node, it will rejoin this node with it's descendent from the target node, remove the target node completely. It will remove all the parent information from the target. Target
     * should be a descendant.
     * 
     * @param descendantTarget
     *            target descendant node to move this node's descendants to
     */
    public void move(IXQEQueryNode descendantTarget);

    /**
     * Move the node to the given target node at the given target position, it will rejoin this node with it's descendent from the target node, remove the target node completely. It will remove all the parent
     * information from the target. Target should be a descendant.
     * 
     * @param targetNode
     *            target node
     * @param position
     *            for descendants of target to come into
     */
    public void move(IXQEQueryNode targetNode, int position);

    /**
     * Move this node to be the child of the target node, nullify the children of this node. Move the children of the target into this node. Essentially switch the nodes in the tree without changing the positions.
     * 
     * @param target
     */
    public void moveNodeOnly(IXQEQueryNode target);

    /**
     * Move this node to be the child of the target node in the given child position, nullify the children of this node. Move the children of the target into this node.
     * Essentially switch the nodes in the tree without changing the positions.
     * 
     * @param target
     * @param position
     */
    public void moveNodeOnly(IXQEQueryNode target, int position);

    /**
     * Insert the passed in node as a new parent to the node. Switch the node with it's parent.
     * 
     * @param newParent
     */
    public void insertParent(IXQEQueryNode newParent);

    /**
     * Determine if this node and expression rooted by this node is syntactically the same as the expression rooted by the other node, includes properties of nodes
     * 
     * @param other
     * @return true if these two nodes are the same expressions
     */
    public boolean isSameExpression(IXQEQueryNode other);

    /**
     * Get list of properties that are syntax important in the node. These properties are used to do equality and serialization
     * of the expression in exactly the same way.
     * 
     * @return list of syntax properties
     */
    public String[] getSyntaxProperties();

    /**
     * Check if node's children are not valid. This method imposes a certain order checking on the checking of property and child rules, so shouldn't be used liberally as shortcuts like this could allow constraints that do
     * not comply with the syntax
     * 
     * @return True if node does NOT have proper children or node is a parameter that needs constraint checking
     */
    public boolean validateChildCategories();

    /**
     * Delete the query node and it's descendants from the planning environment AST. Do clean up, delete child reference, parent, etc. After this method call, node can be garbage collected.
     * 
     * @param autoCommit
     *            if the whole lineage should be freed
     */
    public void deleteLineage(boolean autoCommit);

    /**
     * In the case of an existing AST when getting handed a node to fit into, need to fill out lineage if not already done. This is different to the normal node construction to handle updating of the node index.
     * 
     * @param parent
     *            Parent node of the subtree to properly initialize the lineage information
     */
    public void initializeLineage(IXQEQueryNode parent);

    /**
     * Setting node index for nodes of the AST so that they can properly clean up after themselves when deleting their lineage.
     * 
     * @param index
     *            XQENodeIndex to use for AST
     */
    public void setNodeIndex(XQENodeIndex index);

    /**
     * Copy content from this node to another node.
     * 
     * @param factory
     *            node factory for nodes that are copied from the original nodes
     * @param destination
     *            target node for the copy
     */
    public void copyContentTo(IXQENodeFactory factory, IXQEQueryNode destination);

    /**
     * Dump node and all parents to trace for debug purposes.
     * 
     * @param trace
     *            Target trace to write node and lineage
     */
    public void dumpLineage(XQETrace trace);

    /**
     * This method writes a formatted XML representation of the expression on the XMLWriter.
     * 
     * @param writer
     *            XMLWriter Stream to write formatted XQE
     */
    public void writeFormattedXML(XMLWriter writer);

    /**
     * Format the current node and descendants as text.
     * 
     * @param output
     *            output StringBuilder to write formatted text.
     */
    public void writeFormattedText(StringBuilder output);

    /**
     * Do a writeFormattedText on the expression and writes it to the System out stream
     */
    public void writeFormattedText();

    /**
     * Throw a runtime exception, the AST has reached an illegal state. Do some formatting and add the XQE for the expression if it isn't too long, or add the node information if it is too long.
     * 
     * @param location
     *            Location in the tree where the failure is, helps debugging by seeing what had been successfully done with the tree.
     */
    public void throwInternalError(String location);

    /**
     * Evaluate the tree to see if it has a valid structural arrangement. This should be done before generating code. If invalid the method returns the first node that is invalid
     * 
     * @return Return the id of first invalid node found or valid query flag (-1)
     */
    public int isValidPlannedQuery();

    /**
     * Dump expression like writeFormattedText to trace outputs, with class information
     * 
     * @param trace
     */
    public void dump(XQETrace trace);

    /**
     * Dump expression like writeFormattedText to trace outputs, with class information. In the case of error boolean it will add info about errors that were found.
     * 
     * @param trace
     *            Target output trace
     * @param dumpStatus
     *            includes status information in dump like invalid tree
     */
    public void dump(XQETrace trace, boolean dumpStatus);

    /**
     * Dump expression like writeFormattedText to string containing class information.
     * 
     * @return String containing debug dump of expression
     */
    public String dumpToString();

    /**
     * Dump expression like writeFormattedText to string containing class information, and message if tree is invalid
     * 
     * @return String containing debug dump of expression
     */
    public String dumpToString(boolean dumpStatus);

    /**
     * Outputs a formatted XML representation of the query to the given trace.
     */
    public void dumpFormattedXMLQuery(XQETrace trace);

    /**
     * Flag to indicate if the node is part of a query or not.
     * 
     * @return true if the node is contained in an AST
     */
    public boolean isQueryNode();

    /**
     * Sets the node as root of a subtree and gives it a name to use as well as location index of where it should
     * go in the query tree.
     * 
     * @param subtreeRef
     *            String name of the subtree, "" no name
     * @param subtreeDefinition
     *            String reference name of the subtree
     * @param targetIndex
     *            int location index of where the subtree goes
     */
    public void setAsRootOfSubtree(String subtreeRef, String subtreeDefinition, int targetIndex);

    /**
     * Set the query node to be the root of the subtree, with given reference name and subtree definition name wanting put in auto-generated location index where there is only one child.
     * 
     * @param subtreeRef
     *            String name of the subtree, "" no name
     * @param subtreeDefinition
     *            String reference name of the subtree
     */
    public void setAsRootOfSubtree(String subtreeRef, String subtreeDefinition);

    /**
     * Call this node when the subtree definition is actually inlined in the XQE tree rather than as subtree.
     */
    public void removeSubtreeDefinition();

    /**
     * Determine if node is the root of a subtree.
     * 
     * @return true if this node is the root of a subtree.
     */
    public boolean getIsRootOfSubtree();

    /**
     * The parameter i is the child index, used as in isDescendantOfChildAtIndexForNodeOfType.
     */
    public IXQEQueryNode getParentWhereDescendantOfChildAtIndexForNodeOfType(int i, int type, boolean allowSameChild);

    /**
     * This throws instead of returning the boolean that validateChildCategories gives.
     */
    public void throwOnInvalidChildCategories();

    /**
     * Mark this node as visited.
     */
    public void nodeVisited();

    /**
     * Add nodes to the main index of the plan, used during construction to put nodes into lineage of the graph
     */
    public void addToIndex();

    /**
     * Remove node from main index of the query plan and have it returned to the node cache.
     */
    public void removeFromIndex();

    /**
     * Create list for lineage for line as higher in the tree it is for node.
     * 
     * @return ArrayList of nodes from top node to this node in lineage
     */
    public ArrayList<IXQEQueryNode> getLineage();

    /**
     * Resolve values of declared properties on this node that are references to other nodes
     * 
     * @param replacements
     */
    public void resolveValueOfQueryNodeProperties(Map<IXQEQueryNode, IXQEQueryNode> replacements);

    /**
     * Does node have descendant of the given type, faster short circuit method that doesn't use attached index.
     * 
     * @param type
     * @param includeSelf
     *            does the self node count as a decdendant
     * @return true if node has a descendant of the given type
     */
    public boolean hasDescendantOfType(int type, boolean includeSelf);

    /**
     * Does node have a child of the given type
     * 
     * @param type
     * @return true if node has a child of the given type
     */
    public boolean hasChildOfType(int type);

    /**
     * Save the current of node type for later restoration if necessary
     * 
     * @param type
     *            to save
     */
    public void saveNodeType(int type);

    /**
     * return the saved node type.
     * 
     * @return saved node type
     */
    public int getNodeType();
}
