package com.ibm.datatools.dwe.emf.commontypes;

import com.ibm.datatools.dwe.emf.util.QueueMap;
import com.ibm.datatools.dwe.emf.util.StackMap;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;

/**
 * Graph that is itself an SNode. Nodes and edges are held in keyed maps, and nested exception and
 * helper types record circular dependencies found while walking it.
 */
public interface SGraph extends SNode{

	
    
	// separator to use in edge ids
    public static final String EDGE_ID_SEPARATOR = ",";

    /**
     * @return
     * @model transient="false" containment="true" keyFeature="nodeID" dataType="org.eclipse.emf.ecore.EObject"
     */
    public EMap getNodesMap();
    
    /**
     * @return
     * @model
     */
	public SGraphNode getRoot();

    
	/**
	 * @model
	 */
	public void setRoot(SGraphNode root);

    /**
     *
     * @return 
     * @model transient="false" containment="true" keyFeature="edgeID" dataType="org.eclipse.emf.ecore.EObject"
     */
	public EMap getEdgesMap();
	
	
	/**
	 * Create a new node with the input ID.
	 * If input ID is null then generate a new
	 * graph id.
	 * 
	 * Will return null if the ID is null and 
	 * new graph id generation is not allowed
	 * at this point in time.
	 * 
	 * @param id
	 * @return
	 */
	public SGraphNode createNode(String id);

	
	/**
	 * Delete the node from the graph. Will also detach
	 * the node from  its parents before deleting.
	 * 
	 * @param nodeID
	 * @return
	 */
	public SGraphNode deleteNode(String nodeID);

	
	/**
	 * @param id
	 * @return
	 */
	public SGraphNode getGraphNode(String id);

	
	/**
	 * Retrieve the edge by ID
	 * 
	 * @param fromNodeID
	 * @param toNodeID
	 * @return
	 */
	public SEdge getGraphEdge(String fromNodeID, String toNodeID);
	
	
	/**
	 * Create an edge between the input fromNode and toNode.
	 * 
	 * @param fromNode
	 * @param toNode
	 * @return 
	 */
	public SEdge createEdge(SNode fromNode, SNode toNode);
	
	/**
	 * Delete the edge between the input nodeIds
	 * 
	 * @param fromNodeid
	 * @param toNodeId
	 * @return 
	 */
	public SEdge deleteEdge(String fromNodeid, String toNodeId);
	
	
	/**
	 * Delete the edge referenced by the ID provided
	 * 
	 * @param edgeID
	 * @return
	 */
	public SEdge deleteEdge(String edgeID);
	
	/**
	 * Use supplied edgeId to retrieve an edge from graph structure.
	 * @param edgeId
	 * @return
	 */
	public SEdge getGraphEdge(String edgeId);

	
	
	/**
     * Exception that holds the path details when circular 
     * dependency is encountered.
     * 
     *
     */
    class CircularDependencyException extends Exception{
        
        /**
         * An Ordered map (or ordered list) of unique ids that signify the traversal path
         * that yielded the circular dependency condition  
         * 
         */
        protected EMap path = null;
        
        /**
         * Node at which the cycle was detected. It is printed last, after the path keys.
         */
        protected String atNodeID = null;
        
        /**
         * @param atNodeID
         * @param path
         */
        public CircularDependencyException(String atNodeID, EMap path){
            // Keeps the caller's map as given. Later changes to it show up in getDisplayablePath.
            this.path = path;
            this.atNodeID = atNodeID;
        }
        
        /**
         * @return
         */
        public String getDisplayablePath(){
            // Output holds one entry per path key, each followed by an arrow line, then atNodeID.
            // For keys A and B at C this gives A, arrow, B, arrow, C.
            StringBuffer msg = new StringBuffer();
            if(path != null){
                
                List keys = null;                
                // Only StackMap and QueueMap expose key order. Any other EMap prints no path, only
                // atNodeID.
                if(path instanceof StackMap){
                    keys = ((StackMap)path).getKeysInOrder();
                }
                else if(path instanceof QueueMap){
                    keys = ((QueueMap)path).getKeysInOrder();
                }
                
                if(keys != null){
                    Iterator keysIter = keys.iterator();
                    while(keysIter.hasNext()){
                        Object currKey = keysIter.next();
                        msg.append("\n\t"+currKey);
                        msg.append("\n\t====>");
                    }
                    
                }    
            }
            if(atNodeID != null){
                msg.append("\n\t"+atNodeID+"\n");
            }
            return msg.toString();
        }
        
    }
    
    
    /**
     * One cycle occurrence, identified by the pair of node and parent ids. Both fields are public
     * and mutable, so changing them after use as a map key breaks lookup.
     */
    class CircularDependencyOccurrence implements Comparable<CircularDependencyOccurrence>{
        
        public CircularDependencyOccurrence(String atNodeID, String parentNodeID){
            this.atNodeID = atNodeID;
            this.parentNodeID = parentNodeID;
        }
        
        public String atNodeID = null;
        public String parentNodeID = null;

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(CircularDependencyOccurrence o) {
            
            // Throws NullPointerException if either id is null on this object or atNodeID is null
            // on o. When the parents differ, only atNodeID is compared, so pairs with the same
            // node and different parents compare as 0 and disagree with equals.
            if(this.atNodeID.equals(o.atNodeID) && this.parentNodeID.equals(o.parentNodeID)){
                return 0;
            }
            else{
                return this.atNodeID.compareTo(o.atNodeID);
            }
                        
        }
        
        // Map lookups of occurrences rely on value equality
        @Override
        public boolean equals(Object obj){
            // Null ids are allowed here, unlike compareTo.
            if(!(obj instanceof CircularDependencyOccurrence)){
                return false;
            }
            CircularDependencyOccurrence other = (CircularDependencyOccurrence)obj;
            return Objects.equals(atNodeID, other.atNodeID) && Objects.equals(parentNodeID, other.parentNodeID);
        }
        
        @Override
        public int hashCode(){
            return Objects.hash(atNodeID, parentNodeID);
        }
        
        public String toString(){
            StringBuffer msg = new StringBuffer();
            if(atNodeID != null){
                msg.append(atNodeID+"==>");
                if(parentNodeID != null){
                   msg.append(parentNodeID);
                }
            }
            else{
                // With no atNodeID, the text falls back to the default Object form even when
                // parentNodeID is set.
                return super.toString();
            }
            return msg.toString();
        }
        
    }
    
    
    /**
     * Ordered set of occurrences, each stored as both key and value, so a pair is recorded at most
     * once, in insertion order.
     */
    class CircularDependencyList extends BasicEMap{        
        /**
         * @param atNodeID
         * @param parentNodeID
         */
        public CircularDependencyOccurrence addOccurrence(String atNodeID, String parentNodeID){
            
            // Creates and stores the pair if it is missing. Repeat calls return the first stored
            // instance.
            CircularDependencyOccurrence occ =
                    getExistingCircularDependency(atNodeID, parentNodeID, true);
            
            return occ;
            
        }
        
        
        /**
         * @param atNodeID
         * @param parentNodeID
         * @return
         */
        public boolean isMarkedAsCircular(String atNodeID, String parentNodeID){
            
            if(getExistingCircularDependency(atNodeID, parentNodeID, false) != null){
                return true;
            }
            else{
                return false;
            }
            
        }
        
        
        /**
         * @param atNodeID
         * @param parentNodeID
         * @param createIfMissing
         * @return
         */
        public CircularDependencyOccurrence getExistingCircularDependency
                                                                (String atNodeID, 
                                                                        String parentNodeID, 
                                                                            boolean createIfMissing){
            
            // A throwaway probe. It is only kept if it gets stored below, relying on equals and
            // hashCode matching by id pair.
            CircularDependencyOccurrence occ = 
                new CircularDependencyOccurrence(atNodeID, parentNodeID);
            
            CircularDependencyOccurrence existingocc = 
                (CircularDependencyOccurrence)this.get(occ);
            
            if(existingocc != null){
                return existingocc;
            }
            else{
                if(createIfMissing){                    
                    this.put(occ, occ);                    
                    return occ;
                }
                else{
                    return null;
                }                
            }
               
        }
        
        
        /**
         * @return
         */
        public List<CircularDependencyOccurrence> getUniqueCircularDependencies(){
            List<CircularDependencyOccurrence> occs = new Vector<CircularDependencyOccurrence>();
            // Walks entries in insertion order, so the result lists first-seen occurrences first.
            Iterator ordIter = this.listIterator();
            while(ordIter.hasNext()){
                
                BasicEMap.Entry currEntry = (BasicEMap.Entry)ordIter.next();
                    occs.add((CircularDependencyOccurrence)currEntry.getKey());
                }
                
            return occs;
        }

                
        
        /**
         * @return
         */
        public String getDisplayableCircularDependencies(){
            StringBuffer msg = new StringBuffer();
            
            List<CircularDependencyOccurrence> deps = this.getUniqueCircularDependencies();
            Iterator depsIter = deps.iterator();
            while(depsIter.hasNext()){
                CircularDependencyOccurrence currOcc = (CircularDependencyOccurrence) depsIter.next();
                msg.append("\n\t"+currOcc);
            }
                        
            return msg.toString();
        }
        
    }
    
    

}
