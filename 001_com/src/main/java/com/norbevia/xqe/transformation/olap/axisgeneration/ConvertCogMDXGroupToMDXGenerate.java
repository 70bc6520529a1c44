package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * This rule converts a CogMDXGroup node into a MDXGenerate node.
 * It is applied on CogMDXGroup nodes that satisfy:
 * 1. Every ancestor CogMDXGroup node that projects the target node has already been transformed by
 * PrepareOuterNestedGroupDiffHierarchy or PrepareOuterNestedGroupSameHierarchy.
 * 2. The target node has two AbstractMDXSet operands and the second operand contains no CogMDXGroup
 * or CogMDXNest nodes.
 * 3. The tag type of the target node, if defined, is either "firstTuple" or "eachTuple".
 * 4. The first operand projects a single hierarchy; the second operand may only overlap it on that hierarchy.
 * 
 * Action:
 *           1. Replace the target node with a MDXGenerate node that takes over its operands.
 *           2. If the second operand does not project the hierarchies of the first operand, crossjoin it
 *              with a CurrentMember tuple of those hierarchies.
 *           3. For the "firstTuple" tag type, wrap the MDXGenerate node in a set headed by a
 *              TNodeBuildTagTuple node and apply head suppression when the nested details may be empty.
 * 
 * @see TNodeBuildTagTuple
 */
public final class ConvertCogMDXGroupToMDXGenerate extends Transformation
{    
    /**
     * Constructor for ConvertCogMDXGroupToMDXGenerate instances.
     */
    public ConvertCogMDXGroupToMDXGenerate() 
    {
        // Name of the transformation
        mName = "Convert CogMDXGroup To MDXGenerate.";
        
        // Pass number
        mPassNumbers = new int[] {39};
        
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
        
        // 1. Determine if a TNodeBuildTagTuple node needs to be created given a tag type and the features 
        // of the target node.
        boolean injectTags = !targetCogMDXGroup.projectDetailsOnly() 
                                && !targetCogMDXGroup.projectNonDetailsOnly() 
                                && !targetCogMDXGroup.isEmpty(); 
        
        // 2. Create a MDXGenerate instance, update the property to indicate the creation condition,
        // set the include group properties. Finally, replace the target node with the MDXGenerate node.
        MDXGenerate mdxGenerate = (MDXGenerate)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_GENERATE );
        // The flag marks this MDXGenerate as coming from a CogMDXGroup; it is set before the node
        // enters the tree so it is in place for any later pass.
        mdxGenerate.setPropertyValue( "createFromCogMDXGroup", Boolean.TRUE );
        mdxGenerate.setAll( true );
        mdxGenerate.setAbstractOLAPColumnList( targetCogMDXGroup.getAbstractOLAPColumnList() ); 
        
        // Passing true hands the group's operands to the MDXGenerate, so child 0 and child 1 are
        // read from mdxGenerate below rather than from the detached target.
        node.getParent().exchangeChildNode( node, mdxGenerate, true );
        
        // The casts rely on passesNodeCondition having checked for two AbstractMDXSet operands.
        MDXHierInfo firstSetHierInfo = ((AbstractMDXSet)mdxGenerate.getChild( 0 )).getHierarchyInfo();
        MDXHierInfo secondSetHierInfo = ((AbstractMDXSet)mdxGenerate.getChild( 1 )).getHierarchyInfo();
        if( !secondSetHierInfo.projectsHierarchies( firstSetHierInfo ) )
        {
            // 3. Create a MDXSet node holding a CurrentMember tuple of the hierarchies that are not 
            // projected by the second operand, and crossjoin it with the second operand so that the
            // second operand is scoped by the current members of the first operand.
            IXQEQueryNode mdxSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );

            // This mutates firstSetHierInfo, leaving only the hierarchies the second operand does
            // not project, so the CurrentMember tuple covers just those.
            firstSetHierInfo.extractHierInfo( secondSetHierInfo );       
            // The ancestor lookup uses the MDXGenerate, which now sits where the target was in
            // the tree.
            mdxSet.addChild( MDXBuilder.buildCurrentMemberTuple( nodeFactory, 
                    (MDXQuery)mdxGenerate.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY ), 
                    firstSetHierInfo.getProjectedHierarchies() ) );
                                    
            MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_CROSSJOIN );
            // The crossjoin takes the second operand's place under the MDXGenerate, and the
            // CurrentMember set goes in front of it at index 0.
            mdxGenerate.getChild( 1 ).insertParent( mdxCrossjoin );
            mdxCrossjoin.addChild( mdxSet, 0 );
        }
        

        // injectTags was computed from the target before the exchange, since the group node no
        // longer sits in the tree here.
        if( injectTags )
        {    
            // Reference comparison: it matches only when the tag type is the same interned string
            // as the literal.
            if( targetCogMDXGroup.getTagType() == "firstTuple" )
            {
                // Create a TNodeBuildTagTuple node with the tag type.
                TNodeBuildTagTuple tNodeBuildTagTuple = (TNodeBuildTagTuple)nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE );
                tNodeBuildTagTuple.setTagType( targetCogMDXGroup.getTagType() );
                         
                // Add the hierarchies projected by the second operand of the MDXGenerate node and cache the 
                // target CogMDXGroup node in the tag node.
                MDXHierInfo secondSetInfo = ((AbstractMDXSet)mdxGenerate.getChild( 1 )).getHierarchyInfo();
                // Child 1 is re-read here because the crossjoin above may have replaced it, so the
                // tag hierarchies include any CurrentMember hierarchies added.
                for( int i = 0; i < secondSetInfo.getNumProjectedHierarchies(); i++ )
                {
                    tNodeBuildTagTuple.addHierarchy( secondSetInfo.getProjectedHierarchy( i ) );
                }
                tNodeBuildTagTuple.setCogMDXGroup( targetCogMDXGroup );

                // Wrap the MDXGenerate node in a set whose first member is the tag node.
                IXQEQueryNode mdxSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );
                // The new set takes the MDXGenerate's place, and the tag node is then put first so
                // each group emits its tag tuple ahead of its details.
                mdxGenerate.insertParent( mdxSet );
                mdxSet.addChild( tNodeBuildTagTuple, 0 );  
                
                // Head suppression is added only when requested and the generated details can
                // actually resolve to an empty set.
                if( targetCogMDXGroup.getSuppressWhenNoNestedDetails() 
                    && mdxGenerate.couldResolveToEmptySet( true, false, false ) )      
                {
                    // Create a TNodeApplyHeadSuppression node with a TNodeHeadCount node.
                    IXQEQueryNode tNodeApplyHeadSuppression = nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION );
                    TNodeHeadCount tCount = (TNodeHeadCount)nodeFactory.createNode( OLAPNodeTypeEnum.TNODE_HEAD_COUNT );
                    ((TNodeApplyHeadSuppression)tNodeApplyHeadSuppression).setTNodeHeadCount( tCount );
                    
                    // Apply the head suppression to the tag node and move the MDXGenerate node under
                    // the suppression node.
                    tNodeBuildTagTuple.insertParent( tNodeApplyHeadSuppression );    
                    // A fresh set now wraps the tag node directly under the suppression node, and
                    // the MDXGenerate becomes the suppression node's sibling child.
                    tNodeBuildTagTuple.insertParent( nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET ) );
                    // Moving the MDXGenerate under the suppression node lets the head count see
                    // whether any details exist.
                    mdxGenerate.move( tNodeApplyHeadSuppression );            
                    
                    // Reference the MDXGenerate set through an alias from the outer set
                    MDXQuery mdxQuery = (MDXQuery)mdxGenerate.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
                    // The alias is built after the move so it refers to the MDXGenerate at its new
                    // place; the outer set keeps the tag set first and the alias second.
                    MDXSetAliasReference aliasRef = MDXBuilder.buildMDXSetAlias( 
                        nodeFactory, mdxQuery, mdxGenerate );
                    
                    mdxSet.addChild( aliasRef );            
                }
            }
        }    
        
    }

    /**
     * @see Transformation#passesNodeCondition
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();

        // The node to which the transformation is applied
        CogMDXGroup targetCogMDXGroup = (CogMDXGroup)node;
                        
        // 1. It is not projected by any CogMDXGroup node that has not been transformed by 
        // PrepareOuterNestedGroupDiffHierarchy or PrepareOuterNestedGroupSameHierarchy. 
        IXQEQueryNode[] cogMDXGroups = node.getAncestorsOfType( OLAPNodeTypeEnum.COGMDX_GROUP );
        for( int i = 0; i < cogMDXGroups.length; i++ )
        {
            // Only ancestors that project the target matter; an unprepared ancestor that does not
            // project it does not block this rule.
            if( ((CogMDXGroup)cogMDXGroups[i]).isProjectedDescendant( targetCogMDXGroup ) )
            {                
                Object prepareOuterNestedGroupDiffHierarchyApplied = cogMDXGroups[i].getPropertyValue( 
                    PrepareOuterNestedGroupDiffHierarchy.PROP_TRANSFORMATION_APPLIED );
                Object prepareOuterNestedGroupSameHierarchyApplied = cogMDXGroups[i].getPropertyValue( 
                    "PrepareOuterNestedGroupSameHierarchyApplied" );
                
                // Identity comparison with Boolean.TRUE: a property holding a different true
                // Boolean instance would count as not applied.
                if( prepareOuterNestedGroupDiffHierarchyApplied != Boolean.TRUE &&
                    prepareOuterNestedGroupSameHierarchyApplied != Boolean.TRUE )
                {
                    traceNodeCondition( false, 
                            "The target CogMDXGroup node is nested under a CogMDXGroup node that has not yet " +
                            "been transformed by PrepareNestedGroupDifferentHierarchy or PrepareNestedGroupSameHierarchy.", 
                            trace );                     
                    
                    return false;
                }
            }
        }       
        
        // 2. It must have two set operands
        if( !( node.getNumberChildren() == 2 && targetCogMDXGroup.validateChildCategories() ) )
        {
            traceNodeCondition( false, "The target CogMDXGroup node either does not have 2 operands " +
                "or the operands are not AbstractMDXSet instances.", trace );                        
            
            return false;
        }
        
        // 3. The second operand contains no CogMDXGroup or CogMDXNest nodes that are still to be planned.
        if( ((AbstractMDXSet)node.getChild( 1 )).getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true ).length > 0 ||
            ((AbstractMDXSet)node.getChild( 1 )).getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_NEST, true ).length > 0  )
        {
            traceNodeCondition( false, "The second operand of the target CogMDXGroup node has not been " +
                    "planned yet.", trace );
            
            return false;
        }       
       
        // 4. The tag type is valid if one is defined
        if( targetCogMDXGroup.getTagType() != null && 
            targetCogMDXGroup.getTagType() != "firstTuple" &&
            targetCogMDXGroup.getTagType() != "eachTuple" )
        {
            traceNodeCondition( false, "The target CogMDXGroup node has an unrecognized " +
                "CogMDXGroup.PROPERTY_TAG_TYPE_REQ property value.", trace );
            
            return false;                
        }
                 
        // 5. The first operand projects a single hierarchy
        MDXHierInfo firstSetInfo = ((AbstractMDXSet)node.getChild( 0 )).getHierarchyInfo();
        if( firstSetInfo.getNumProjectedHierarchies() != 1 )
        {
            traceNodeCondition( false, "The first AbstractMDXSet operand of the target CogMDXGroup " +
                "node projects more than one hierarchy.", trace );            
            
            return false;       
        }
        
        // 6. If the operands overlap, the second operand must project the hierarchy of the first operand;
        // otherwise the hierarchy level order is broken.
        MDXHierInfo secondSetInfo = ((AbstractMDXSet)node.getChild( 1 )).getHierarchyInfo();
        // The same-hierarchy overlap is allowed and comparing hierarchy 0 of each side is the only
        // check; any other overlap is reported as an error instead of a false result.
        if( firstSetInfo.projectedHierarchiesOverlap( secondSetInfo ) && 
            !firstSetInfo.getProjectedHierarchy( 0 ).equals( secondSetInfo.getProjectedHierarchy( 0 ) ) )
        {            
            // Throwing aborts planning rather than letting another rule try this node.
            throw new XQERuntimeException( XQEMessageKeys.PLN_HierarchyLevelOrderIsBroken, 
                    firstSetInfo.getProjectedHierarchy( 0 ).getUniqueName(),
                    targetCogMDXGroup.getRefDataItemProperty() ); 
        }
        
        traceNodeCondition( true, "The second AbstractMDXSet operand is on the same hierarchy " +
            "projected by the first AbstractMDXSet operand.", trace );                        
        
        return true;
    }
}
