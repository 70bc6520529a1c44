package com.ibm.cognos.aurora.core.expert.ast;

import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

//  Index of XQE Query Nodes, stored by Node ID and by Node Type.
//  Descendant searches take a search distance; a distance of
//  QUERYTREE_UNLIMITED_DEPTH (0) means all descendants.
//  
public class XQENodeIndex
    {
    
     /**
      * Zero means no distance limit for the descendant searches. Any other positive value is the
      * maximum number of parent steps allowed.
      */
     public static final int QUERYTREE_UNLIMITED_DEPTH = 0;
     private static final String NODE_ID = "id";   
     /**
      * Once a type has at least this many indexed nodes, unlimited searches walk down from the
      * ancestor instead of walking up from every candidate.
      */
     private static final int NODE_LIMIT_FOR_DISTANCE_SEARCH = 50;
     
     /**
      * Both maps must hold the same nodes. addNode and removeNode always update them together.
      */
     private Map<Integer, Map<Integer,IXQEQueryNode>> mTypeMap; // stored by TYPE ( key == node Type)
     private Map <Integer,IXQEQueryNode> mIdMap ;               // stored by ID   ( key = node ID      )
     
     public XQENodeIndex(){
         mTypeMap = new HashMap<Integer, Map<Integer,IXQEQueryNode>> ();
         mIdMap   = new HashMap<Integer, IXQEQueryNode> ();
     }
     
          
     public void removeNode(IXQEQueryNode node)
     {
         Integer id   = node.getId();   
         Integer type = node.getTypeObject();
         
         Map<Integer , IXQEQueryNode> idMapForType;
         
         // Removing a node that is not indexed does nothing. An empty per-type map is kept after
         // its last node is removed.
         mIdMap.remove(id);
          
         idMapForType = mTypeMap.get(type);
         if (idMapForType != null){
             idMapForType.remove(id);
        }
         
     }
     
     
     
     public void addNode(IXQEQueryNode node)
     {
         Integer id   = node.getId();   
         Integer type = node.getTypeObject();
         Map<Integer , IXQEQueryNode> idMapForType;
         
         // A node added again with the same ID replaces the earlier entry in both maps. If the ID
         // stays the same but the type changes, the node is left behind in the old type's map.
         mIdMap.put(id, node);
         
         idMapForType = mTypeMap.get(type);
         if (idMapForType == null){
             
             idMapForType = new HashMap<Integer, IXQEQueryNode>();  
             mTypeMap.put(type, idMapForType);
         }
         
         idMapForType.put(id, node);
         
     }
     
     
     
     
     
     
     

   public IXQEQueryNode getNodeByID( Integer nodeID )
    {
        return mIdMap.get(nodeID);
    }
   
            
    
   public IXQEQueryNode[] getNodesByType(int nodeType)
    {
      IXQEQueryNode [] nodeArray = null;
      Collection<IXQEQueryNode> nodes = getNodesCollectionByType(nodeType);
      if (nodes == null){
         nodeArray = new IXQEQueryNode[0];
      }
      else {
        nodeArray = new IXQEQueryNode[nodes.size()];
        // The array order follows HashMap iteration, so it is not tree order and is stable only
        // while the index is unchanged.
        nodeArray= nodes.toArray(nodeArray);  
      }
      return nodeArray;
    }

   private Collection <IXQEQueryNode> getNodesCollectionByType(int nodeType)
   {
       Integer key = nodeType;
       Map<Integer,IXQEQueryNode> idMapForType = mTypeMap.get(key); 
       if (idMapForType != null) 
       {
          // This is a live view of the map, so callers must not add or remove nodes while
          // iterating over it.
          return idMapForType.values();   
       }
      return null;
   }

    public boolean hasNodeOfType(Integer nodeType)
    {
      Map<Integer,IXQEQueryNode> idMapForType = mTypeMap.get(nodeType); 
      if (idMapForType != null) 
      {
          // A type can have an empty map after removals, so checking for the map alone would not
          // be enough.
          return idMapForType.isEmpty() == false;
      }
      
      return false;  
    }
   
    
    
   // returns the list of nodes of the given type below the ancestor
   // within the given search distance. 
   // returns NULL for a NULL ancestor and an empty list if 
   // there are no nodes of the given type regardless of filtering. 
    public List<IXQEQueryNode> getDescendantsOfTypeByDistance ( int nodeType, IXQEQueryNode ancestor, int maxSearchDistance)

    {
        
        if (ancestor == null) return null;
        List<IXQEQueryNode> filteredList = null;
        Collection<IXQEQueryNode> nodesForType  = this.getNodesCollectionByType(nodeType);
        // Returns a new empty list, not null, when the type has never been indexed.
        if(nodesForType == null) return new LinkedList<IXQEQueryNode>();
        
        
        // for unlimited distance searches, sometimes it is 
        // faster to search descendants for the matching type
        if ((maxSearchDistance == QUERYTREE_UNLIMITED_DEPTH) &&
            (nodesForType.size()  >= NODE_LIMIT_FOR_DISTANCE_SEARCH)
           )
        {
            // This path reads the tree, not the index, so its result can include nodes that are
            // not indexed. The false argument is passed through unchanged.
            filteredList = ancestor.getDescendantsOfTypeOrdered(nodeType, false);
        }
        else 
        {  
            
           filteredList =  filterOutByAncestorAndDistance(ancestor,nodesForType, maxSearchDistance);
           
        }
        
        return filteredList;
    }


    // Add only the nodes matching the criteria and distance from ancestor.
    private List<IXQEQueryNode> filterOutByAncestorAndDistance(IXQEQueryNode ancestor, Collection<IXQEQueryNode> inputNodes, int maxSearchDistance){

        IXQEQueryNode parent;
        List<IXQEQueryNode> filteredList = new ArrayList<IXQEQueryNode>();
        
        for (IXQEQueryNode node : inputNodes){
           
           // check child --> parent pairs.
           // stop looking when there are no parents left or
           // the maximum search distance is reached/exceeded
            parent = node.getParent();
            // j counts the parent steps taken so far. With maxSearchDistance 2, the parent and the
            // grandparent are checked and then the loop stops. A negative distance behaves like an
            // unlimited one.
            for (int j=1; parent != null; j++)
            {
                // A node is added at most once, and only a proper descendant can match, since the
                // walk starts at the node's parent.
                if (parent == ancestor){ filteredList.add(node);break;}  
                parent = parent.getParent();
                if (maxSearchDistance > 0){
                    if (j == maxSearchDistance) break;
                }
            }  
                       
        } 
        return filteredList;
    }

     // Return unlimited level descendants.
     
    public List<IXQEQueryNode> getDescendantsOfType(final int type, IXQEQueryNode ancestor)
    {
        return this.getDescendantsOfTypeByDistance(type, ancestor, 0);
    }
                                                                             
    
    // Children are nodes with distance of 1 from the ancestor.
    public XQEQueryNode[] getChildrenOfType(final int type, XQEQueryNode parent)
    {                                                                    // get kids       
          // getChildrenOfType throws NullPointerException for a null parent, because the distance
          // search returns null in that case. Every node found must be an XQEQueryNode or the
          // array store fails.
          List<IXQEQueryNode> childrenOfType = getDescendantsOfTypeByDistance(type, parent, 1);
          return childrenOfType.toArray(new XQEQueryNode[childrenOfType.size()]);
    }



    // Determines if one type of node is a descendant of another node.
    // The result is true if any node of the given type is a descendant 
    // of the given Parent.  
    // If the target Parent is NULL, returns false.
    // Internal helper calls isAncestor( ); DO NOT USE FOR RECURSION
    // or you might have exponential call complexity. This method 
    // simply asks for candidate nodes, then calls isAncestor for each.
    public boolean nodeTypeIsDescendantOfOtherNode(final int type, XQEQueryNode parent)
    {                                                                        // node is desc
        IXQEQueryNode [] nodes;                                              // local
        boolean            result;                                           // local
                           
        result = false;
        if ( parent != null )
        {                                                                    // have test parent
            nodes = this.getNodesByType( type );

            for(IXQEQueryNode child : nodes) {
                // This assumes isAncestor(parent) tests whether parent is an ancestor of the node
                // it is called on. Each call costs one walk up the tree per candidate node.
                if (child.isAncestor(parent) )
                {                                                            // node of type is child
                    result = true;
                    break;
                }                                                            // node of type is child
            }
            
                                                                             // loop nodes
        }                                                                    // have test parent

        return result;

    }                                                                        // node is desc

    // Returns an array with the number of children of each node of the given
    // type that lies in the subtree (0 for nodes outside of it).
    // If the subtree root is not given, returns NULL.
    // The return value is ordered the same as the array returned by
    // getNodesByType( ).

    public int[ ]
    getNumberOfChildrenOfNodesOfTypeInSubtree( int typeOfChildren,
                                                   XQEQueryNode subtreeRoot )
    {                                                                        // num kids o node
        int i;                                                               // local
        IXQEQueryNode[   ] nodesOfType;                                          // local
        int[                 ] result;                                           // local
        int count;                                                           // local
        
        if ( subtreeRoot == null )
        {
                result = null;
        }
        else
        {
                nodesOfType = getNodesByType( typeOfChildren );
                result      = new int[ nodesOfType.length ];

                i = 0;
                // The array is fetched a second time. Its length matches the result array only
                // because nothing changes the index between the two calls.
                for(IXQEQueryNode node : getNodesByType( typeOfChildren ) ) {
                    if ( node.isAncestor( subtreeRoot ) )
                    {                                                            // count
                        count = node.getNumberChildren( );

                        result[ i++ ] = count;

                    }                                                            // count
                    else
                    {                                                            // no count
                        result[ i++ ] = 0;
                    }
                } 
                                                                             // loop
        } 
        
        return result;

    }                                                                        // num kids o node
    
    
   
    // Returns an array indicating the number of descendents of a target type
    // below each node of the given subtree root type.
    public int[ ]
    getNumberOfNodesOfTypeInSubtreesOfType(final int typeOfChildren,  final int typeOfSubtreeRoots )
    {
        IXQEQueryNode [] subtreeRoots = getNodesByType(typeOfSubtreeRoots);
        return getNumberOfNodesOfTypeInSubtrees(typeOfChildren, subtreeRoots );
    }
     
    
    // Returns an array indicating the number of descendents of all given nodes
    // of a target type.  If the root nodes are not given, returns NULL.
    public int[ ]
    getNumberOfNodesOfTypeInSubtrees( final int typeOfChildren, 
                                      final IXQEQueryNode[   ] subtreeRoots )
    {                                                                        // num kids

        int i, j;                                                            // local
        IXQEQueryNode[   ] nodesOfType;                                          // local
        int[                 ] result;                                           // local

        if ( subtreeRoots == null )
        {
                result = null;
        }
        else
        {                                                                    // count
                // Each matching node is counted for the first root, in array order, that is its
                // ancestor. With nested roots, the outer root only counts a node when it comes
                // before the inner root in the array.
                result      = new int[ subtreeRoots.length ];
                nodesOfType = getNodesByType( typeOfChildren );

                for ( j=0; j<subtreeRoots.length; j++ )
                {
                        result[ j ] = 0;
                }

                for ( i=0; i<nodesOfType.length; i++ )
                {                                                            // loop nodes

                        for ( j=0; j<subtreeRoots.length; j++ )
                        {                                                    // loop roots
                                if ( nodesOfType[ i ].isAncestor( subtreeRoots[ j ] ) )
                                {                                            // child
                                        result[ j ] = result[ j ] + 1;

                                        break;
                                }                                            // child
                        }                                                    // loop roots

                }                                                            // loop nodes
        }                                                                    // count

        return result;

    }                                                                        // num kids


    // Validates the query tree below the given node against the index.
    // Returns a node that is invalid, or null if none was found.
    public IXQEQueryNode validateIndex(IXQEQueryNode node, XQETrace trace){
       IXQEQueryNode invalidNode1, invalidNode2;
       // Both checks always run, even when the first one fails, so that every problem gets written
       // to the trace. When both fail, the node missing from the index is the one returned.
       invalidNode1 = validateNodesAreInIndex(node, trace);
       invalidNode2 = validateNodesAreInTree(node, trace);
       
       if (invalidNode1 != null){
           return invalidNode1;
        }
       
       return invalidNode2;
    }
    
    // Return notation:  
    // null --> valid 
    // node --> invalid
    //  validates that each node in tree is in the index
    private IXQEQueryNode validateNodesAreInIndex(IXQEQueryNode node, XQETrace trace){
       
        IXQEQueryNode invalidNode = null; 
        
        IXQEQueryNode [] children   = node.getChildren();
        
        // validate children recursively
        if ( children!=null )
        {
            for (IXQEQueryNode childNode : children )
             {
                 // The first failing child subtree is kept, so a later valid sibling does not
                 // hide it; every failure still appears in the trace.
                 IXQEQueryNode invalidChild = validateNodesAreInIndex(childNode, trace );
                 if (invalidNode == null)
                 {
                     invalidNode = invalidChild;
                 }
             }
        }

        // validate root node ID
        boolean hasKey = mIdMap.containsKey(node.getId());

        // Nodes without a parent, including the root, are not required to be in the index.
        if (((node.getParent() != null) && (    hasKey) == false))
        {                                                                    // not in index
            trace.beginElement( "nodeInTreeNotInIndex", -1);
            trace.attribute("id",node.getId());
            trace.endElement( );
            invalidNode = node;
        }    
        return invalidNode;
    } 
    
    // Return notation:  null --> valid        node --> invalid
    //  validates that every node in index is member of the query tree.
    private IXQEQueryNode validateNodesAreInTree( IXQEQueryNode tree, XQETrace trace )
    {                      

        IXQEQueryNode invalidNode=null; 

        // enumerate through index
        for(IXQEQueryNode node: mIdMap.values() )   
        {
            // A node that is in the index but outside the tree gets traced each time. The last one
            // found in map iteration order is the one returned.
            if (node.isAncestor(tree) == false){
                trace.beginElement( "nodeInIndexNotInTree", -1);
                trace.attribute("id",node.getId());
                trace.endElement( );
                invalidNode = node;
            }
        }   
        
        return invalidNode;
    } 

    
    public int getNumberOfNodesInIndex()
    {
        return mIdMap.size();
    }
    


    /**
     * Searches for a descendant with a specific node type.
     * 
     * @param typeToFind
     *            The node type to search for
     * @param ancestor
     *            The node to search from
     * @param includeAncestor
     *            If true, the ancestor is in the search space
     * @return <code>true</code> if there is a descendant with that node type
     */
    public boolean hasDescendantOfType(IXQEQueryNode ancestor, final int typeToFind, boolean includeAncestor)
    {
        if (ancestor == null) return false;
        
        // Apart from this check, the ancestor itself is never matched, because the walk up starts
        // at each candidate's parent.
        if (includeAncestor && (ancestor.getType() == typeToFind)){
            return true;
        }
        
        Collection<IXQEQueryNode> nodesForType  = this.getNodesCollectionByType(typeToFind);
        
        if (nodesForType == null || (nodesForType.size() == 0)){return false;} 
        
        // for many candidate nodes it is 
        // faster to search descendants for the matching type
        if (nodesForType.size() >= NODE_LIMIT_FOR_DISTANCE_SEARCH){
            // includeAncestor is passed through unchanged to the downward tree search.
            return  (ancestor.getFirstDescendantOfTypeOrdered(typeToFind, includeAncestor) != null);
        }
        else 
        {  
            IXQEQueryNode parent;
            // check all nodes for the pattern - is there an ancestor
            for (IXQEQueryNode node : nodesForType){
 
               // check child --> parent pairs.
               // stop looking when there are no parents left
                parent = node.getParent();
                while (parent != null)   
                {
                    if (parent == ancestor){ return true; }  
                    parent = parent.getParent();
                }  
            }     
        }
        
      return false;  
    }
    
}
