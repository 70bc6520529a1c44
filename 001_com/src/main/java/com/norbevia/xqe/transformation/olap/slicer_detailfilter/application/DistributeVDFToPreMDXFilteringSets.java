package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXTuple;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyVDFToSet;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Distributes a Value Detail Filter to the target sets on the edges of a query.
 */
public final class DistributeVDFToPreMDXFilteringSets extends Transformation
{
    
    /**
     * DistributeVDFToPreMDXFilteringSets reads neither this flag nor the one above from other
     * classes; only this class checks it, to stop repeat runs.
     */
    public static final String PROPERTY_TRANSFORMATION_APPLIED = "DistributeVDFToPreMDXFilteringSets";
     
    /** The node types of the target sets to check. */
    private int[] targetSetTypes = new int[] 
    {
        OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_MEMBERS, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_ASCENDANTS, OLAPNodeTypeEnum.MDX_PERIODSTODATE, OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_SIBLINGS, OLAPNodeTypeEnum.MDX_LASTPERIODS, OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, OLAPNodeTypeEnum.MDX_BASE_SET, OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION
    };    
    
    /**
     * Default Constructor.
     */
    public DistributeVDFToPreMDXFilteringSets()
    {
        mName = "Distribute Value Detail Filters To Pre-MDX Filtering Sets.";
        mPassNumbers = new int [] { 18 };
        // Runs only after AggregationRequired has been set on the filter node, which
        // FlagApplyAggrForMDFToQuery does for nodes of types 1093 and 1094.
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER };
    }

    /** Method to apply the transformation to a node. */
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        
        MDXQuery mdxQuery = ( MDXQuery ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        
        // Remove any useless MDX set nodes first.
        DistributeMDFToPreMDXFilteringSets.removeUselessMDXSetNodes( mdxQuery );
        
        MDXHierInfo queryProjHierInfo = null;
                
        List<AbstractMDXNode> targetSets = new ArrayList<AbstractMDXNode>();
        
        // Get all target sets in the query.
        MDXEdge[] edges = mdxQuery.getEdges();
        for( int i = 0; i < edges.length; i++ )
        {
            targetSets.addAll( edges[ i ].getDescendantsOfTypes( targetSetTypes, true, true, true, true, false  ) );
        }
        
        // Loop through each target set.
        Iterator<AbstractMDXNode> it = targetSets.iterator();
        while( it.hasNext() )
        {
            AbstractMDXSet targetSet = ( AbstractMDXSet ) it.next();
            
            // Only named set references to database named sets are filtered.
            if( targetSet.isOfCategory( OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE ) &&
                !( ( MDXNamedSetReference ) targetSet ).getDefinition().getDBNamedSet() )
            {
                continue;
            }
            
            // Skip sets inside the definition of a database named set.
            MDXNamedSetDefinition ancestorNamedSetDefinition = 
                ( MDXNamedSetDefinition ) targetSet.getAncestorOfType( OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION );
            // Sets inside a database named set definition are skipped; the reference to that set
            // is filtered instead.
            if( ancestorNamedSetDefinition != null && ancestorNamedSetDefinition.getDBNamedSet() )
            {
                continue;
            }
            
            // A 1113 node is never filtered itself and skips the validity and outer-projection
            // checks; child 1 must be an AbstractMDXSet.
            if( targetSet.getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION )
            {
                // Filter the second child of this node instead.
                targetSet = ( AbstractMDXSet ) targetSet.getChild( 1 );
            }
            else if( !DistributeMDFToPreMDXFilteringSets.isValidTargetSetNode( targetSet ) ||
                     isOuterProjectedNonFilteredSet( targetSet ) )
            {
                continue;
            }
            
            // Check if target set is not projecting any hierarchy
            MDXHierInfo targetSetHierInfo = targetSet.getHierarchyInfo();
            if( targetSetHierInfo.getNumProjectedHierarchies() == 0 )
            {
                continue;
            }                            
            
            // Check if target set is projecting just the Measures Dimension, so filtering 
            // it won't affect the query.
            if( targetSetHierInfo.getProjectedHierarchy( 0 ).getDimension().isMeasuresDimension() )
            {
                // Get the query's projected hierarchies.
                if( queryProjHierInfo == null )
                {
                    queryProjHierInfo = mdxQuery.getHierarchyInfo();
                }
                
                // Measures sets are only filtered when the query projects nothing but the Measures dimension.
                if( queryProjHierInfo.getNumProjectedHierarchies() > 1 ||
                    !queryProjHierInfo.getProjectedHierarchy( 0 ).getDimension().isMeasuresDimension() )
                {
                    continue;
                }
            }
            
            // Step up to a wrapping node of type 1018, if there is one.
            if( targetSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET )
            {
                targetSet = ( AbstractMDXSet ) targetSet.getParent();
            }
            
            // Step up past an existing TNodeApplyORdMDFsOnDiffHiersToSet parent.
            if( targetSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET )
            {
                // The VDF filter node is placed above any OR'd member filter node, so member
                // filters apply first.
                targetSet = ( AbstractMDXSet ) targetSet.getParent();
            }
            
            // Skip sets projected directly by a CogMDXGroup on an edge when nulls are suppressed,
            // the set only projects levels from different hierarchies and aggregation is required.
            IXQEQueryNode cogMdxGroup = targetSet.getParent();
            // getParent may return null here, unlike the earlier unchecked calls.
            if( null != cogMdxGroup && cogMdxGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP )
            {
                MDXEdge edge = ( MDXEdge ) cogMdxGroup.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE );
                if( null != edge && edge.isProjectedDescendant( ( CogMDXGroup ) cogMdxGroup ) &&
                    mdxQuery.isSuppressNulls() &&
                    targetSet.onlyProjectsLevelsFromDifferentHierarchies() &&
                    node.getPropertyValue( "AggregationRequired" ) == Boolean.TRUE )
                {
                    // Only when all four conditions hold is the set left unfiltered for this
                    // group.
                    continue;
                }
            }
                    
            // Reuses an existing VDF node and records its id on the filter, so each filter knows
            // every apply node that carries it.
            if( targetSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET )
            {   
                // add node to already existing TNodeApplyVDFToSet.
                ( ( TNodeApplyVDFToSet ) targetSet.getParent() ).addDetailFilterId( 
                    node.getId() );
                
                // Add TNodeApplyVDFToSet ID to TNodeValueDetailFilter node.
                ( ( TNodeValueDetailFilter ) node ).addTNodeApplyVDFSetId( 
                    ( ( TNodeApplyVDFToSet ) targetSet.getParent() ).getId() );
                
            }
            else if( !targetSet.isEmpty() )
            {
                if( targetSet.getType() != OLAPNodeTypeEnum.MDX_SET )
                {
                    // node is not an MDXSet, so add filtering T node directly as parent.
                    TNodeApplyVDFToSet tNode = 
                        ( TNodeApplyVDFToSet ) factory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET );
                    
                    tNode.addDetailFilterId( node.getId() );
                    
                    ( ( TNodeValueDetailFilter ) node ).addTNodeApplyVDFSetId( tNode.getId() );
                    
                    targetSet.insertParent( tNode );
                }
                else
                {
                    // node is an MDXSet, insert T nodes within this set as needed.
                    addTNodeToMDXSet( factory, ( MDXSet ) targetSet, ( TNodeValueDetailFilter ) node );
                }
            }
        }
        
        // Note that the transformation has been applied.
        node.setPropertyValue( PROPERTY_TRANSFORMATION_APPLIED, Boolean.TRUE );
    }
    
    /**
     * Checks whether the set projects a single non-measures hierarchy that is projected by an outer
     * CogMDXNest or CogMDXGroup, with no filtering operator in between, and an inner nest or group
     * projects an overlapping hierarchy.
     * @return
     *      true if the set should not be filtered, false otherwise.
     */
    private boolean isOuterProjectedNonFilteredSet( AbstractMDXSet set )
    {
        IXQEQueryNode parent = set.getParent();
        if( parent != null )
        {
            // A sibling of type 1113 under the same parent means the set is filtered as usual.
            if( parent.getChildrenOfType( OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION ).length > 0 )
            {                                
                return false;
            }
        }
             
        // Check if the given set projects a single non-measures hierarchy.
        MDXHierInfo setHierInfo = set.getHierarchyInfo();
        if( setHierInfo.getNumProjectedHierarchies() != 1 ||
                setHierInfo.getProjectedHierarchy( 0 ).getDimension().isMeasuresDimension() )
        {
            return false;
        }
        
        // A nest (1026) is looked for before a group (1027); only the nearest of the first type
        // found is used.
        AbstractMDXSet outerGroupNest = ( AbstractMDXSet ) set.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_NEST );
        if( outerGroupNest == null )
        {
            outerGroupNest = ( AbstractMDXSet ) set.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP );                                    
        }
        
        // Check if the nest does not exist, we don't want to process.
        if( outerGroupNest == null )
        {
            return false;
        }            
        
        // if set is not projected by nest, we should process it.
        if( !outerGroupNest.isProjectedDescendant( set ) ) 
        {
            return false;
        }
                
        // if any ancestor up to the nest is a filtering operator, the set is filtered.
        while( parent != outerGroupNest ) 
        {
            if( !parent.isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
            {
                // Every node between the set and the nest must be a set, or the cast below would
                // fail; this stops planning with an internal error.
                parent.throwInternalError( "Node is not of category AbstractMDXSet." );                    
            }
            if( ( ( AbstractMDXSet ) parent ).isFilteringOperator( false ) ) 
            {
                return false;
            }
            parent = parent.getParent();                        
        }
        
        IXQEQueryNode[] innerCogMDXNestNodes = 
            outerGroupNest.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_NEST, false );
        IXQEQueryNode[] innerCogMDXGroupNodes = 
            outerGroupNest.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, false );
        
        // if no nested group, we should definitely process it.
        if( innerCogMDXNestNodes.length == 0 &&
            innerCogMDXGroupNodes.length == 0 )
        {
            return false;
        }
        
        MDXHierInfo innerHierInfo;        
                
        for( int i = 0; i < innerCogMDXNestNodes.length; i++ )
        {
            innerHierInfo = ( ( CogMDXNest ) innerCogMDXNestNodes[ i ] ).getHierarchyInfo();
                    
            if( innerHierInfo.projectedHierarchiesOverlap( setHierInfo ) )
            {
                return true;
            }
        }
        
        for( int i = 0; i < innerCogMDXGroupNodes.length; i++ )
        {
            innerHierInfo = ( ( CogMDXGroup ) innerCogMDXGroupNodes[ i ] ).getHierarchyInfo();
                    
            if( innerHierInfo.projectedHierarchiesOverlap( setHierInfo ) )
            {
                return true;
            }
        }
        
        return false;
    }    

    private void addTNodeToMDXSet( IXQENodeFactory factory, MDXSet mdxSet, 
                                   TNodeValueDetailFilter vdfNode )    
    {
        Integer dfNodeId = vdfNode.getId();
        TNodeApplyVDFToSet tNode = null;
        
        // If the set contains no set expressions or calculated members, filter the whole set.
        if( !mdxSet.containsSetExpression() && !mdxSet.projectsCalculatedMember() )
        {
            tNode = ( TNodeApplyVDFToSet ) factory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET );
            tNode.addDetailFilterId( dfNodeId );
            vdfNode.addTNodeApplyVDFSetId( tNode.getId() );
            mdxSet.insertParent( tNode );
            return;            
        }
        
        // A set judged by DFSLApplicationUtil.isSetANoMemberOnly gets no filter node at all.
        if( DFSLApplicationUtil.isSetANoMemberOnly( mdxSet ) )
        {
            return;
        }
        
        IXQEQueryNode newSet = null;        
        IXQEQueryNode[] children = mdxSet.getChildren();
               
        // insert T nodes over each run of plain members in the set, leaving
        // the rest of the set expression unchanged
        for( int i = 0; i < children.length; i++ )
        {
            if( children[ i ].isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) ||
                children[ i ].getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE ||
                ( children[ i ].isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE ) &&
                  ( ( AbstractMDXTuple ) children[ i ] ).containsCalculatedMember() ) )
            {
                if( newSet != null )
                {
                    // filter the run of plain members collected so far
                    tNode = ( TNodeApplyVDFToSet ) factory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET );
                    tNode.addDetailFilterId( dfNodeId );
                    vdfNode.addTNodeApplyVDFSetId( tNode.getId() );                      
                    newSet.insertParent( tNode );
                    newSet = null;
                }
            }
            else // plain member or tuple without calculated members: collect into the current run
            {
                if( newSet != null )
                {
                    children[ i ].move( newSet );
                }
                else
                {                
                    newSet = factory.createNode( OLAPNodeTypeEnum.MDX_SET );
                    children[ i ].insertParent( newSet );                
                }
            }
        }
        
        // filter the trailing run of plain members as well
        if( newSet != null )
        {
            tNode = ( TNodeApplyVDFToSet ) factory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET );
            tNode.addDetailFilterId( dfNodeId );
            vdfNode.addTNodeApplyVDFSetId( tNode.getId() );                      
            newSet.insertParent( tNode );
        }
    }

    /** Checks if the transformation should apply to a node. */
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        
        // Check that the node has already been flagged as necessitating aggregation in its
        // query.
        if( node.getPropertyValue( "AggregationRequired" ) == null )
        {
            traceNodeCondition( false, "The target TNodeValueDetailFilter node has not yet been flagged " +
                                       "as necessitating aggregation in the query.", trace);
            return false;
        }
        
        // Check that this transformation has not yet been applied to the current node. 
        if( node.getPropertyValue( PROPERTY_TRANSFORMATION_APPLIED ) == Boolean.TRUE )
        {
            traceNodeCondition( false, "The transformation was already applied to this node.", trace);
            return false;
        }
        
        IXQEQueryNode mdxQuery = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
         
        // Check for unresolved cogMDXDetailFilter nodes.
        IXQEQueryNode[] cogMDXDetailFilterNodes = 
            mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false );        
        if( cogMDXDetailFilterNodes.length > 0 )
        {
            traceNodeCondition( false, "The query contains CogMDXDetailFilter nodes that have not yet been " +
                                       "categorized.", trace);
            return false;
        }
        
        // Check for TNodeMDFOnSingleHierarchy nodes that have not yet been distributed to the entire query.
        IXQEQueryNode[] tNodeMDFs = 
            mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, false );
        for( int i = 0; i < tNodeMDFs.length; i++ )
        {         
            if( tNodeMDFs[ i ].getPropertyValue( 
                "DistributeMemberDFToPreMDXFilteringSetsApplied" ) != Boolean.TRUE )
            {
                traceNodeCondition( false, "The query contains TNodeMDFOnSingleHierarchy nodes that have not " +
                                           "yet been distributed to all parts of the query.", trace);
                return false;
            }
        }
        
        // Check for TNodeORdMDFsOnDiffHiers nodes that have not yet been distributed to the entire query.
        IXQEQueryNode[] tNodeORdMDFsOnDiffHiers = 
            mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS, false );
        // The VDF pass waits for every OR'd member filter to be distributed, so VDF nodes end up
        // above them.
        for( int i = 0; i < tNodeORdMDFsOnDiffHiers.length; i++ )
        {         
            if( tNodeORdMDFsOnDiffHiers[ i ].getPropertyValue( 
                DistributeORdMDFsOnDiffHiersToPreMDXFilteringSets.PROPERTY_TRANSFORMATION_APPLIED ) != Boolean.TRUE )
            {
                traceNodeCondition( false, "The query contains TNodeORdMDFsOnDiffHiers nodes that have not yet " +
                                           "been distributed to all parts of the query.", trace);
                return false;
            }
        }       
        
        // Check if the child categories are valid.
        if( !node.validateChildCategories() )
        {
            traceNodeCondition( false, "The child categories of the target TNodeValueDetailFilter node are invalid.",
                                trace);
            return false;
        }
        
        traceNodeCondition( true, "The transformation has not yet been applied to this node.", trace );
        return true;        
    }
}
