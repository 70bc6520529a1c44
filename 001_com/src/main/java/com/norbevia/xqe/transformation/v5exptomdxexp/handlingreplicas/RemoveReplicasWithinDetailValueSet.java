/*
 * Finds data item refs in a V5 value set's group body that duplicate one another and removes the
 * duplicates, recording each removed ref in the edge rowset as a replica of the ref it duplicates.
 * Two refs form a pair when they project the same non-shell hierarchy and one of these holds: they
 * are the same expression, one is a property replica of the other, or they are filtering sets over
 * the same base set. passesQueryCondition requires the node to lie under a V5Edge, and
 * passesNodeCondition delegates to the static nodeCondition. nodeCondition checks the shape of the
 * value set and accepts it only if at least one replica pair exists. apply then repeats the
 * pairwise scan and, for each outer ref, calls processReplica on every queued duplicate before
 * moving to the next outer ref.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeElementPosition;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;

/**
 * If an edge is within a detail valueSet, remove replicas (and replica's subtree) 
 * that belong to a list's innermost valueSet's groupBody.
 */
public class RemoveReplicasWithinDetailValueSet extends AbstractV5ToCogMDXTransformation 
{
    private static final String THE_TRANSFORMATION_IS_APPLICABLE = "The transformation is applicable.";
    private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable.";

    /**
     * Return codes of isFullSet; 0 means the set is neither kind of full set.
     */
    private static final int FULL_SET_ON_HIERARCHY = 1;
    private static final int FULL_SET_ON_LEVEL = 2;

    public RemoveReplicasWithinDetailValueSet()
    {
        // Registers the transformation for pass 3 only and for value set nodes only.
        mName = "Remove replica from valueSet's referenced data item.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }    
    
    // A data item ref whose removal as a replica is pending.
    private class ToRemove
    {
        /**
         * The ref to detach, the name used to look up its rowset ordinal, and its MDX set with any
         * projected-property wrapper already stripped, so processReplica can inspect the set's
         * parent.
         */
        private V5DataItemRef v5DataItemRef;
        private String v5DataItemRefName;
        private AbstractMDXNode v5DataItemRefSet;
 
        // Constructor.
        ToRemove( V5DataItemRef dataItemRef, String dataItemRefName,
        		  AbstractMDXNode dataItemRefSet )
        {
        	this.v5DataItemRef = dataItemRef;
        	this.v5DataItemRefName = dataItemRefName;
        	this.v5DataItemRefSet = dataItemRefSet;
        }

        // Get the v5DataItemRef.
        public V5DataItemRef getV5DataItemRef() 
        {
            return v5DataItemRef;
        }
        
        // Get the v5DataItemRefName.
        public String getV5DataItemRefName() 
        {
            return v5DataItemRefName;
        }
        
        // Get the v5DataItemRefSet.
        public AbstractMDXNode getV5DataItemRefSet() 
        {
            return v5DataItemRefSet;
        }
    }    

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The cast assumes the node sits under an RSAPI dataset, which supplies both the show-all
        // lookup and the edge registration below.
        RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType( RSAPINodeTypeEnum.DATASET );

        // Only the first show-all node and its first rule are read; with no show-all node the name
        // stays null, which turns off the show-all preference when choosing which item of a pair
        // to keep.
        IXQEQueryNode [] v5ShowAlls = rsapiDataset.getDescendantsOfType( LocalProcessingNodeTypeEnum.V5_SHOW_ALL, false );
        String showAllDataItemName = null;
        if ( v5ShowAlls.length > 0 )
        	showAllDataItemName = ((V5ShowAll)v5ShowAlls[0]).getShowAllRule( 0 ).getDataItemName();

        // Find what edge this node is in.
        V5Edge v5Edge = (V5Edge) node.getAncestorOfType( V5NodeTypeEnum.EDGE );

        // Register this edge as a target for reinserting edge path elements.
        rsapiDataset.addXV5ReinsertEdgePathElementsTarget(
                                            XQEIntegerPool.getInteger(v5Edge.getEdgeID()) );

        V5ValueSet v5ValueSet = (V5ValueSet) node;
        RSAPIEdgeRowset rowset = v5ValueSet.getRSAPIEdgeRowset();
        
        // First find the groupBody.
        IXQEQueryNode [] groupBodies =
                v5ValueSet.getChildrenOfType( V5NodeTypeEnum.GROUPBODY );
        // nodeCondition has already rejected value sets without a group body, so index 0 exists
        // here.
        V5GroupBody v5GroupBody = (V5GroupBody) groupBodies[ 0 ];
        List<ToRemove> v5DataItemRefsToRemove = new ArrayList<ToRemove>();
        List<AbstractMDXNode> keptFilteringSets = new ArrayList<AbstractMDXNode>();

        // See if this node's groupBody has any replicates.
        for ( int i = 0; i < v5GroupBody.getNumberChildren(); i++ ) {
        	
        	// Scan the V5DataItemRefs in the group body once, to find replicas.
            V5DataItemRef v5DataItemRef1 = (V5DataItemRef) v5GroupBody.getChild( i );
            // The ref's own name is tried first; if the rowset does not know it, the stored
            // "orgName" is tried instead; if that is null too, the ordinal stays -1.
            String dataItemRefName1 = v5DataItemRef1.getDataItemRefProperty();
            int dataItemOrdinal1 = rowset.getDataItemOrdinalByName( dataItemRefName1 );
            if ( dataItemOrdinal1 == -1 ) {
            	dataItemRefName1 = (String) v5DataItemRef1.getPropertyValue("orgName");
                if ( dataItemRefName1 != null )
                    dataItemOrdinal1 = rowset.getDataItemOrdinalByName(dataItemRefName1);
            }
            // The ref's first child is its MDX set; nodeCondition verified it is an MDX node
            // before apply runs.
            AbstractMDXNode v5DataItemRefSet1 = (AbstractMDXNode)v5DataItemRef1.getChild( 0 );

            // A projected-property wrapper is unwrapped so the comparison sees the underlying set,
            // and propertySet records which side of the pair was wrapped.
            AbstractMDXNode propertySet = null;
            if ( v5DataItemRefSet1.isOfCategory( OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ) ) {
            	v5DataItemRefSet1 = (AbstractMDXNode)v5DataItemRefSet1.getChild( 0 );
            	propertySet = v5DataItemRefSet1; 
            }
            
            // Compares ref i with every later sibling. Detaching is deferred until this loop ends,
            // so the indices j walks stay valid during the comparison.
            for ( int j = i + 1; j < v5GroupBody.getNumberChildren(); j++ ) {
                V5DataItemRef v5DataItemRef2 = (V5DataItemRef) v5GroupBody.getChild( j );
                AbstractMDXNode v5DataItemRefSet2 = (AbstractMDXNode)v5DataItemRef2.getChild( 0 );
                String dataItemRefName2 = v5DataItemRef2.getDataItemRefProperty();

                // Check to see if this pair are replicates.
                boolean applyTransf = false;
                
                // When the second ref is wrapped, propertySet now points at it, overriding any
                // property role held by the first.
                if ( v5DataItemRefSet2.isOfCategory( OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ) ) {
                	v5DataItemRefSet2 = (AbstractMDXNode)v5DataItemRefSet2.getChild( 0 );
                	propertySet = v5DataItemRefSet2; 
                }
                
                // set is the non-property side of the pair: the first set, unless the first set is
                // itself the property set, in which case it is the second.
                AbstractMDXNode set = v5DataItemRefSet1;
                if ( set == propertySet )
                	set = v5DataItemRefSet2;
                
                // A pair is only considered when both sides share the first projected hierarchy
                // and that hierarchy is not a shell.
                IHierarchy hier = v5DataItemRefSet1.getHierarchyInfo().getProjectedHierarchy( 0 );
                applyTransf = !hier.isShell() && 
                              v5DataItemRefSet2.getHierarchyInfo().getProjectedHierarchy( 0 ).equals( hier );
                
                boolean areSameExpression = false;
                // Each of these categories narrows another set, and its first child is the set
                // being narrowed, as read further below.
                boolean set1IsFilteringSet = v5DataItemRefSet1.isOfCategories( 
                                     new int[] { OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_EXCEPT, OLAPNodeTypeEnum.MDX_INTERSECT, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_SUBSET } );

                boolean set2IsFilteringSet = v5DataItemRefSet2.isOfCategories( 
                                     new int[] { OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_EXCEPT, OLAPNodeTypeEnum.MDX_INTERSECT, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_SUBSET } );
                
                // Check for special cases.
                if ( applyTransf ) {
                	// An exact expression match is tried first; areSameExpression keeps that
                	// result for the case where both sides are filtering sets.
                	applyTransf = v5DataItemRefSet1.isSameExpression( v5DataItemRefSet2, true );
                	areSameExpression = applyTransf;
                	if ( !applyTransf && propertySet != null && set != null )
                		applyTransf = isPropertyReplica( propertySet, set, null);
                	boolean outerProvidesContext = false;
                	if ( !applyTransf && propertySet == null )
                		applyTransf = isMemberReplica( v5DataItemRefSet2, v5DataItemRefSet1, outerProvidesContext );
                	
                	// Filtering sets are compared by the set they filter.
                	if ( !applyTransf && v5DataItemRefSet1.getLevelInfo().compareProjectedLevels(
                            v5DataItemRefSet1.getLevelInfo(), hier ) &&
                		 (set1IsFilteringSet || set2IsFilteringSet) ) {
                		// Each filtering side is replaced by the set it filters before comparing,
                		// so Filter(S, c) and S match when both are built on the same expression
                		// S.
                		AbstractMDXNode set1 = v5DataItemRefSet1;
                		if ( set1IsFilteringSet )
                        	set1 = (AbstractMDXNode)v5DataItemRefSet1.getChild( 0 );
                		AbstractMDXNode set2 = v5DataItemRefSet2;
                		if ( set2IsFilteringSet )
                    		set2 = (AbstractMDXNode)v5DataItemRefSet2.getChild( 0 );
                		applyTransf = set1.isSameExpression( set2, true );
                	}
                }
                
                // Decide which one of the pair is removed.
                if ( applyTransf ) {
                    // Needed only when the second ref becomes the kept original.
                    int dataItemOrdinal2 = rowset.getDataItemOrdinalByName( dataItemRefName2 );
                    // When the second item is the show-all data item it must survive. The first is
                    // queued instead, and the second takes over as the original (ref, set, ordinal
                    // and name) for the remaining comparisons and for processReplica.
                    if ( null != showAllDataItemName && showAllDataItemName.equals( dataItemRefName2 )) {
                    	keptFilteringSets.add( v5DataItemRefSet2 );
      	   				v5DataItemRefsToRemove.add( 
     	   					        new ToRemove( v5DataItemRef1, dataItemRefName1, v5DataItemRefSet1 ));
         	 			v5DataItemRef1 = v5DataItemRef2;
      	   				v5DataItemRefSet1 = v5DataItemRefSet2;
                        dataItemOrdinal1 = dataItemOrdinal2;
                        dataItemRefName1 = dataItemRefName2;
                    }
                    
                    else if ( set2IsFilteringSet ) {
                    	// Both are the same filtering set: remove the second one.
                    	if ( set1IsFilteringSet && areSameExpression ) {
    	   			    	// Identical filtering sets: the second is a plain duplicate. When both
    	   			    	// are filtering sets but are not the same expression, nothing is
    	   			    	// queued.
    	   			    	v5DataItemRefsToRemove.add( 
    	   			    		        new ToRemove( v5DataItemRef2, dataItemRefName2, v5DataItemRefSet2 ));
                    	}
                    	
                    	// Only the second one is a filtering set: keep it and remove the first one.
                    	else if ( ! set1IsFilteringSet ) {
                    		// The filtering set carries more restriction, so it is kept. It
                    		// replaces the first as the original, and the unfiltered first ref is
                    		// queued.
                    		keptFilteringSets.add( v5DataItemRefSet2 );
                            v5DataItemRefsToRemove.add( new ToRemove( v5DataItemRef1, dataItemRefName1, v5DataItemRefSet1 ));
                            v5DataItemRef1 = v5DataItemRef2;
                            v5DataItemRefSet1 = v5DataItemRefSet2;
                            dataItemOrdinal1 = dataItemOrdinal2;
                            dataItemRefName1 = dataItemRefName2;
                        }
                    }
                    // Normal case: keeping the 1st one.
                    else
                        v5DataItemRefsToRemove.add( new ToRemove( v5DataItemRef2, dataItemRefName2, v5DataItemRefSet2 ));
                }
                // Clears the roles taken by the second set so they do not carry over to the next
                // j; a property role held by the first set is kept.
                if ( set == v5DataItemRefSet2 ) set = null;
                if ( propertySet == v5DataItemRefSet2 ) propertySet = null;
            }            
            
            // Every queued duplicate is recorded against the current original. If the original was
            // replaced during the loop, the ordinal and set are those of the last kept item. For
            // example, with refs A and B where B is the show-all item, A is queued and processed
            // against B's ordinal.
            for ( ToRemove currToRemove : v5DataItemRefsToRemove ) {
                processReplica( nodeFactory, rowset, dataItemOrdinal1, v5DataItemRefSet1, 
			    	            currToRemove.getV5DataItemRef(), currToRemove.getV5DataItemRefSet(), 
			    	            currToRemove.getV5DataItemRefName() );
            }   
            // Emptied so the next outer ref starts with no pending removals.
            v5DataItemRefsToRemove.clear();
        }
    }    
    
    // Process the replica, including the updating of the rowset.
    private void processReplica( IXQENodeFactory nodeFactory, RSAPIEdgeRowset rowset, 
    		                     int orgDataItemOrdinal, AbstractMDXNode orgV5DataItemRefSet, 
    		                     V5DataItemRef replicaV5DataItemRef, 
    		                     AbstractMDXNode replicaV5DataItemRefSet, String replicaDataItemRefName )
    {    	
        // Get the replica's data item ordinal.
        int dataItemOrdinal2 = rowset.getDataItemOrdinalByName( replicaDataItemRefName );
        // Same name-then-orgName fallback as in apply.
        if ( dataItemOrdinal2 == -1 ) {
        	replicaDataItemRefName = (String) replicaV5DataItemRef.getPropertyValue( "orgName" );
            if ( replicaDataItemRefName != null )
                dataItemOrdinal2 = rowset.getDataItemOrdinalByName(replicaDataItemRefName);
        }
        
        // Tell rowset that dataItemOrdinal2 is a replica of the original ordinal.
        RSAPIEdgeElementPosition edgeElementPosition = new RSAPIEdgeElementPosition(
                                                 rowset, dataItemOrdinal2 );
        // Records in the rowset that the replica's position maps to the original's ordinal; this
        // must happen before the replica ref is detached.
        rowset.addReplicaOfThis( edgeElementPosition, orgDataItemOrdinal );
        
        // Move the extra children of the replica's shell set under the original's shell set.
        if ( replicaV5DataItemRefSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ) {
            if ( orgV5DataItemRefSet.getParent().getType() != OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )
                orgV5DataItemRefSet.insertParent( nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ));
            while ( replicaV5DataItemRefSet.getParent().getNumberChildren() > 1 )
            	orgV5DataItemRefSet.getParent().addChild( 
        		                replicaV5DataItemRefSet.getParent().detachChild( 1 ));
        }

        // Detach the replica.
        replicaV5DataItemRef.detach();
    }
    
    @Override
    public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Get the trace info to see what (if any) is being traced.
        XQETrace trace = environment.getTrace();

        // See if the node's type is acceptable.  If not, we're done...
        if ( !super.passesQueryCondition( node, environment )) {
            // The base check failed, so the V5Edge test is skipped.
            traceQueryCondition( false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace );
            return false;
        }

        // The node must be within a V5Edge.
        boolean status = false;
        // apply casts this ancestor to V5Edge, so a value set outside an edge is rejected here.
        if ( node.getAncestorOfType( V5NodeTypeEnum.EDGE ) != null ) {
        	status = true;
            traceQueryCondition( status, "The node is within a V5Edge.", trace );
        }
        else
            traceQueryCondition( status, "The node is not within a V5Edge.", trace );

        return status;
    }
    
    /**
     * Static so the pair test can run without an instance. Each rejection appends its reason to
     * traceMsg only when traceMsg is non-null and returns false at once; true is returned only
     * after a replica pair is found.
     */
    public static boolean nodeCondition( IXQEQueryNode node, StringBuilder traceMsg )
    {
        // The target node must not have summary children.
        V5ValueSet v5ValueSet = (V5ValueSet)node;
        int [] summaryTypes= new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER };
        IXQEQueryNode [] summaries = v5ValueSet.getChildrenOfTypes( summaryTypes );
        // Value sets with group headers or footers are left untouched.
        if ( summaries != null && summaries.length > 0 ) {
            if ( traceMsg != null )
                traceMsg.append( "This node has at least one summary child." );
            return false;
        }
        
        // The node must have children.
        if ( v5ValueSet.getNumberChildren() == 0 ) {
            if ( traceMsg != null )
                traceMsg.append( "This node has no child." );
            return false;
        }
        
        // The node must not be reference to a list.
        if ( v5ValueSet.getRefDataItemProperty() != null ) {
            if ( traceMsg != null )
                traceMsg.append( "Target node is not list's innermost valueSet." );
            return false;
        }

        // The node has a groupBody.  If not, there is nothing we can do
        // with it.
        IXQEQueryNode [] groupBodies =
                v5ValueSet.getChildrenOfType( V5NodeTypeEnum.GROUPBODY );
        // Guards both an empty first slot and a missing group body, because apply indexes
        // groupBodies[0] without checking.
        if ( v5ValueSet.getChild( 0 ) == null || groupBodies.length == 0 ) {
            if ( traceMsg != null )  
                traceMsg.append( "Target value set has no group body." );
            return false;
        }
        
        // The value set must not be nested under another V5ValueSet.
        V5ValueSet ancestorValueSet = 
        	(V5ValueSet) v5ValueSet.getAncestorOfType( V5NodeTypeEnum.VALUESET );
        // Only top-level value sets qualify.
        if ( ancestorValueSet != null ) {
        	if ( traceMsg != null )
        		traceMsg.append( "This value set is nested under another V5ValueSet." );
        	return false;
        }
        
        // Every child of the groupBody must have an MDX node as its first child.
        V5GroupBody v5GroupBody = (V5GroupBody) groupBodies[ 0 ];
        for ( int i = 0; i < v5GroupBody.getNumberChildren(); i++ ) {
            IXQEQueryNode v5DataItemRef1 = v5GroupBody.getChild( i );
            String traceStr = "Target node's V5DataItemRef is not an AbstractMDXNode.";
            // Checking every ref here ensures the casts to AbstractMDXNode in the scan below and
            // in apply hold for each child.
            if ( v5DataItemRef1 == null || v5DataItemRef1.getNumberChildren() == 0 ||
            	 !v5DataItemRef1.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_NODE )) {
                if ( traceMsg != null ) traceMsg.append( traceStr );
                return false;
            }
        }

        // Scan the V5DataItemRefs in the group body once, to find replicas.
        RSAPIEdgeRowset rowset = v5ValueSet.getRSAPIEdgeRowset();
        // Repeats the pair test from apply without the filtering-set comparison, so a value set
        // whose only duplicates are filtering sets over the same base set is rejected here.
        for ( int i = 0; i < v5GroupBody.getNumberChildren(); i++ ) {
        	AbstractMDXNode propertySet = null;
            V5DataItemRef v5DataItemRef1 = (V5DataItemRef) v5GroupBody.getChild( i );
            String dataItemRefName1 = v5DataItemRef1.getDataItemRefProperty();
            int dataItemOrdinal1 = rowset.getDataItemOrdinalByName( dataItemRefName1 );
            if ( dataItemOrdinal1 == -1 ) {
            	dataItemRefName1 = (String) v5DataItemRef1.getPropertyValue("orgName");
                if ( dataItemRefName1 != null )
                    dataItemOrdinal1 = rowset.getDataItemOrdinalByName(dataItemRefName1);
            }
            AbstractMDXNode v5DataItemRefSet1 = (AbstractMDXNode)v5DataItemRef1.getChild( 0 );
            if ( v5DataItemRefSet1.isOfCategory( OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ) ) {
                v5DataItemRefSet1 = (AbstractMDXNode)v5DataItemRefSet1.getChild( 0 );
            	propertySet = v5DataItemRefSet1; 
            }
            
            boolean refreshIndex = false; 
            do {
            refreshIndex = false;
            for ( int j = i + 1; j < v5GroupBody.getNumberChildren(); j++ ) {
                V5DataItemRef v5DataItemRef2 = (V5DataItemRef) v5GroupBody.getChild( j );
                
                AbstractMDXNode v5DataItemRefSet2 = (AbstractMDXNode)v5DataItemRef2.getChild( 0 );
                
                if ( v5DataItemRefSet2.isOfCategory( OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ) ) {
                    v5DataItemRefSet2 = (AbstractMDXNode)v5DataItemRefSet2.getChild( 0 );
                	propertySet = v5DataItemRefSet2; 
                }
                AbstractMDXNode set = v5DataItemRefSet1;
                if ( set == propertySet )
                	set = v5DataItemRefSet2;
                
                // Check to see if this pair are replicates.
                boolean applyTransf = false;
                IHierarchy hier = v5DataItemRefSet1.getHierarchyInfo().getProjectedHierarchy( 0 );
                applyTransf = ( !hier.isShell() &&  
                          v5DataItemRefSet2.getHierarchyInfo().getProjectedHierarchy( 0 ).equals( hier ));
                if ( applyTransf ) {
                	applyTransf = v5DataItemRefSet1.isSameExpression( v5DataItemRefSet2, true );
                    if ( !applyTransf && propertySet != null && set != null )
                		applyTransf = isPropertyReplica( propertySet, set, null);
                    if ( !applyTransf && propertySet == null ) {
                    	boolean outerProvidesContext = false;
                		applyTransf = isMemberReplica( 
                				         v5DataItemRefSet2, v5DataItemRefSet1, outerProvidesContext);
                    }
                }
                // One matching pair is enough to accept the node.
                if ( applyTransf ) {
                    if ( traceMsg != null )
                        traceMsg.append( THE_TRANSFORMATION_IS_APPLICABLE );
                    return true;
                }
                
                // Clear the roles taken by the second set before checking the next one.
                if ( set == v5DataItemRefSet2 )
                    set = null;
                if ( propertySet == v5DataItemRefSet2 ) propertySet = null;
            }
            } while (refreshIndex == true);
        }
        
        // We can't find a replicate, so we can't do this transformation.
        if ( traceMsg != null )
            traceMsg.append( THE_TRANSFORMATION_IS_NOT_APPLICABLE );
        return false;
    }
    
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Get the trace info to see what (if any) is being traced.
        XQETrace trace = environment.getTrace();
        
        StringBuilder traceMsg = null;
        // A message is built only when bit 1 of the trace level is set; otherwise traceMsg stays
        // null, and nodeCondition accepts null.
        if ( trace != null && ( trace.getTraceLevel() & 1 ) != 0 )
            traceMsg = new StringBuilder();
        
        boolean status = nodeCondition( node, traceMsg );
        
        // Same test as above, so traceMsg is non-null whenever toString is called here.
        if ( trace != null && ( trace.getTraceLevel() & 1 ) != 0 )
            traceNodeCondition( status, traceMsg.toString(), trace );

        return status;
    }

    /**
     * Classifies a set as a full set: FULL_SET_ON_HIERARCHY for a base hierarchy or a members call
     * whose single child is a base hierarchy, FULL_SET_ON_LEVEL for the same two shapes over a
     * base level, and 0 for anything else.
     */
    private static int isFullSet( IXQEQueryNode projSet ) 
    {    	
    	if ( projSet.getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY ||
    		 (projSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
    	      projSet.getNumberChildren() == 1 && 
    	      projSet.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY))
    	 return FULL_SET_ON_HIERARCHY;
    	
    	if ( projSet.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL ||
   	    	 (projSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
   	         projSet.getNumberChildren() == 1 && 
	         projSet.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL))
	  	 return FULL_SET_ON_LEVEL;
	
    	return 0;
    }
    
	//
    // Is "set" a replica of the full set "propertySet" on the same hierarchy,
    // either on the whole hierarchy or on the one level that "set" projects?
    //
    public static boolean isPropertyReplica(AbstractMDXNode propertySet, AbstractMDXNode set, AbstractMDXNode contextSet ) {
    	// Sets on different first projected hierarchies are never replicas.
    	IHierarchy propertyHier = propertySet.getHierarchyInfo().getProjectedHierarchy( 0 );
		IHierarchy setHier = set.getHierarchyInfo().getProjectedHierarchy( 0 );
		if ( !propertyHier.equals(setHier) )
		  return false;
		
		// Both sides span the whole hierarchy.
		if ( isFullSet( propertySet ) == FULL_SET_ON_HIERARCHY &&
    	     isFullSet( set ) == FULL_SET_ON_HIERARCHY)
			return true;
		// The property set covers one whole level. set qualifies only if it does not depend on
		// context for that hierarchy and projects exactly that one level; a set projecting two
		// levels is rejected.
		if ( isFullSet( propertySet ) == FULL_SET_ON_LEVEL ) { 
		    ILevel propertyLevel = propertySet.getLevelInfo().getProjectedLevel( propertyHier, 0 );
		    if ( set.isContextDependent( propertyHier ) )
		        return false;
		    MDXLevelInfo setLevelInfo = set.getLevelInfo();
		    if ( setLevelInfo.getNumProjectedLevels( propertyHier ) == 1 &&
		         setLevelInfo.getProjectedLevel( propertyHier, 0 ).equals( propertyLevel )) 
		        return true;
		}
		// If this is a parent child hierarchy, and the fully projected set is part of the 
		// tree but not the context, then it can be used to satisfy the property.
		boolean checkParentChildPropeties = (contextSet == null || contextSet != propertySet );
		if ( checkParentChildPropeties && propertyHier.isParentChild() && isFullSet( propertySet ) == FULL_SET_ON_HIERARCHY )
		 return true;
		
		return false;
    }
    
    //
    // Is the inner set a replica of the outer set, given that the outer set
    // provides the context?
    //
    public static boolean isMemberReplica(AbstractMDXNode innerSet, AbstractMDXNode outerSet, boolean doesOuterProvidesContext ) {
    	// Returns false unless the caller states that the outer set provides context.
    	if ( !doesOuterProvidesContext )
    		return false;
    	
    	// A tuple is always a replica.
    	if ( innerSet.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER )
    		return true;
    	
    	// A set that depends on context for the hierarchy, or either side projecting a shell
    	// hierarchy, rules out a member replica.
    	IHierarchy hier = innerSet.getHierarchyInfo().getProjectedHierarchy( 0 );
    	if ( innerSet.isContextDependent( hier ) ||
    		 outerSet.isContextDependent( hier ) )
    		return false;
		if ( innerSet.getHierarchyInfo().projectsShellHierarchy() || 
			 outerSet.getHierarchyInfo().projectsShellHierarchy() )
	    	return false;
	    
	    MDXLevelInfo innerLevelInfo = innerSet.getLevelInfo();
	    MDXLevelInfo outerLevelInfo = outerSet.getLevelInfo();
		// Requires both sides to project exactly one level of the hierarchy, the same level, with
		// the inner set being the full set on that level.
		if ( innerLevelInfo.getNumProjectedLevels( hier ) == 1 &&
			 outerLevelInfo.getNumProjectedLevels( hier ) == 1 ) {
			ILevel innerLevel = innerLevelInfo.getProjectedLevel( hier, 0 );
			ILevel outerLevel = outerLevelInfo.getProjectedLevel( hier, 0 );
	        // Both project the same single level and the inner set is the full set on that level.
    		if ( innerLevel.equals( outerLevel ) && isFullSet( innerSet ) == FULL_SET_ON_LEVEL )
    			return true;
		}
		return false;
    }

}
