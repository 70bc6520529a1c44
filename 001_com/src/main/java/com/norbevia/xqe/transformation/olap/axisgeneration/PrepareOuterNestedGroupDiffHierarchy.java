package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * This rule prepares a CogMDXGroup node whose two operands project different hierarchies.
 * 
 * It is applied on CogMDXGroup nodes that satisfy:
 * 1. Neither this rule nor PrepareOuterNestedGroupSameHierarchy has been applied to it yet.
 * 2. It has no descendant CogMDXNest nodes.
 * 3. It has two valid operands, each an instance of AbstractMDXSet type: the first projects a single hierarchy,
 *    the second at least one.
 * 4. The hierarchies projected by the two operands do not overlap.
 * 
 * Action:
 *          1. If the second operand depends on the context of the hierarchy projected by the first operand,
 *             crossjoin it with a set holding a CurrentMember tuple of that hierarchy. For the "eachTuple"
 *             tag type, a TNodeBuildTagTuple node is added in front of the CurrentMember tuple.
 *          2. Set a property on the target node to indicate that the transformation has been applied.
 */
public final class PrepareOuterNestedGroupDiffHierarchy extends Transformation
{  
    /**
     * PROP_TRANSFORMATION_APPLIED. A property to indicate the tranformation has been applied.
     */
    public static final String PROP_TRANSFORMATION_APPLIED = "PrepareOuterNestedGroupDiffHierarchyApplied"; //$NON-NLS-1$     
    
    /**
     * Constructor for PrepareOuterNestedGroupDiffHierarchy instances.
     */
    public PrepareOuterNestedGroupDiffHierarchy() 
    {
        // Name of the transformation
        mName = "Prepare Outer Nested Group Different Hierarchy.";
        
        // Pass number
        mPassNumbers = new int[] {38};
        
        // Update the type of target nodes -> CogMDXGroup
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};      
    }

    /**
     * @see Transformation#apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env )
    {
        // Cache a node factory for the following node creation. The
        // factory creates instances of IXQENode objects
        IXQENodeFactory nodeFactory = env.getNodeFactory();       

        // The node to which the transformation is applied
        CogMDXGroup targetCogMDXGroup = (CogMDXGroup)node;
                
        // The hierarchy projected by the first operand of the target node        
        MDXHierInfo firstSetHierInfo = ((AbstractMDXSet)targetCogMDXGroup.getChild( 0 )).getHierarchyInfo();
        // Child 1 becomes the detail set that the crossjoin will scope.
        AbstractMDXSet detailSet = (AbstractMDXSet)targetCogMDXGroup.getChild( 1 );
        
        // Scope the second operand only if it depends on the context of the hierarchy projected by
        // the first operand.
        if( detailSet.isContextDependent( firstSetHierInfo.getProjectedHierarchy( 0 ) ) )
        {
            // Add a current member scoping function to the second operand               
            IXQEQueryNode mdxSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );
            // The CurrentMember tuple pins the detail set to the current member of the outer
            // hierarchy during generation.
            mdxSet.addChild( MDXBuilder.buildCurrentMemberTuple( nodeFactory, 
                    (MDXQuery)targetCogMDXGroup.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY ), 
                    firstSetHierInfo.getProjectedHierarchies() ) ); 
            
            MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN );
            detailSet.insertParent( mdxCrossjoin );
            // The CurrentMember set goes in front of the detail set, at index 0 of the crossjoin.
            mdxCrossjoin.addChild( mdxSet, 0 );
    
            // Condition:
            // 1. The target CogMDXGroup does not project details only and non-details only sets.
            // 2. A tag node is built only if the target CogMDXGroup node has the "eachTuple" tag type.
            // 3. The target CogMDXGroup node is not empty.
            boolean injectTags = 
                !targetCogMDXGroup.projectDetailsOnly() && 
                !targetCogMDXGroup.projectNonDetailsOnly() && 
                targetCogMDXGroup.getTagType() == "eachTuple" &&
                !targetCogMDXGroup.isEmpty();
            
            if( injectTags )
            {
                // Create a TNodeBuildTagTuple node using the target CogMDXGroup.
                TNodeBuildTagTuple tNodeBuildTagTuple = (TNodeBuildTagTuple)nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE );
                
                tNodeBuildTagTuple.setTagType( targetCogMDXGroup.getTagType() );

                // Tag on the hierarchy projected by the first operand of the target node.
                tNodeBuildTagTuple.addHierarchy( firstSetHierInfo.getProjectedHierarchy( 0 ) ); 
    
                tNodeBuildTagTuple.setCogMDXGroup( targetCogMDXGroup );
    
                // Index 0 places the tag node ahead of the CurrentMember tuple, so one tag is
                // built per outer tuple.
                mdxSet.addChild( tNodeBuildTagTuple, 0 );                
            }
        }    

        // Set the property to indicate that the transformation has been applied.
        targetCogMDXGroup.setPropertyValue( PROP_TRANSFORMATION_APPLIED, Boolean.TRUE );
    }

    /**
     * @see Transformation#passesNodeCondition
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();
        
        // 1. Neither this transformation nor PrepareOuterNestedGroupSameHierarchy has been applied yet.
        if( node.getPropertyValue( PROP_TRANSFORMATION_APPLIED ) == Boolean.TRUE ||
            node.getPropertyValue( "PrepareOuterNestedGroupSameHierarchyApplied" ) == Boolean.TRUE )
        {
            traceNodeCondition( false, 
                    "Either PrepareNestedGroupDiffHierarchy or PrepareOuterNestedGroupSameHierarchy has already " +
                    "been applied to the target CogMDXGroup node.", trace );                    
            
            return false;               
        }
        
        // 2. There are no descendants CogMDXNest nodes
        if( node.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_NEST, false ).length > 0 )
        {
            traceNodeCondition( false, 
                    "There descendants CogMDXNest nodes of the target CogMDXGroup node.", 
                    trace );             
            
            return false;
        }
        
        // 3. The child nodes of the target node are valid expressions
        if( !node.validateChildCategories() )
        {
            traceNodeCondition( false, 
                    "The child nodes of the target CogMDXGroup node are invalid.", 
                    trace );            
            
            return false;
        }
        
        // 4. The target CogMDXGroup node projects two operands                
        if( node.getNumberChildren() != 2 )
        {
            traceNodeCondition( false, 
                    "The target CogMDXGroup node does not project two set operands.", 
                    trace );             
            
            return false;
        }
                
        // 5. The first operand expression of the target node projects one single hierarchy
        MDXHierInfo firstSetHierInfo = ((AbstractMDXSet)node.getChild( 0 )).getHierarchyInfo();
        if( firstSetHierInfo.getNumProjectedHierarchies() != 1 )
        {
            traceNodeCondition( false, 
                    "The first AbstractMDXSet operand of target CogMDXGroup node does not project a single hierarchy.", 
                    trace );  
            
            return false;
        }

        // 6. The second operand expression of the target projects at least one hierarchy
        MDXHierInfo secondSetHierInfo = ((AbstractMDXSet)node.getChild( 1 )).getHierarchyInfo();
        if( secondSetHierInfo.getNumProjectedHierarchies() == 0 )
        {
            traceNodeCondition( false, 
                    "The second AbstractMDXSet operand of target CogMDXGroup node does not project at least one hierarchy.", 
                    trace );  
            
            return false;
        }
        
        // 7. The hierarchies projected by the two operands do not overlap
        if( firstSetHierInfo.projectedHierarchiesOverlap( secondSetHierInfo ) )
        {
            traceNodeCondition( false, 
                    "The hierarchies projected by the AbstractMDXSet operands of target CogMDXGroup node overlap.", 
                    trace );              
            
            return false;
        }
        
        traceNodeCondition( true, 
                "The hierarchies projected by the AbstractMDXSet operands of target CogMDXGroup node do not overlap.", 
                trace );  
        
        return true;
    }
}
