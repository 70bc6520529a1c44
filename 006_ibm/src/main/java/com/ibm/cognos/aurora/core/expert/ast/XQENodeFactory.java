package com.ibm.cognos.aurora.core.expert.ast;

import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for component node factories: subclasses supply componentCreateNode, and this class gives
 * every created node an ID from mIdGenerator and the current planning environment. The generator
 * and environment must be set before any node is created.
 */
public abstract class XQENodeFactory implements IXQENodeFactory
{
    
    public final IXQEQueryNode createNode( int nodeType )
    {
        // use the component's node creator
        IXQEQueryNode newNode = componentCreateNode( nodeType );
        
        // common set up
        if ( newNode != null )
        {
            // A null generator here throws NullPointerException, so setNodeIDGenerator must run
            // before the first createNode call.
            newNode.setNodeId( this.mIdGenerator.getNextID() );
            newNode.setPlanningEnvironment( environment );
            // The requested type is stored on the node as well, so a component creator may return
            // a node whose own getType differs from it; copyNode relies on comparing the two.
            newNode.saveNodeType(nodeType);
            
        }
        
        return newNode;
    }   


     /**
      * Does the same setup as createNode(int), but is a separate entry point that subclasses
      * cannot override either.
      */
     public final IXQEQueryNode createXNode ( int nodeType )
    {
        IXQEQueryNode newNode = componentCreateNode(nodeType);
        
        if ( newNode != null )
        {
            newNode.setNodeId ( this.mIdGenerator.getNextID() );
            newNode.setPlanningEnvironment( environment );
            newNode.saveNodeType( nodeType );
        }
        
        return newNode;
        
    }          

    // abstract method to force implementation overriding in real Factory's
    // (component) implementation
    protected abstract IXQEQueryNode componentCreateNode( int nodeType );

    /**
     * The string form is not supported at this level and always returns null.
     */
    public IXQEQueryNode createNode( String strNodeType )
    {
        return null;
    }


    /**
     * Lineage is copied only when a lineage node is given. The cast requires that node to be an
     * XQEBaseQueryNode, and newNode must not be null when it is.
     */
    public IXQEQueryNode createNode( int nodeType, IXQEQueryNode lineageNode )
    {
        IXQEQueryNode newNode = createNode( nodeType );
        if ( lineageNode != null )
        {
            ((XQEBaseQueryNode)lineageNode).copyLineageToNode( newNode );
        }
        return newNode;
    }

    public XQENodeIndex getNodeIndex()
    {
        // Throws NullPointerException if no planning environment has been set yet.
        return  environment.getNodeIndex();   
    }
    
    // INPUT:  theEnvironment  a reference to the PlanningEnvironment for which
    //                           the Factory will now (hereafter) be creating nodes
    //
    public void setPlanningEnvironment( PlanningEnvironment theEnvironment )
    {
        this.environment = theEnvironment;
    }

    public void setTrace( XQETrace trace )
    {
        this.mTrace = trace;
    }
    
    
    protected PlanningEnvironment environment;    
    protected XQEIDGenerator mIdGenerator;
    protected XQETrace mTrace;

    // Duplicate a given QueryNode and all its descendents.
    //    --the copy should have the same Node Type
    //    --the copy should have new IDs (differing from original node)
    //    --the copy should have the same attributes and values
    //    --the copy need not have the same Parent
    // Implemented via the private deepCopyNode( , ) and a few post-processing steps.
    // First creates lookup map from original nodes to their copies.
    // Then re-sets any query-node-reference properties accordingly.
    //
    public IXQEQueryNode deepCopyNode( IXQEQueryNode original )
    {

        // Keys are original nodes and values are their copies, covering every node of the copied
        // subtree. It is filled before any reference is rewritten, so every copy exists by the
        // time a reference looks up its definition.
        Map<IXQEQueryNode, IXQEQueryNode> mapOriginalToNew
            = new HashMap<IXQEQueryNode, IXQEQueryNode>();                  // local
        IXQEQueryNode newNode;                                               // local
        IXQEQueryNode original2;                                             // local
        IXQEQueryNode newNode2;                                              // local

        newNode = this.deepCopyNode( original, mapOriginalToNew );

        // re-set references to point at the newly copied nodes
        for ( Map.Entry<IXQEQueryNode, IXQEQueryNode> origToNewEntry : mapOriginalToNew.entrySet() )
        {                                                                    // for
            original2 = origToNewEntry.getKey();
            
            // A copied reference still points at the original definition. It is redirected only
            // when that definition lies inside the copied subtree; otherwise it keeps pointing at
            // the node outside the subtree.
            if ( original2 instanceof IXQEReference )
            {
                original2 = ((IXQEReference)original2).getDefinition();
                // The copy of a reference node is assumed to implement IXQEReference too, because
                // the cast below applies to the map value.
                newNode2 = mapOriginalToNew.get( original2 );
                
                if ( newNode2 != null )
                {
                    ((IXQEReference)origToNewEntry.getValue()).setDefinition( newNode2 );
                }
            }
            
        }                                                                    // for 

        // resolve query node properties:
        // loop over all nodes to find properties that are set to referenced query-nodes
        newNode.resolveValueOfQueryNodeProperties( mapOriginalToNew );

        return newNode;

    }


    // PRIVATE method for deepCopyNode( ).
    // Copies content from original node to copy node.
    // Recursively copies descendents of original node.
    // Each new node is added to the MAP object,
    // where the key is the original node and the value is the copied node.
    //
    private IXQEQueryNode deepCopyNode( IXQEQueryNode original,
                                          Map<IXQEQueryNode, IXQEQueryNode> map )
    {                                                                        // deep copy

        // The copy is created through createNode, so it gets a fresh ID and the current
        // environment.
        IXQEQueryNode newParent = this.copyNode( original );
        IXQEQueryNode copy      = null;
        IXQEQueryNode[] oldChildren;

        // Registering the copy before recursing ensures that every descendant's copy is also in
        // the map by the time the outer method resolves references.
        map.put( original, newParent );

        oldChildren = original.getChildren( );
        for ( IXQEQueryNode child : oldChildren )
        {                                                                    // for
            copy = this.deepCopyNode( child, map );
            // Children are attached without being registered in the node index.
            newParent.addChildNonIndexed( copy );
        }
                                                                             // for
        return newParent;

    }                                                                        // deep copy


     // Copy a given QueryNode recursively to a new node and all its descendents.
     //
     //    --the copy should have the same Node Type
     //    --the copy should have new IDs (differing from original node)
     //    --the copy should have the same attributes and values
     //    --the copy shall not have node IDs registered in the node index.
     //        Re-setting of query node references must occur outside this function.
     //    --the copy need not have the same Parent
     //
     //INPUT  original IS a QueryNode (may not be NULL).
     //OUTPUT (return value) is a copy of the given node.
     //
     // Copying of Index depend on which version of the copy is called.
     //
    public IXQEQueryNode deepCopyNodeNonIndexed(IXQEQueryNode original)
    {     
        // create an copy of the node
        IXQEQueryNode newParent = this.copyNode(original);

        // detach the copy from the node index
        newParent.setNodeIndex(null);

        // now get the original node's children
        IXQEQueryNode child = null;

        // The children are copied in their original order.
        IXQEQueryNode[] oldChildren = original.getChildren( );
        
        // for each one (using it as the basis for a new node replacing it)...
        for (int ii=0; ii < oldChildren.length; ii++)
        {
            // do not add node id to the node index
          
            // get the copy of this child.
            child = this.deepCopyNodeNonIndexed(oldChildren[ii]); 
            
            // add it to the list of new children (skipping the internal
            // addition of the node to the index).
            newParent.addChildNonIndexed(child);
            
        }

        // Reference definitions are not remapped here, so copied references still point at the
        // original definitions.
        return newParent;
    }
    

     // Copy a given QueryNode recursively to a new node and all its descendents.
     //
     //    --the copy should have the same Node Type
     //    --the copy should have new IDs (differing from original node)
     //    --the copy should have the same attributes and values
     //    --the copy shall  have node IDs registered in the node index.
     //        Re-setting of query node references must occur outside this function.
     //    --the copy need not have the same Parent
     //
     //INPUT  original IS a QueryNode (may not be NULL).
     //OUTPUT (return value) is a copy of the given node.
     //
     // Copying of Index depend on which version of the copy is called.
     //
    
    public IXQEQueryNode deepCopyNodeIndexed(IXQEQueryNode original)
    {     
        // create an copy of the node
        IXQEQueryNode newParent = this.copyNode(original);

        // register the copy in the node index
        newParent.addToIndex();
                            
        // now get the original node's children
        IXQEQueryNode child = null;

        IXQEQueryNode[] oldChildren = original.getChildren( );
        
        // for each one (using it as the basis for a new node replacing it)...
        for (int ii=0; ii < oldChildren.length; ii++)
        {
            // get the copy of this child.
            child = this.deepCopyNodeIndexed(oldChildren[ii]); 
            
            // add it to the list of new children 
            newParent.addChild(child);
      
        }

        return newParent;
    }
    
    
    // Copy a single QueryNode: creates a node of the same type
    // and lets the original copy its content into it.
    public IXQEQueryNode copyNode ( IXQEQueryNode original )
    {
        // The original must not be null. The new node gets a new ID even when its content is not
        // copied.
        IXQEQueryNode newNode = this.createNode( original.getType() );
       
       // Content is copied only when the component creator returned a node of the requested type.
       // Otherwise a bare node of the returned type comes back, and a null return from createNode
       // throws NullPointerException here.
       if ( original.getType() == newNode.getType() ) 
       {
          original.copyContentTo( this, newNode );
       }
        
        return newNode;
    }
    
    public String getNodeTypeName(int nodeType)
    {
    // Returns null for any type except DAMQUERYNODE.
    return XQENodeTypeEnum.getNodeTypeName(nodeType);
    }
    
    public abstract int getLowNodeID();
    
    public abstract int getHighNodeID();
    
    public void setNodeIDGenerator(XQEIDGenerator gen){
        
        this.mIdGenerator = gen;
    }
    
    public XQEIDGenerator getNodeIdGenerator(){
        
     return this.mIdGenerator;   
    }
    
     public int getLastNodeIDGenerated(){
        
     // Fails with NullPointerException if no generator has been set.
     return this.mIdGenerator.getLastID();   
    }
   
        
}
