package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTENodeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The node index for XQE.
 */
public class XQENodeIndex extends QTENodeIndex<IXQEQueryNode>
{
    /**
     * Passed as searchDistance, 0 means no depth limit.
     */
    public static final int QUERYTREE_UNLIMITED_DEPTH = 0;
    
    private static final String NODE_ID = "id"; //$NON-NLS-1$

    /**
     * Number of indexed nodes of one type at which searches walk down from the root instead of up
     * from each indexed node.
     */
    private static final int NODE_LIMIT_FOR_DISTANCE_SEARCH = 50;
    
      
    /**
     * Constructor - creates the index.
     */
    public XQENodeIndex ()
    {
       super(0);
    } 
        
    /**
     * This method returns a list of the descendants that match the specified node type and are descended from the specified ancestor.
     *
     * @param theNodeType       The type of node to look for.
     * @param theAncestor       The node to check as the root of the subtree.
     * @param searchDistance    Maximum subtree depth to search.  0 implies all.
     * @return List<IXQEQueryNode>             The list of descendants of the specified node type.
     */
    public List<IXQEQueryNode> getDescendantsOfTypeByDistance(int theNodeType, IXQEQueryNode theAncestor, int searchDistance)
    {
        Collection <IXQEQueryNode> nodes;
        List <IXQEQueryNode> matchingNodes;

        if (theAncestor == null)
        {
            // Returns null, not an empty list, when there is no ancestor.
            return null;
        }     
         
        nodes = getNodesCollectionByType(true, theNodeType);
        // The threshold only applies to unlimited searches. With a limit, each node's upward walk
        // takes at most searchDistance steps.
        if (searchDistance == 0) {
            // Use another approach to avoid checking
        	// all nodes of type to find out if they
        	// have theAncestor
        	//
    		if (nodes.size() >= NODE_LIMIT_FOR_DISTANCE_SEARCH) {
    			matchingNodes = theAncestor.getDescendantsOfTypeOrdered(theNodeType, false);
    		}
    		else {
    			matchingNodes = filterOutByAncestorAndDistance(theAncestor, nodes, searchDistance);   			
    		}
        }
        else { // searchDistance >= 1
        	matchingNodes = filterOutByAncestorAndDistance(theAncestor, nodes, searchDistance);
        }
         
        return matchingNodes;
    }

    private List<IXQEQueryNode> filterOutByAncestorAndDistance(IXQEQueryNode theAncestor,
			Collection<IXQEQueryNode> nodes, int searchDistance) {
		List<IXQEQueryNode> matchingNodes;
		IXQEQueryNode node; 
		IXQEQueryNode parent;
		int j;
		
		matchingNodes = new ArrayList<IXQEQueryNode>();        	
		
		for (IXQEQueryNode n : nodes) {
			node = n;

			// Null entries in the indexed collection are skipped.
			if (node == null) {
				continue;
			}

			// walk up the parents until theAncestor is found or the
			// search distance is reached
			parent = node.getParent();

			// j counts levels above the node: 1 is the direct parent. With searchDistance 2, the
			// parent and grandparent are compared and then the walk stops, so a node matches only
			// when it is at most searchDistance levels below theAncestor.
			j = 1;

			while (parent != null) {
				// Only parents are compared, so theAncestor itself never appears in the result.
				if (parent == theAncestor) {
					matchingNodes.add(node);
					break;
				} else {// if (parent != theAncestor)

					parent = parent.getParent();

					if (searchDistance > 0)
						if (j == searchDistance) {
							break;
						}
					j++;
				}
			}
		}
		
		return matchingNodes;
	}
      
    /**
     * This method fills the specified list of nodes with those that match the specified condition
     * and are descended from the specified ancestor.
     *
     * @param searchDistance    Maximum subtree depth to search.  0 implies all.
     */
    public void getDescendantsForConditionByDistance (Collection<IXQEQueryNode> theList, 
                                                      INodeCondition theCondition,
                                                      IXQEQueryNode theAncestor,
                                                      int searchDistance)
    {
        if (theAncestor == null)
        {
            return;
        }
        
        
        int [] nodeTypes = theCondition.getNodeTypes();
        if (nodeTypes.length == 0) {
            // A condition must name at least one node type. An empty list is treated as an
            // internal error.
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"nodeTypes.length == 0");//$NON-NLS-1$;             
        }
        
        
		// When the condition itself recognizes the ancestor, every indexed node of its types goes
		// to the condition in one call, with no ancestry check; searchDistance is ignored on this
		// branch.
		if (theAncestor.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) &&
				theCondition.isAncestorNode((AbstractMDXNode) theAncestor)) {
			List<IXQEQueryNode> tempList = new ArrayList<IXQEQueryNode>();
			for (int c = 0; c < nodeTypes.length; c++) {
				tempList.addAll(getNonNullNodesCollectionByType(nodeTypes[c]));
			}
			// Drops the ancestor so it is not reported as its own descendant; only its first
			// occurrence is removed.
			tempList.remove(theAncestor);
			theCondition.applies(tempList, theList);
		} else {
			for (int c = 0; c < nodeTypes.length; c++) {
				Collection<IXQEQueryNode> nodes = getNodesCollectionByType(true,
						nodeTypes[c]);
				
				for ( IXQEQueryNode tempNode : nodes ) {
					if ( tempNode == null ) {
						continue;
					}
					
					IXQEQueryNode tempNodeParent = tempNode.getParent();
					
					int j = 1;

					while (tempNodeParent != null) {
						if (tempNodeParent == theAncestor) {
							// The condition is tested only after ancestry within the distance is
							// confirmed.
							if (theCondition.applies(tempNode)) {
								theList.add(tempNode);
							}
							break;
						} else {// if (parent != theAncestor)
							tempNodeParent = tempNodeParent.getParent();
							if (searchDistance > 0)
								if (j == searchDistance) {
									break;
								}
							j++;
						}
					}
				}
			}
		}
    }

      
    /**
     * This method returns a list of the descendants that match the specified node type and are descended from the specified ancestor.
     *
     * @param theNodeType       The type of node to look for.
     * @param theAncestor       The node to check as the root of the subtree.
     * @return List<IXQEQueryNode>             The list of descendants of the specified node type.
     */
    public List <IXQEQueryNode> getDescendantsOfType (int theNodeType, IXQEQueryNode theAncestor)
    {
         return getDescendantsOfTypeByDistance (theNodeType, theAncestor, QUERYTREE_UNLIMITED_DEPTH);
    }
      
    /**
     * This method fills the specified list of nodes with those that match the specified condition and are descended from the specified root.
     *
     * @param theList               Where to fill the descendants.
     * @param theCondition          The condition to test descendants for.
     * @param theAncestor           The node we want to find descendants of.
     */
    public void getDescendantsForCondition (Collection<IXQEQueryNode> theList, 
                                            INodeCondition theCondition, 
                                            IXQEQueryNode theAncestor)
    {
        getDescendantsForConditionByDistance (theList, theCondition, theAncestor, QUERYTREE_UNLIMITED_DEPTH);    
    }
      
      
    /**
     * This method returns a list of the children of the provided ancestor node that match the specified node type.
     *
     * @param theNodeType       The type of node to look for.
     * @param theAncestor       The node to check as parent.
     * @return An array of the children of the specified node type.
     */
    public XQEQueryNode[] getChildrenOfType (int theNodeType, XQEQueryNode theAncestor)
    {
        // A distance of 1 limits the result to direct children.
        List<IXQEQueryNode> children = getDescendantsOfTypeByDistance (theNodeType, theAncestor, 1);
        return children.toArray(new XQEQueryNode[children.size()]);
    }
      
    /**
     * This method returns true if a node of the specified type exists as a descendant of the specified ancestor.
     */
    public boolean nodeTypeIsDescendantOfOtherNode (int theChildType, XQEQueryNode theAncestor)
    {
    	boolean foundNode;

        if (theAncestor == null)
        {
            return false;
        }     

        foundNode = false;

   		Collection<IXQEQueryNode> allNodes = getNodesCollectionByType(true,theChildType);		

   		for ( IXQEQueryNode child : allNodes ) {
   			if ( child != null && child.isAncestor(theAncestor)) {
        		foundNode = true;
        		break;
   			}
   		}

        return foundNode;
    }

    /**
     * Returns, for each indexed node of the specified type, its number of children
     * if it lies in the subtree of theAncestor, else 0.
     * @param theChildType
     * @param theAncestor
     * @return
     */
    public int [] getNumberOfChildrenOfNodesOfTypeInSubtree (int theChildType, XQEQueryNode theAncestor) {
        int [] numChildren;
        int i;

        if (theAncestor == null)
        {
            return null;
        }     


        Collection<IXQEQueryNode> child = getNodesCollectionByType(true,theChildType);		

        // The result is parallel to the collection's iteration order. Null entries still take a
        // slot, with 0, so positions stay aligned.
        numChildren = new int [child.size()];
        i = 0;
        for ( IXQEQueryNode c : child ) {
            if (c == null) {
                numChildren[i++] = 0;
                continue;
            }
        	
            if (c.isAncestor(theAncestor)) {
                numChildren[i++] = c.getNumberChildren();
            }
            else {
                numChildren[i++] = 0;
            }
        }

        return numChildren;
    }

    /**
     * Counts the nodes of the child type in each subtree rooted at a node of the ancestor type.
     * @param theChildType
     * @param theAncestorType
     * @return
     */
    public int [] getNumberOfNodesOfTypeInSubtreesOfType (int theChildType, int theAncestorType)
    {
    	Collection<IXQEQueryNode> list = getNodesByType(theAncestorType);		
        return(getNumberOfNodesOfTypeInSubtrees(theChildType, list));
    }
      
    /**
     * This method returns the array of node counts, one for each subtree, for the specified type.
     *
     * @param theNodeType   Nodes of this type are counted.
     * @param theSubTrees   Subtrees to check.
     * @return              A parallel array of counts of the subtree.
     */
    private int [] getNumberOfNodesOfTypeInSubtrees (int theNodeType, Collection<IXQEQueryNode> theSubTrees) 
    {
        int [] numberOfNodes;
        
        // A null subtree collection yields null rather than an empty array.
        if (theSubTrees == null)
        {
            return null;
        }
        
        numberOfNodes = new int [theSubTrees.size()];
        
   		Collection<IXQEQueryNode> allNodes = getNodesCollectionByType(true,theNodeType);		
   		
   		for ( IXQEQueryNode n : allNodes ) {
   			if ( n  == null ) {
   				continue;
   			}
   			
   			// Each node is counted in at most one subtree: the first root in iteration order that
   			// contains it. If root B lies inside root A and A comes first, nodes under B count
   			// only for A.
   			int j = 0;
   			for ( IXQEQueryNode root : theSubTrees ) {
   				if ( root != null && n.isAncestor(root) ) {
   					numberOfNodes[j]++;
   					break;
   				}
   				j++;
   			}
   		}
         
        return numberOfNodes;
    } 

    /**
	 * Validate the index against the actual query tree given.
	 * 
	 * @param theRoot
	 *            A query or expression tree root.
	 * @param theTrace
	 *            Used to trace the error if one is found.
	 * @return IXQEQueryNode The node causing validation to fail, null if none.
	 */
	public IXQEQueryNode validateIndex(IXQEQueryNode theRoot, XQETrace theTrace) {
		IXQEQueryNode retval;
		IXQEQueryNode retval1;
		IXQEQueryNode retval2;
        
		// Both checks always run so that every mismatch is traced. The index-side failure wins the
		// return value.
		retval1 = validateNodesAreInIndex (theRoot, theTrace);
        retval2 = validateNodesAreInTree (theRoot, theTrace);
        
        if (retval1 == null) {
            retval = retval2;
        }
        else {
            retval = retval1;
        }
				
		return retval;
	}

	private IXQEQueryNode validateNodesAreInIndex(IXQEQueryNode theNode,
			XQETrace theTrace) {
		IXQEQueryNode retval;
		IXQEQueryNode[] children;
		int i;

		retval = null;

		children = theNode.getChildren();
		if (children != null) {
			for (i = 0; i < children.length; ++i) {
				// Recursion continues after a failure so every missing node is traced. A missing
				// node overrides any failure reported by its children.
				IXQEQueryNode childRetval = validateNodesAreInIndex(children[i], theTrace);
				if (retval == null) {
					retval = childRetval;
				}
			}
		}

		boolean found = containsNodeById(theNode.getId());
			
		// A node with no parent, the tree root, is not required to be in the index.
		if (theNode.getParent() != null && found == false) {
			theTrace.beginElement("nodeInTreeNotInIndex", -1);
			theTrace.attribute(NODE_ID, theNode.getId());
			theTrace.endElement();
			retval = theNode;
		}

		return retval;
	}	    
    
    /**
     * Validate that every node in the index is in the given query tree.
     *
     * @param   theNode     A query or expression tree root.
     * @param   theTrace    Used to trace the error if one is found.
     * @return  IXQEQueryNode    The node causing validation to fail, null if none.
     */
    private IXQEQueryNode validateNodesAreInTree (IXQEQueryNode theNode, XQETrace theTrace)
    {
        IXQEQueryNode retval = null;

        // There is no early exit, so all stray indexed nodes are traced and the last one found is
        // returned.
        for (IXQEQueryNode indexedNode : getNodesById()) {
            // check if every node in the index is in the tree.
            if (indexedNode.isAncestor(theNode) == false) {
                theTrace.beginElement("nodeInIndexNotInTree", -1); //$NON-NLS-1$
                theTrace.attribute(NODE_ID, indexedNode.getId());
                theTrace.endElement();
                retval = indexedNode;
            }
        }
        
        return retval;
    }
       
    /**
	 * Checks if a descendant of the specified type exists.
	 * 
	 * @param theRootNode
	 *            The node to start the search from.
	 * @param theNodeType
	 *            The type of the node to search for.
	 * @param theCheckSelf
	 *            True if we should test if theRootNode is of the specified
	 *            type.
	 * @return <code>true</code> if a node of the specified type exists,
	 *            else <code>false</code>.
	 */
	public boolean hasDescendantOfType(IXQEQueryNode theRootNode,
			int theNodeType, boolean theCheckSelf) 
	{
		if (theRootNode == null)
			return false;

		// Handled here because the upward walk below compares only parents, never the node itself.
		if (theCheckSelf)
		{	if (theRootNode.getType() == theNodeType)
				return true;
		}
		
		boolean found = false;
		Collection<IXQEQueryNode> nodes = getNodesCollectionByType(true, theNodeType);		

		if ( nodes == null || nodes.size() == 0 ) {
			return false;
		}
		
		// For large type populations the tree is searched from the root instead. The smaller path
		// walks up each node's parents without a depth limit.
		if (nodes.size() >= NODE_LIMIT_FOR_DISTANCE_SEARCH) {
			found = theRootNode.getFirstDescendantOfTypeOrdered(theNodeType, theCheckSelf) != null;
		}
		else {
			for ( IXQEQueryNode n : nodes ) {
				if ( n == null ) {
					continue;
				}
				
				IXQEQueryNode parentNode = n.getParent();
				
				while (parentNode != null) {
					if (parentNode == theRootNode) {
						found = true;
						break;
					}
					
			        parentNode = parentNode.getParent();
			    }
			}
		}
		return found;
	}
}
