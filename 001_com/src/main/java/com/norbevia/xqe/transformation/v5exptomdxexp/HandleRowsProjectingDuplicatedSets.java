/*
 * Merges a CogMDX group or nest that projects the same members as another set into that set, in
 * pass 5. passesNodeCondition delegates to nodeCondition, which runs the same two searches that
 * apply uses. For a nest whose first child is an unprocessed projected property over a full
 * hierarchy or level set, findSameGroupSetToAssociateProperty looks for a matching enclosing or
 * singly nested nest. Otherwise findOuterSetToAssociateMemberSet walks up to the nearest
 * compatible group or nest. apply then records data item indexes on the target, rewrites summaries
 * through updateQueryOfAssociatedSet, moves sets with associateProjectSets and extracts the merged
 * node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeProjProperty;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule handles rows projecting same sets but with different axes and/or nesting. 
 * For example, the group [month] has the detail value set [month] or [month].[@Name].
 * For a property value set it first looks for a nest set in the same group 
 * to attach the property to; otherwise the set is merged into an enclosing 
 * group or nest projecting the same members.
 */
public class HandleRowsProjectingDuplicatedSets extends AbstractV5ToCogMDXTransformation
{
    /**
     * Match code meaning the property's set has the same definition as the candidate; it is kept
     * apart from -1, which means no match, and it ends the candidate search at once.
     */
    public static final int ASSOCIATED_TO_DEFINITION_SET = -2;
    /**
     * Results of isFullSet, where 0 means the set is not a full set.
     */
    public static final int FULL_SET_ON_HIERARCHY = 1;
    public static final int FULL_SET_ON_LEVEL = 2;
    /**
     * Property key set to Boolean.TRUE on a projected property node once associateProjectSets has
     * rearranged it; apply and nodeCondition skip the same-group property path for any property
     * node carrying it.
     */
    public static final String TRANFORMATION_APPLIED = "HandleRowsProjectingDuplicatedSetsApplied";
    
    public HandleRowsProjectingDuplicatedSets()
    {
        mName = "Handle rows projecting duplicated sets.";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] {  OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }
    
    /**
     * The target is chosen by the same searches as in nodeCondition, so when the node condition
     * passed on an unchanged tree the target is non-null. The same-group property search is tried
     * first and the outer search is its fallback.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        AbstractMDXSet projSet = (AbstractMDXSet)node;
        AbstractMDXSet associateSet = null;
        if ( projSet.getType() == OLAPNodeTypeEnum.COGMDX_NEST &&
             projSet.getChild( 0 ).getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY &&
             projSet.getChild( 0 ).getPropertyValue( TRANFORMATION_APPLIED ) == null &&
             isFullSet( projSet.getChild( 0 ).getChild( 0 ) ) > 0 )
        {
            associateSet = findSameGroupSetToAssociateProperty( (TNodeProjProperty)projSet.getChild( 0 ) );
        }
        if ( associateSet == null )
        {
            associateSet = findOuterSetToAssociateMemberSet( projSet );
        }
       
        RSAPIEdgeRowset projRowset = null;
        int projDataItemIndex = -1;

        // Groups and nests each keep their own rowset; the ordinal of the first data item in it is
        // recorded on the target, together with the rowset id. Without a rowset only the indexes
        // already collected on projSet are carried over.
        if ( projSet.isOfCategory( OLAPNodeTypeEnum.COGMDX_GROUP ) )
        {
         	projRowset = ((CogMDXGroup)projSet).getRSAPIEdgeRowset();
         	if ( projRowset != null )
            { 
         		projDataItemIndex = projRowset.getDataItemOrdinal(((CogMDXGroup)projSet).getFirstRSAPIDataItem());

            }
         }
        if ( projSet.isOfCategory( OLAPNodeTypeEnum.COGMDX_NEST ) )
        {
         	projRowset = ((CogMDXNest)projSet).getRSAPIEdgeRowset();
         	if ( projRowset != null )
            { 
         		projDataItemIndex = projRowset.getDataItemOrdinal(((CogMDXNest)projSet).getFirstRSAPIDataItem());

            }
         }
        if (projRowset != null)
        {
         	associateSet.appendDataItemIndexProjectingSameSet(
            		projRowset.getRowsetId(), projDataItemIndex);
        }
        // Indexes gathered when other sets were merged into projSet earlier move with it, so they
        // are kept after projSet is extracted.
        associateSet.appendDataItemIndexProjectingSameSet( projSet.getDataItemIndexesProjectingSameSet() );
        // Must run before projSet.extract(), since it finds the MDXQuery and counts groups through
        // projSet's ancestors.
        updateQueryOfAssociatedSet( projSet, associateSet );
        associateProjectSets( (AbstractMDXSet)projSet.getChild( 0 ), (AbstractMDXSet)associateSet.getChild( 0 ) );
        // Removes the now-merged group or nest from the tree.
        projSet.extract();
    }
    
    /**
     * Candidates are nests projecting the same hierarchies as the property's set: the enclosing
     * nests, then the chain reached by stepping into a lone nested nest child. A definition match
     * wins at once; otherwise the smallest level index wins, e.g. candidates scoring 3 and 1 pick
     * the second. Returns null when nothing matches.
     */
    private static CogMDXNest findSameGroupSetToAssociateProperty( TNodeProjProperty projProperty )
    {
        AbstractMDXSet projSet = (AbstractMDXSet)projProperty.getChild( 0 );
        MDXHierInfo projHierInfo = projSet.getHierarchyInfo();
        
        AbstractMDXSet aNestSet = null;
        CogMDXNest retNest = null;
        
        //First put all the enclosing nest nodes projecting the same hierarchies in a list
        List<CogMDXNest> allNestSets = new ArrayList<CogMDXNest>();
        // The nearest nest ancestor is the nest holding the property itself, so the loop moves one
        // ancestor further before testing, which leaves that nest out.
        IXQEQueryNode aNestNode = projProperty.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_NEST );
        while ( aNestNode != null )
        {
            aNestNode = aNestNode.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_NEST );
            if ( aNestNode != null )
            {
                aNestSet = (AbstractMDXSet)aNestNode.getChild( 0 );
                MDXHierInfo nestHierInfo = aNestSet.getHierarchyInfo();
                if ( !projHierInfo.compareProjectedHierarchies( nestHierInfo ) )
                {
                    continue;
                }
                allNestSets.add( (CogMDXNest)aNestNode );
            }
        }
        //Add the nested nest nodes while each level has exactly one nest child
        aNestNode = projProperty.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_NEST );
        // Descends from the property's own nest and stops as soon as a nest has zero or several
        // nest children; a nest with other hierarchies is not added but is still descended
        // through.
        while ( aNestNode.getChildrenOfType( OLAPNodeTypeEnum.COGMDX_NEST ).length == 1 )
        {
            aNestNode = aNestNode.getChildrenOfType( OLAPNodeTypeEnum.COGMDX_NEST )[ 0 ];
            aNestSet = (AbstractMDXSet)aNestNode.getChild( 0 );
            MDXHierInfo nestHierInfo = aNestSet.getHierarchyInfo();
            if ( !projHierInfo.compareProjectedHierarchies( nestHierInfo ) )
            {
                continue;
            }
            allNestSets.add( (CogMDXNest)aNestNode );
        }
        
        // retMatchLevel is only compared once retNest is set, so its starting value of -1 is never
        // used in a comparison.
        int retMatchLevel = -1;
        int propMatchLevel;
        for ( CogMDXNest aNest : allNestSets )
        {
            aNestSet = (AbstractMDXSet)aNest.getChild( 0 );
            propMatchLevel = canPropertyBeAssociated( projProperty, aNestSet );
            if ( propMatchLevel == ASSOCIATED_TO_DEFINITION_SET )
            {
                retNest = aNest;
                break;
            }
            if ( propMatchLevel != -1 &&
                 ( retNest == null || propMatchLevel < retMatchLevel )
                )
            {
                retNest = aNest;
                retMatchLevel = propMatchLevel;
            }
        }

        return retNest;
    }
    
    /**
     * Returns null unless the node lies under a V5 edge or an MDX edge. Walks up group and nest
     * ancestors and returns the first whose first-child set projects the same hierarchies and
     * accepts projSet under canMemberSetBeAssociated. A same-hierarchy nest that refuses is passed
     * over, but a same-hierarchy group that refuses ends the search with null, as does any
     * ancestor whose first child is missing or is not a set.
     */
    private static AbstractMDXSet findOuterSetToAssociateMemberSet( AbstractMDXSet projGroup )
    {
        int [] edgeNodes = new int [] { 
                V5NodeTypeEnum.EDGE, 
                OLAPNodeTypeEnum.MDX_EDGE };
        
        if ( projGroup.getAncestorOfTypes( edgeNodes ) == null  )
        {
            return null;
        }

        int [] types = new int [] { 
                OLAPNodeTypeEnum.COGMDX_GROUP, 
                OLAPNodeTypeEnum.COGMDX_NEST };

        IXQEQueryNode parentGroup = projGroup.getAncestorOfTypes( types );
        AbstractMDXSet projSet = (AbstractMDXSet)projGroup.getChild( 0 );
        MDXHierInfo projHierInfo = projSet.getHierarchyInfo();

        AbstractMDXSet parentSet = null;
        MDXHierInfo parentHierInfo = null;
        while ( parentGroup != null )
        {
            if ( parentGroup.getNumberChildren() == 0 ||
                 !parentGroup.getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET ) )
            {
                parentGroup = null;
                break;
            }

            parentSet = (AbstractMDXSet)parentGroup.getChild( 0 );
            parentHierInfo = parentSet.getHierarchyInfo();
            if ( projHierInfo.compareProjectedHierarchies( parentHierInfo ) )
            {
                if ( canMemberSetBeAssociated( projSet, parentSet ) )
                {
                    break;
                }
            
                // only check the nearest group projecting the same hierarchy.
                if ( parentGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP )
                {
                    parentGroup = null;
                    break;
                }
            }
            // Moves to the next enclosing group or nest; running out of ancestors yields null.
            parentGroup = parentGroup.getAncestorOfTypes( types );        
        }
        
        if ( parentGroup != null )
        {
            return (AbstractMDXSet)parentGroup;
        }
        
        return null;
    }
    
    
    /**
     * Check if a set is a full set.
     * 
     * @param projSet
     * @return 0 if not a full set, FULL_SET_ON_HIERARCHY or FULL_SET_ON_LEVEL.
     */
    private static int isFullSet( IXQEQueryNode projSet )
    {
        // A full set is a bare base hierarchy or level, or MDX members with exactly that one
        // child; e.g. members of a base level gives FULL_SET_ON_LEVEL, while members with two
        // children gives 0.
        if ( projSet.getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY 
             ||
             ( projSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS 
               && projSet.getNumberChildren() == 1
               && projSet.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY )
             )
        {
            return FULL_SET_ON_HIERARCHY;
        }
        else
        {
            if ( projSet.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL 
                 ||
                 ( projSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS 
                   && projSet.getNumberChildren() == 1
                   && projSet.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL )
                 )
            {
                return FULL_SET_ON_LEVEL;
            }
        }
        return 0;
    }

    /*
     * Returns the projected set of a property node or the set itself if the input 
     * node is not a property node. 
     * Single-child wrapper sets are skipped. 
     * 
     * @param projSet
     * @return The projected member set of a property value set or the set itself 
     * 
     */
    private static AbstractMDXNode getProjectedSet( AbstractMDXNode projSet )
    {
        // Only the first child of a property node is its projected member set; the other children
        // are the properties.
        if ( projSet.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )
        {
            projSet = (AbstractMDXSet)projSet.getChild( 0 );
        }

        // Skip single-child wrapper sets.
        while ( projSet != null && 
                projSet.getType() == OLAPNodeTypeEnum.MDX_SET && 
                projSet.getNumberChildren() == 1)          
        {
            // For example MDX_SET(MDX_SET(x)) resolves to x, while a set with two children is
            // returned unchanged.
            projSet = (AbstractMDXNode)projSet.getChild( 0 );
        }
        return projSet;
    }

    /**
     * Check if a property set can be associated to another set
     *      
     * @param projProperty
     * @param associateSet
     * @return -1 if can't be associated,
     * ASSOCIATED_TO_DEFINITION_SET if it matches the other set,
     * otherwise the index of the lowest projected level of the other set. 
     * 
     */
    public static int canPropertyBeAssociated( TNodeProjProperty projProperty, AbstractMDXNode associateSet )
    {
        // Both sides are unwrapped, so a candidate that is itself a property is compared through
        // its member set.
        AbstractMDXNode projSet = getProjectedSet( projProperty );
        IHierarchy projHier = projSet.getHierarchyInfo().getProjectedHierarchy( 0 );

        associateSet = getProjectedSet( associateSet );
        if ( projSet.isSameExpression( associateSet, false ) )
        {
            return ASSOCIATED_TO_DEFINITION_SET;
        }
        else if ( isFullSet( projSet ) == FULL_SET_ON_HIERARCHY )
        {
            // A property over a whole hierarchy matches another whole hierarchy as a definition;
            // otherwise it matches any context-independent set projecting at least one level of
            // that hierarchy, scored by the index of its lowest projected level.
            if ( isFullSet( associateSet ) == FULL_SET_ON_HIERARCHY )
            {
                return ASSOCIATED_TO_DEFINITION_SET;
            }
            else if ( !associateSet.isContextDependent( projHier ) )   
            {
                MDXLevelInfo associateLevelInfo = associateSet.getLevelInfo();
                if ( associateLevelInfo.getNumProjectedLevels( projHier ) > 0 )
                {
                   return associateLevelInfo.getLowestProjectedLevel( projHier ).getIndex(); 
                }
            }
            
            return -1;                        
        }
        else if ( isFullSet( projSet ) == FULL_SET_ON_LEVEL )
        {
            // For a full level set the candidate must be context independent and project exactly
            // that one level of the hierarchy; any other shape, such as a candidate projecting two
            // levels, returns -1.
            ILevel projLevel = projSet.getLevelInfo().getProjectedLevel( projHier, 0 );
            
            if ( associateSet.isContextDependent( projHier ) )
            {
                return -1;
            }

            MDXLevelInfo associateLevelInfo = associateSet
                    .getLevelInfo();
            if ( associateLevelInfo.getNumProjectedLevels( projHier ) == 1
                    && associateLevelInfo.getProjectedLevel( projHier, 0 ) == projLevel )
            {
                return ASSOCIATED_TO_DEFINITION_SET;
            }
        }
        
        return -1;
    }
 
    private static boolean canMemberSetBeAssociated( AbstractMDXNode projSet, AbstractMDXNode associateSet )
    {
        // Read before unwrapping, so this is the group or nest holding the candidate set rather
        // than a wrapper inside it.
        IXQEQueryNode initAssociateGroup = associateSet.getParent();
        
        projSet = getProjectedSet( projSet );
        associateSet = getProjectedSet( associateSet );
        
        if ( projSet != null 
             && associateSet != null )
        {
            // A current-member set always joins an enclosing group, ahead of any context check.
            if ( projSet.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER &&
            		initAssociateGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP )
            {
            	return true;
            }
            
            IHierarchy projHier = projSet.getHierarchyInfo().getProjectedHierarchy( 0 );
            // Sets that are context dependent on the projected hierarchy are never merged.
            if ( projSet.isContextDependent( projHier )
                 || associateSet.isContextDependent( projHier )
                )
            {
                return false;
            }
            
            // Identical expressions merge only when no projected member is an ancestor of another.
            if ( projSet.isSameExpression( associateSet, false ) &&  
                 projSet.noAncestorDescendantRelationshipAmongProjectedMembers() )
            {
               return true; 
            }
            
            MDXLevelInfo projLevelInfo = projSet.getLevelInfo();
            MDXLevelInfo associateLevelInfo = associateSet.getLevelInfo();
            
            // With one projected level on each side, projSet must be a full set on that same
            // level, e.g. members of the base level under a set on that level.
            if ( projLevelInfo.getNumProjectedLevels( projHier ) == 1 
                && associateLevelInfo.getNumProjectedLevels( projHier ) == 1 )
            {            
                ILevel projLevel = projLevelInfo.getProjectedLevel( projHier, 0 );
                ILevel associateLevel = associateLevelInfo.getProjectedLevel( projHier, 0 );            
                
                if ( projLevel.equals( associateLevel ) &&
                    isFullSet( projSet ) == FULL_SET_ON_LEVEL )
                {
                    return true;
                }
            }
            else if ( projHier.isParentChild() && 
                      projLevelInfo.projectedLevelsOverlap( associateLevelInfo ) &&
                      projSet.getParent().getType() != OLAPNodeTypeEnum.COGMDX_GROUP &&
                      ( projSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY ||
                        associateSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )            
                      )
            {
                // Reached when either side projects zero or several levels: a parent-child
                // hierarchy with overlapping levels merges only if projSet is not directly under a
                // group and one side sits directly under a projected property.
                return true;
            }
        }
        
        return false;        
    }
    
    /**
     * Moves the projected set under the set to associate with.
     * If exactly one of the two sets is a property value set, the property node 
     * takes the other set as its first child; if both are property value sets, 
     * the properties of projSet are moved to associateSet.
     * 
     * @param projSet The set to be moved as the child of the associateSet
     * @param associateSet The set the receive the children of the projSet
     * 
     */
    public static void associateProjectSets( AbstractMDXSet projSet, AbstractMDXSet associateSet )
    {
        // projSet is detached in every case; when neither side is a property node, that detach is
        // the only change.
        projSet.detach();
        if ( projSet.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )
        {
            if ( associateSet.getType() != OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )
            { 
                // The property keeps its property children but swaps its member set: it drops its
                // own first child, is inserted above associateSet and takes associateSet as its
                // new first child.
                projSet.detachChild( 0 );
                associateSet.insertParent( projSet );
                projSet.addChild( associateSet.detach(), 0 );
                projSet.setPropertyValue( TRANFORMATION_APPLIED, Boolean.TRUE );
            }
            else
            {
                // Both are properties: children from the last down to index 1 are appended to
                // associateSet in that order, leaving projSet's member set behind; e.g. with
                // children [set, p1, p2], p2 then p1 are appended.
                int numProperties = projSet.getNumberChildren();
                while ( --numProperties > 0 )
                {
                    IXQEQueryNode propNode = projSet.getChild( numProperties );
                    associateSet.addChild( propNode.detach() );
                }
                
                // The applied flag is carried over, so the merged property is not sent down the
                // same-group path again.
                if ( projSet.getPropertyValue( TRANFORMATION_APPLIED ) != null )
                {
                    associateSet.setPropertyValue( TRANFORMATION_APPLIED, Boolean.TRUE );
                }
            }             
        }
        else if ( associateSet.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )
        {
            // Mirror case: the target property drops its member set and wraps projSet instead.
            associateSet.detachChild( 0 );
            projSet.insertParent( associateSet );
            associateSet.addChild( projSet.detach(), 0 ); 
            associateSet.setPropertyValue( TRANFORMATION_APPLIED, Boolean.TRUE );
        }
    }
    
    public static void updateQueryOfAssociatedSet( IXQEQueryNode projSet, IXQEQueryNode associateSet )
    {
        String oldGroupName = (String)projSet.getPropertyValue( "refDataItem" );                                           
        String newGroupName = (String)associateSet.getPropertyValue( "refDataItem" );                                           
        
        // Runs only when both nodes carry a refDataItem name, and does nothing when projSet has no
        // MDXQuery ancestor.
        if ( oldGroupName != null && newGroupName != null )
        {
            MDXQuery queryNode = (MDXQuery)projSet.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
            if (queryNode == null)
            {
                return;
            }
            
            // Summary filters across the whole query are redirected from the old group name to the
            // new one.
            IXQEQueryNode [] cogSummaryFilter = queryNode.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false );
            for (int j = 0; j < cogSummaryFilter.length; j++)
            {
                    ((CogMDXSummaryFilter)cogSummaryFilter[ j ]).replaceScopedDateItemName( oldGroupName, newGroupName );
            }

            IXQEQueryNode[] reportSummaries = 
                queryNode.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, false );
            if ( reportSummaries.length == 0 )
            {
                return;
            }
            
            // Count the group levels between the projected set and the associated group.
            int depth = 1;
            // Depth is one when projSet's parent is already the group named for the target; each
            // group in between adds one, so one intermediate group gives 2.
            IXQEQueryNode parent = projSet.getParent();
            while ( parent != null && parent.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
                    && !newGroupName.equals( parent.getPropertyValue( "refDataItem" ) ) )
            {
                depth++;
                parent = parent.getParent();
            }
            
            int idx;
            for ( idx = 0; idx < reportSummaries.length; idx++ )
            {
                CogMDXReportSummary reportSummary = (CogMDXReportSummary)reportSummaries[ idx ];
                // A summary whose detail expression was projSet is rebound to the target, so it
                // still has a detail expression after projSet is removed.
                if ( ((CogMDXReportSummary)reportSummaries[ idx ]).getDetailExpr() == projSet )
                {
                    reportSummary.bindSummaryToDetailExpr( associateSet );
                }
                
                int [] types = new int [] { 
                        OLAPNodeTypeEnum.COGMDX_GROUP, 
                        OLAPNodeTypeEnum.COGMDX_NEST };
                IXQEQueryNode[] groupNodes = 
                    reportSummary.getDescendantsOfTypes( types, false );
                
                // Copies of the old group inside the summary are removed: at once when both sides
                // are nests, otherwise only when climbing depth-1 groups from the copy's parent
                // reaches a node named for the new group, which mirrors the structure above
                // projSet.
                for ( IXQEQueryNode groupNode : groupNodes )
                {
                    if ( oldGroupName.equals( groupNode.getPropertyValue( "refDataItem" ) ) )
                    {
                        if ( projSet.getType() == OLAPNodeTypeEnum.COGMDX_NEST &&  
                             associateSet.getType() == OLAPNodeTypeEnum.COGMDX_NEST 
                            )
                        {
                            groupNode.detachChild( 0 );
                            groupNode.extract();
                        }
                        else
                        {
                            IXQEQueryNode parentNode = groupNode.getParent();
                            int i = 1;
                            while ( parentNode != null && parentNode.getType() == OLAPNodeTypeEnum.COGMDX_GROUP && i < depth )
                            {
                                parentNode = parentNode.getParent();
                                i++;
                            }
                            if ( newGroupName.equals( parentNode.getPropertyValue( "refDataItem" ) ) )
                            {
                                groupNode.detachChild( 0 );
                                groupNode.extract();
                            }
                        }
                    }
                }
            }
        }      
    }
  
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();        
        StringBuilder traceMsg = null;
        // The message is built only when a trace exists with its lowest level bit set, so untraced
        // planning skips the string work.
        if ( trace != null && 
                ( trace.getTraceLevel() & 1 ) != 0)
        {
            traceMsg = new StringBuilder();
        }

        boolean status = nodeCondition( node, env, traceMsg );
        
        if ( traceMsg != null )
        {
            traceNodeCondition( status, traceMsg.toString(), trace );
        }
        
        return status;
    }
    
    /**
     * Static, and a null traceMsg means no message is collected.
     */
    public static boolean nodeCondition(IXQEQueryNode node, PlanningEnvironment env, StringBuilder traceMsg )
    {
        // Fails until the node sits under an MDX edge.
        if ( node.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE ) == null )
        {
            if ( traceMsg != null )
            {
                traceMsg.append( "Wait for the MDXEdge to be created." );
            }
            return false;
        }
        
        if ( node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY ) != null )
        {
            if ( traceMsg != null )
            {
                traceMsg.append( "This CogMDXGroup(Nest) node is in reportSummary." );
            }
            return false;
        }

        // Inside a group, if child 1 of the nearest group is an MDX set, that set must hold
        // exactly two children, the second neither a group nor containing a report summary;
        // otherwise the group must contain no sort node.
        IXQEQueryNode parentGroup = node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP );
        if ( parentGroup != null )
        {
            if ( parentGroup.getChild( 1 ).getType() == OLAPNodeTypeEnum.MDX_SET )
            {
                IXQEQueryNode siblingSet = parentGroup.getChild( 1 );
                if ( siblingSet.getNumberChildren() != 2 ||
                        siblingSet.getChild( 1 ).getType() == OLAPNodeTypeEnum.COGMDX_GROUP ||
                        siblingSet.getChild( 1 ).getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, true ).length > 0)
                {
                    if ( traceMsg != null )
                    {
                        traceMsg.append( "This CogMDXGroup(Nest) node has other siblings." );
                    }
                    return false;
                }                
            }
            else
            {

                if ( parentGroup.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_SORT, false ).length > 0 )
                {
                    if ( traceMsg != null )
                    {
                        traceMsg.append( "This CogMDXGroup(Nest) node has sorting." );
                    }
                    return false;
                }

            }
        }

        AbstractMDXSet firstChildExpression = (AbstractMDXSet)node.getChild( 0 );
        MDXHierInfo firstChildHierarchyInfo = firstChildExpression.getHierarchyInfo();
        // Only single-hierarchy projections qualify; shell hierarchies and measure sets are never
        // merged.
        if ( firstChildHierarchyInfo == null || 
             firstChildHierarchyInfo.getNumProjectedHierarchies() > 1 )
        {
            if ( traceMsg != null )
            {
                traceMsg.append( "This CogMDXGroup(Nest) node has invalid hierarchy information." );
            }
            return false;
        }
          
        IHierarchy hierarchy = firstChildHierarchyInfo.getProjectedHierarchy( 0 );
        if ( hierarchy.isShell() || hierarchy.getDimension().isMeasuresDimension() )
        {
            if ( traceMsg != null )
            {
                traceMsg.append( "This CogMDXGroup(Nest) node projects measure set." );
            }
            return false;
        }
        
        // Same test as the property path in apply, so passing here means apply finds its target in
        // the same group.
        if( node.getType() == OLAPNodeTypeEnum.COGMDX_NEST && 
            firstChildExpression.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY && 
            firstChildExpression.getPropertyValue( TRANFORMATION_APPLIED ) == null &&
            isFullSet( firstChildExpression.getChild( 0 ) ) > 0 &&
            findSameGroupSetToAssociateProperty( (TNodeProjProperty)firstChildExpression ) != null )
        {
            if ( traceMsg != null )
            {
                traceMsg.append( "This CogMDXGroup(Nest) node projects a property " );
                traceMsg.append( "that can be associated to another set in the same group." );
            }
            return true;
        }
        
        // Otherwise the set must be context independent and have an outer group or nest that can
        // take it.
        if ( firstChildExpression.isContextDependent( hierarchy ) ||
             findOuterSetToAssociateMemberSet( (AbstractMDXSet)node ) == null )
        {
            if ( traceMsg != null )
            {
                traceMsg.append( "This CogMDXGroup(Nest) node is not nested under another same hierarchy set." );
            }
            return false;
        }

        if ( traceMsg != null )
        {
            traceMsg.append( "This CogMDXGroup(Nest) node will be associated to another same level set if possible." );
        }
        return true;
    }  
}
