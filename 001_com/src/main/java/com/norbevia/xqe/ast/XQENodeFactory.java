package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEQueryNode;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the base XQENodeFactory implementation class.
 * 
 * <p>
 * 
 * createNode() sets the ID, the planning environment and the node type of the new node.
 * 
 */
public abstract class XQENodeFactory implements IXQENodeFactory

{    
    // The node ID generator used by this object.
    protected XQEIDGenerator mIdGenerator;
    
    // planning environment this node belongs to
	protected IPlanningEnvironment environment;
	
    protected XQETrace mTrace;
    
    /**
     * createNode() sets the ID, the planning environment and the node type of the new node.
     */
   public final IXQEQueryNode createNode (int nodeType)
    {
        IXQEQueryNode newNode = componentCreateNode(nodeType);
        if (newNode != null){
            // An ID is drawn only when the subclass returns a node; an unsupported type returns
            // null and uses no ID. The ID generator and environment must be set before the first
            // call.
            newNode.setNodeId(mIdGenerator.getNextID());
            newNode.setPlanningEnvironment(environment);
            newNode.saveNodeType(nodeType);
        }
        return newNode;
    }   
   
   /**
    * Same steps as createNode(int).
    */
   public final IXQEQueryNode createXNode(int theNodeType)
   {
		IXQEQueryNode newNode = componentCreateNode(theNodeType);
		if (newNode != null){
		    newNode.setNodeId(mIdGenerator.getNextID());
		    newNode.setPlanningEnvironment(environment);
		    newNode.saveNodeType(theNodeType);
		}
		
		return newNode; 
   }
    
    protected abstract IXQEQueryNode componentCreateNode(int nodeType);
    
    /**
     * The base factory creates nothing by class name and always returns null.
     */
    public IXQEQueryNode createNode(String theClassName)
    {
    	return null;
    }
    
    public IXQEQueryNode createNodeByName(String theClassName)
    {
    	return null;
    }
    
    public IXQEQueryNode createNode(int theNodeType, IXQEQueryNode theSource)
    {
	   	IXQEQueryNode newNode;
	   	
    	newNode = createNode(theNodeType);
    	
		// The source is cast to XQEBaseQueryNode, so any non-null source must be one.
		if (theSource != null)
		{
			((XQEBaseQueryNode)theSource).copyLineageToNode(newNode);
		}
		
       return newNode; 
    }

    /**
     * Get the index associated with this factory.
     * 
     * @return XQENodeIndex The index.
     */
    public XQENodeIndex getNodeIndex()
    {
        // Needs setPlanningEnvironment to have been called first.
        return this.environment.getNodeIndex();   	
    }
    
    /**
     * Set the planning environment given to the nodes created by this object.
     * 
     * @param theEnvironment	The planning environment to use.
     */
    public void setPlanningEnvironment (IPlanningEnvironment theEnvironment)
    {
		this.environment = theEnvironment;
    }
    
	public void setTrace(XQETrace theTrace) 
	{
		this.mTrace = theTrace;
	}    
  
    /**
     * deepCopyNode() executes a deep copy of the node, and twins parent-child 
     * names and links only, with all other information regarding links and 
     * connections copied within each resulting node.
     * 
     * @param theNodeToCopy
     *              the subtree rooted at this node will be copied.
     * @return <code>IXQEQueryNode</code>
     *              the output is the root of the subtree copied (a clone node) 
     *              from source. The internal links among nodes are also cloned.
     */
    public IXQEQueryNode deepCopyNode(IXQEQueryNode theNodeToCopy) 
	{
    	Map<IXQEQueryNode , IXQEQueryNode> mapOriginalToNew = new HashMap<IXQEQueryNode , IXQEQueryNode>();
    	
    	// The map is complete only once this returns. Both the reference rewiring and the property
    	// resolution below depend on every node of the subtree, root included, being a key.
    	IXQEQueryNode copiedNode = deepCopyNode(theNodeToCopy, mapOriginalToNew);
    	
    	//Need to consider node reference & definition
        for(Map.Entry<IXQEQueryNode , IXQEQueryNode> origToNewEntry :  mapOriginalToNew.entrySet()){
        	IXQEQueryNode originalRef = origToNewEntry.getKey();
        	if(originalRef instanceof IXQEReference)
        	{
        		IXQEQueryNode newDef = mapOriginalToNew.get(((IXQEReference)originalRef).getDefinition());
        		if(newDef != null)
        			((IXQEReference)origToNewEntry.getValue()).setDefinition(newDef);        		
        	}      	
        }

        //need to consider node object in property. 
        copiedNode.resolveValueOfQueryNodeProperties(mapOriginalToNew);
        
		return copiedNode;
	}
    
    /**
     * copy the <code>theNodeToCopy</code> and its subtree.
     * This is a recursive method.
     * 
     * @param theNodeToCopy   the subtree rooted at this node will be copied.
     * @param theOldToNewMap   For keeping new/old IXQEQueryNode pair to remove duplicate
     * @return    the copied root node
     */
    private IXQEQueryNode deepCopyNode(IXQEQueryNode theNodeToCopy, Map<IXQEQueryNode, IXQEQueryNode> theOldToNewMap) 
    {
    	
    	// The map entry is stored before the children are copied, so every node of the subtree
    	// ends up as a key paired with its own copy.
    	IXQEQueryNode copiedNode = copyNode(theNodeToCopy);
    	IXQEQueryNode newChild = null;
    	
    	//
    	// Copy each of the children of node to copy and add them to the
    	// copied node.
    	//
    	
    	theOldToNewMap.put(theNodeToCopy,  copiedNode );
    	
    	for (IXQEQueryNode childToCopy : theNodeToCopy.getChildren())
    	{
        	// copy child
        	newChild = deepCopyNode(childToCopy, theOldToNewMap);
        	
            //
            // Add the child to the list.
            //
            copiedNode.addChildNonIndexed(newChild);
    	}    	

      return copiedNode;

    }
    
    /**
     * This function clones a node <code>theNode</code> together with all of its
     * descendants, without a node index on the root copy.
     * 
     * @param      theNode
     *              The subtree rooted at this node will be cloned.
     * @return     The cloned root node.
     * @see        IXQEQueryNode#addChild(IXQEQueryNode)
     */
    public IXQEQueryNode deepCopyNodeNonIndexed(QTEQueryNode theNode) 
    {
    	// The cast requires every QTEQueryNode passed here to also be an IXQEQueryNode.
    	IXQEQueryNode copiedNode = copyNode((IXQEQueryNode)theNode);
    	// Only the root copy's index is cleared. Unlike deepCopyNode, references and node-valued
    	// properties are not remapped to the copies.
    	copiedNode.setNodeIndex(null);
    	
		IXQEQueryNode newChild = null;

		//
		// Copy each of the children of the original node and add them to our
		// child list.
		//

		for ( QTEQueryNode childNode : theNode.getChildren() ) {
			// copy child
			newChild = deepCopyNodeNonIndexed(childNode);

			//
			// Add the child to the list.
			//
			copiedNode.addChildNonIndexed(newChild);
		}    
    	
		return copiedNode;		
    }   
    /**
     * This function clones a node <code>theSourceNode</code>
     * without copying any of it's children.
     * 
     * (If anybody wants a deep copy, they should use deepCopyNode())
     * 
     * @param      theSourceNode
     *              This node will be cloned from the original node.
     * @return     The cloned node is returned.
     * @see        IXQEQueryNode#addChild(IXQEQueryNode)
     */
    public IXQEQueryNode copyNode(IXQEQueryNode theSourceNode)
    {	
        // Create a new node of the same type.
        IXQEQueryNode copiedNode = createNode(theSourceNode.getType());

        // Copy the content of the source node to the destination node.
 		if(theSourceNode.getType() == copiedNode.getType()){
 		        	theSourceNode.copyContentTo(this, copiedNode);
 		}
		return copiedNode;
    }

    /**
     * This method returns the string name of the specified node type.
     * 
     * @param theNodeType    Node type.
     * @return     Name of the node type specified.
     */
    public String getNodeTypeName (int theNodeType)
    {
        return XQENodeTypeEnum.getNodeTypeName (theNodeType);
    }

    /**
     * 
     * Gets the low limit of the range of node IDs which can be created by the node factory.
     * 
     * @return int The low node ID limit.
     */
    abstract public int getLowNodeID();
    
    /**
     * 
     * Gets the high limit of the range of node IDs which can be created by the node factory.
     * 
     * @return int The high node ID limit.
     */
    abstract public int getHighNodeID();     

    /**
     * Set the node ID generator used by this object.  This method does not do any extra checks (the caller should know what they are doing).
     * 
     * @param theIDGenerator	The node ID generator to use.
     */
    public void setNodeIDGenerator (XQEIDGenerator theIDGenerator)
    {
        // Every ID the factory hands out comes from this generator.
        mIdGenerator = theIDGenerator;
    }
    
    public XQEIDGenerator getNodeIdGenerator ()
    {
    	return mIdGenerator;
    }
    
    /**
     * Gets the last node ID generated by this object.
     * 
     * @return The last generated node ID.
     */
    public int getLastNodeIDGenerated ()
    {
        return mIdGenerator.getLastID();
    }
	  
	public com.norbevia.xqe.ast.v5.V5QueryNode createV5Node(String arg) 
	{
		// This factory always throws here.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * This factory always throws here.
	 */
	public V5QueryNode createV5ExpNode(String arg)
	{
		throw new UnsupportedOperationException();
	}
}
