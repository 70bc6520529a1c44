/*
 * A query-tree node for an OLAP group set with one or two set children, where the second child is
 * evaluated in the context of what the first child projects. Hierarchy info, level info,
 * emptiness, tuple counts and calculated members are derived by combining the two children.
 * Context lookups walk up through parents until a boundary node is reached, letting child 0's
 * projections override the inherited context. Nearly all per-group state lives in the node's
 * string-keyed property map, so a property that was never set shows up as null and each getter
 * supplies its own default.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Child 0 is the outer set. The optional child 1 is the set projected inside each member of child
 * 0.
 */
public class CogMDXGroup extends AbstractMDXSet
{
    /**
     * Keys into the node's property map. Most accessors below read and write through one of these
     * keys.
     */
    public static final String  PROPERTY_TAG_TYPE_REQ = "tagTypeReq";
    public static final String PROPERTY_REF_OLAP_DECORATION="olapDecorationRef";
    public static final String  PROPERTY_TAG_TYPE_FIRST_TUPLE = "firstTuple";
    public static final String  PROPERTY_TAG_TYPE_EACH_TUPLE = "eachTuple";
    public static final String  PROPERTY_PROJECTION_MODE = "projectionMode";
    public static final String  PROPERTY_PROJECTION_MODE_DETAILS_ONLY = "detailsOnly";
    public static final String  PROPERTY_PROJECTION_MODE_NON_DETAILS_ONLY = "nonDetailsOnly";
    public static final String  PROP_STRING_DETAIL_AUTOMATIC = "detailIsAutomatic";
    public static final String PROPERTY_SUPPRESS_WHEN_NO_NESTED_DETAILS = "suppressWhenNoNestedDetails";
    public static final String  PROP_BOOLEAN_NOT_REPLACEABLE_WITH_HIERARCHIZE = "notReplaceableWithHierarchize";
    public static final String  PROPERTY_UNBALANCED_RAGGED_ORIGINAL_GROUP = "unbalancedRaggedOriginalGroup";
    public static final String  PROPERTY_USE_NLC_AS_FILLER = "useNestedLevelCalcAsFiller";
    public static final String  PROPERTY_COPY_DECORATION = "copyDecoration";
    public static final String  PROPERTY_ADJUST_SET = "adjustSet";
    public static final String  PROPERTY_GENERATE_PROJECTS_CURRENTMEMBER = "generateProjCurrentMember";
    public static final String  PROPERTY_NUM_ANCESTOR_GROUPS = "numAncestorGroups";
    public static final String  PROPERTY_NON_DETAIL_GROUPBODY_TAG = "nonDetailGroupBodyTag";

    public static final String  RSAPI_REF_DATA_ITEM_NAME_LIST = "RSAPIRefDataItemList";
    public static final String  IS_NESTED_LEVELS = "isNestedLevels";
    public static final String  POSITION_WHITHIN_MDXEDGE = "positionWhitinMDXEdge"; // the position of this group among the other groups within its MDXEdge

    /**
     * Returned by getNumAncestorGroups when no depth is stored. getGroupsPrjAtNextDepthOrdered
     * tests it with ==, so only the instance held here matches.
     */
    public static final Integer  UNKNOWN_GROUP_DEPTH = XQEIntegerPool.getInteger( -1 );
    /**
     * The two flag values stored under hasDiffHierOrderOnSiblingPath. Both count as "has different
     * order", and only the second also reports that a warning was issued.
     */
    public static final Integer HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_TRUE = XQEIntegerPool.getInteger( 1 );  // OLAPHierarchies there appear in different level  order...
    public static final Integer HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_WRN = XQEIntegerPool.getInteger( 2 ); 

    public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_GROUP;
    }
    /**
     * Matches this node's own category first, then defers to the superclass for broader categories
     * such as set or node.
     */
    public boolean isOfCategory(int category)
    {
        if (category ==  OLAPNodeTypeEnum.COGMDX_GROUP)
            return true;
        return super.isOfCategory(category);
    }

    public String getMDXTextName()
    {
        return "GROUP";
    }

    public int isValidPlannedQuery()
    {
        int status =  getId();

        return status;
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * Only indexes 0 and 1 accept a set. Any other index allows no category, which together with
     * the minimum of one caps the group at two set children.
     */
    public int [] getRequiredCategoriesForChildAtIndex(int index)
    {
        if  ( (index == 0) || (index == 1) )
        {
            return new int [] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else
            return new int [0];
    }

    /**
     * Starts from child 0's info and adds child 1's hierarchies. If the two overlap, only the
     * hierarchies child 0 lacks are appended one at a time, keeping child 0's order. For example,
     * [Time] and [Time, Product] give [Time, Product]. Otherwise child 1's list is appended whole.
     */
    public MDXHierInfo getHierarchyInfo()
    {

        throwOnInvalidChildCategories();

        MDXHierInfo op1HierInfo   = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();

        if(  getNumberChildren() > 1 )
        {
            //Add in any new hierarchies discovered in the second operand
            MDXHierInfo  op2HierInfo  = ((AbstractMDXSet)getChild(1)).getHierarchyInfo();
            if ( op1HierInfo.projectedHierarchiesOverlap(  op2HierInfo ))
            {
                for(int i = 0; i < op2HierInfo.getNumProjectedHierarchies(); i++)
                {
                    IHierarchy hierarchy = op2HierInfo.getProjectedHierarchy(i);
                    if ( !op1HierInfo.projectsHierarchy( hierarchy ) )
                    {
                        op1HierInfo.appendProjectedHierarchy( hierarchy );
                    }
                }
            }
            else
            {
                op1HierInfo.appendProjectedHierarchies( op2HierInfo );
            }
        }
        return op1HierInfo;
    }

    /**
     * Same combination as getHierarchyInfo, but at level granularity: child 1's level info is
     * unioned into child 0's.
     */
    protected  MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();

        MDXLevelInfo  op1ExprInfo   = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);

        if(  getNumberChildren() > 1 )
        {
            //Add in any new hierarchies discovered in the second operand
            MDXLevelInfo  op2ExprInfo  = ((AbstractMDXSet)getChild(1)).getLevelInfo(hierarchy);

            op1ExprInfo.unionProjectedHierarchies( op2ExprInfo);
        }
        return op1ExprInfo;
    }

    /**
     * When context is requested for the second child, child 0's projections are added as context.
     * This step is skipped when getType() reports a report-summary node.
     */
    protected void appendContextHierarchyInfoForChild( final AbstractMDXNode child, MDXHierInfo parentContextInfo )
    {
        if ( getPositionOfChild( child ) == 1 && getType( ) != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY )
        {
            // first child projections may be used as context when second child is used
            //Get the  info for the first child (which is OK because child 1 is the 2nd child)
            MDXHierInfo op1ExprInfo   = ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
            parentContextInfo.appendNewProjectedHierarchies( op1ExprInfo );
        }
    }


    /**
     * Builds the level context seen by one child by recursing up through parents until
     * contextBoundary or the root, where an empty MDXLevelInfo starts the chain. It throws
     * PlanFailed if the children are invalid, the child is not ours, the parent is not an MDX
     * node, or the root is reached with a different non-null boundary.
     */
    protected MDXLevelInfo getContextLevelInfoForChild( final AbstractMDXNode child, final AbstractMDXNode contextBoundary, IHierarchy hierarchy  )
    {
        if(  validateChildCategories() && isParentOf( child ) )
        {
            if (   getParent() != null &&
                    !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) )
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            if (   getParent() == null &&
                    contextBoundary != null && !(this == contextBoundary) )
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);

            MDXLevelInfo parentContextInfo = null;
            // For the second child, child 0's levels take priority. If child 0 already projects
            // the requested hierarchy, its info is returned directly and no ancestors are
            // consulted.
            if ( getPositionOfChild( child ) == 1 && getType( ) != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY )
            {
                //Replace any projected info from the 1st child hierarchization context
                // This is because the first child projections may be used as context when the second child is used
                MDXLevelInfo op1ExprInfo   = ((AbstractMDXNode)getChild(0)).getLevelInfo( hierarchy );
                if ( hierarchy != null && op1ExprInfo.getHierarchyInfo().projectsHierarchy( hierarchy ) )
                {
                    return op1ExprInfo;
                }

                if ( getParent() != null && !(this == contextBoundary) )
                {
                    parentContextInfo = ((AbstractMDXNode)getParent())
                        .getContextLevelInfoForChild(this,contextBoundary,hierarchy);
                }
                else
                    parentContextInfo = new MDXLevelInfo();
                // With no specific hierarchy requested, child 0's projections replace the
                // inherited context for every hierarchy child 0 projects.
                if ( hierarchy == null )
                    parentContextInfo.replaceProjectedHierarchies(  op1ExprInfo );
                else if ( op1ExprInfo.getHierarchyInfo().projectsHierarchy( hierarchy ) )
                    parentContextInfo.replaceProjectedHierarchy(  op1ExprInfo, hierarchy );

                return parentContextInfo;

            }
            else
            {
                // Child 0 (or any other position, or a report summary) gets no extra context from
                // this group and simply inherits what the ancestors provide.
                if ( getParent() != null && !(this == contextBoundary) )
                {
                    parentContextInfo = ((AbstractMDXNode)getParent())
                        .getContextLevelInfoForChild(this,contextBoundary,hierarchy);
                }
                else
                    parentContextInfo = new MDXLevelInfo();
                return parentContextInfo;
            }

        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

    }

    public IXQEQueryNode [] getReportSummary()
    {
        return getChildrenOfType( OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);

    }

    /**
     * The group depends on context beyond the boundary if either child does.
     */
    protected boolean isContextDependent( AbstractMDXNode contextBoundary )
    {

        throwOnInvalidChildCategories();
        if ( ((AbstractMDXSet)getChild(0)).isContextDependent( contextBoundary ) ||
                (getNumberChildren() > 1 && ((AbstractMDXSet)getChild(1)).isContextDependent( contextBoundary ))  )
        {
            return true;
        }
        return false;
    }

    /**
     * Checks each child for the given hierarchy and stops at the first one that depends on
     * context.
     */
    protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary )
    {
        throwOnInvalidChildCategories();
        int numberChildren = getNumberChildren();
        for(int i = 0; i < numberChildren; i++)
        {
            if (( (AbstractMDXNode)getChild(i)).isContextDependent( hierarchy, contextBoundary )  )
                return true;
        }
        return false;
    }
    /**
     * Defaults to false when the flag was never set. The setter below can only turn it on.
     */
    public boolean getNotReplaceableWithHierarchize()
    {
        Boolean  propValue =  (Boolean)getPropertyValue(PROP_BOOLEAN_NOT_REPLACEABLE_WITH_HIERARCHIZE);
        if ( propValue != null )
            return propValue.booleanValue();
        return false;
    }

    public void setNotReplaceableWithHierarchize()
    {
        setPropertyValue( PROP_BOOLEAN_NOT_REPLACEABLE_WITH_HIERARCHIZE ,Boolean.TRUE );
    }
    /**
     * Returns true if either child could be empty; child 1 is consulted only when there are
     * exactly two children. Only when both children are known to be non-empty does the
     * provider-specific check decide.
     */
    public boolean couldResolveToEmptySet( boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty )
    {
        throwOnInvalidChildCategories();
        if ( ! ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet( ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty ) &&
                (!(getNumberChildren() == 2) || (!((AbstractMDXSet)getChild(1)).couldResolveToEmptySet( ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty ))))
            return couldResolveToEmptySetForProvider( ignoreNonEmpty );
        return true;
    }

    /**
     * Details-only and non-details-only share one key, so setting either mode replaces the other.
     */
    public void setProjectDetailsOnly()
    {
        setPropertyValue(PROPERTY_PROJECTION_MODE,PROPERTY_PROJECTION_MODE_DETAILS_ONLY);
    }

    /**
     * Compares against the same constant instance the setter stores.
     */
    public boolean projectDetailsOnly()
    {
        if ( getPropertyValue(PROPERTY_PROJECTION_MODE) == PROPERTY_PROJECTION_MODE_DETAILS_ONLY )
            return true;
        else
            return false;
    }
    public void setProjectNonDetailsOnly()
    {
        setPropertyValue(PROPERTY_PROJECTION_MODE,PROPERTY_PROJECTION_MODE_NON_DETAILS_ONLY);
    }

    public boolean projectNonDetailsOnly()
    {
        if ( getPropertyValue(PROPERTY_PROJECTION_MODE) == PROPERTY_PROJECTION_MODE_NON_DETAILS_ONLY )
            return true;
        else
            return false;
    }

    public String  getTagType()
    {
        return (String)getPropertyValue(PROPERTY_TAG_TYPE_REQ);

    }
    public void clearTagType()
    {
        removeProperty(PROPERTY_TAG_TYPE_REQ);
    }

    public void setTagType(String type)
    {
        setPropertyValue(PROPERTY_TAG_TYPE_REQ, type);
    }

    /**
     * Copies only the property map entries onto the target node. Children and other node state are
     * not touched here.
     */
    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node)
    {
        Iterator<String> keys = getProperties().keySet().iterator();
        while ( keys.hasNext() )
        {
            String key   = keys.next();
            Object value = getPropertyValue(key);
            node.setPropertyValue(key, value);
        }
    }

    /**
     * A nested set is empty if its outer set or its inner set is empty, so either child being
     * empty is enough.
     */
    public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        if ( ((AbstractMDXSet)getChild(0)).isEmpty() ||
                ((getNumberChildren() == 2) && (((AbstractMDXSet)getChild(1)).isEmpty()))   )
        {
            return true;
        }
        else
            return false;
    }

    public void setSetNLCFillerMember(MDXCalculatedMemberReference calcRef)
    {
        setPropertyValue(PROPERTY_USE_NLC_AS_FILLER,calcRef);
    }

    public MDXCalculatedMemberReference getNLCFillerMember()
    {
        return (MDXCalculatedMemberReference)getPropertyValue(PROPERTY_USE_NLC_AS_FILLER);
    }

    /**
     * Records the group this one was derived from for unbalanced or ragged handling. It is
     * returned as-is by the getter.
     */
    public void setUnbalancedRaggedOriginalGroup(CogMDXGroup group)
    {
        setPropertyValue(PROPERTY_UNBALANCED_RAGGED_ORIGINAL_GROUP,group);
    }

    public CogMDXGroup getUnbalancedRaggedOriginalGroup()
    {
        return (CogMDXGroup)getPropertyValue(PROPERTY_UNBALANCED_RAGGED_ORIGINAL_GROUP);
    }

    /**
     * Only child 0 is consulted, since it carries the group's own hierarchy.
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        return ((AbstractMDXSet)getChild(0)).isRaggedUnbalancedCompensationApplicable();
    }
    /**
     * Stores an explicit TRUE or FALSE. The getter treats an absent value as true, so storing
     * FALSE is the only way to disable suppression.
     */
    public void setSuppressWhenNoNestedDetails(boolean suppressWhenNoNestedDetails)
    {
        Boolean suppressWhenNoNestedDetailsValue = null;
        if (suppressWhenNoNestedDetails)
        {
            suppressWhenNoNestedDetailsValue = Boolean.TRUE;
        }
        else
        {
            suppressWhenNoNestedDetailsValue = Boolean.FALSE;
        }
        setPropertyValue(PROPERTY_SUPPRESS_WHEN_NO_NESTED_DETAILS, suppressWhenNoNestedDetailsValue);

    }
    public boolean getSuppressWhenNoNestedDetails()
    {
        Boolean suppressWhenNoNestedDetailsValue = getBooleanPropertyValue(PROPERTY_SUPPRESS_WHEN_NO_NESTED_DETAILS);
        boolean suppressWhenNoNestedDetails = true;
        if (suppressWhenNoNestedDetailsValue != null && suppressWhenNoNestedDetailsValue.equals(Boolean.FALSE))
        {
            suppressWhenNoNestedDetails = false;
        }
        return suppressWhenNoNestedDetails;

    }

    /**
     * Starts from the stored flag and scans the children only while it is still false. A set child
     * forces true when child 0's hierarchy is unbalanced or ragged and the child's first hierarchy
     * differs, unless that hierarchy is measures with at most one nested or group descendant.
     * Otherwise the child's own answer is used. A true result is stored, so later calls return at
     * the first step.
     */
    public boolean isNotReplaceableWithHierarchize( )
    {
        boolean status = false;
        status = getNotReplaceableWithHierarchize();

        int types[] = new int[] {
                OLAPNodeTypeEnum.COGMDX_NEST,
                OLAPNodeTypeEnum.COGMDX_GROUP };

        IHierarchy nodeHierarchy = ((AbstractMDXSet) this.getChild(0))
                .getHierarchyInfo().getProjectedHierarchy(0);
        // Child 0 is visited too. Its hierarchy equals nodeHierarchy, so for it the decision
        // always comes from its own recursive answer.
        for (int i = 0; (i < this.getNumberChildren()) && (!status); i++)
        {
            AbstractMDXNode mdxNode = (AbstractMDXNode) this.getChild(i);

            if (mdxNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                IHierarchy tempHierarchy = mdxNode.getHierarchyInfo().getProjectedHierarchy(0);
                boolean hasManyDescOfTypes = (mdxNode.getDescendantsOfTypes(types, true).length > 1);

                if ( ((nodeHierarchy.isUnbalanced() || nodeHierarchy.isRagged()) &&
                        !tempHierarchy.equals(nodeHierarchy)) &&
                        !(tempHierarchy.getDimension().isMeasuresDimension() && !hasManyDescOfTypes)){
                                            
                    status = true;
                }
                else
                {
                                    
                    status = ((AbstractMDXSet) mdxNode).isNotReplaceableWithHierarchize();
                }
            }
            else if (mdxNode.isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
            {
                status = ((MDXTuple) mdxNode).isNotReplaceableWithHierarchize();
            }
        }
                
        if (status)
        {
            this.setNotReplaceableWithHierarchize();
        }
        return status;       
    }

    public boolean areIntersectingProjDescendants(AbstractMDXNode node1, AbstractMDXNode node2)
    {
        return areIntersecProjDescForTwoIntersercChildren( node1, node2);
    }

    /**
     * Multiplies the children's counts. For example, 3 outer and 4 inner tuples give 12, and a
     * single child gives its own count. If either child reports -1 (unknown), -1 is returned at
     * once.
     */
    public int getNumberOfProjectedTuples()
    {
        // The result is the product of the children's tuple counts; -1 means unknown
        int firstChildNumberOfTuples = ((AbstractMDXSet)getChild(0)).getNumberOfProjectedTuples();
        if (firstChildNumberOfTuples == -1)
        {
            return -1;
        }

        int secondChildNumberOfTuples = 1;
        if (getNumberChildren() > 1)
        {
            secondChildNumberOfTuples = ((AbstractMDXSet)getChild(1)).getNumberOfProjectedTuples();
            if (secondChildNumberOfTuples == -1)
            {
                return -1;
            }
        }
        return (firstChildNumberOfTuples*secondChildNumberOfTuples);
    }

    public void setGenerateProjCurrentMember(boolean value)
    {
        if(value)
        {
            setPropertyValue(PROPERTY_GENERATE_PROJECTS_CURRENTMEMBER, Boolean.TRUE );
        }
        else
        {
            setPropertyValue(PROPERTY_GENERATE_PROJECTS_CURRENTMEMBER, Boolean.FALSE );
        }
    }

    /**
     * Defaults to true when never set, so only an explicit false disables it.
     */
    public boolean getGenerateProjCurrentMember()
    {
        Object generateProjCurrentMember = getPropertyValue( PROPERTY_GENERATE_PROJECTS_CURRENTMEMBER);
        if(generateProjCurrentMember == null)
        {
            return true;
        }

        return ((Boolean)generateProjCurrentMember).booleanValue();
    }

    /**
     * A null value is ignored and leaves any existing depth in place.
     */
    public void setNumAncestorGroups( Integer value )
    {
        if ( value != null )
            setPropertyValue(PROPERTY_NUM_ANCESTOR_GROUPS,value );
    }

    /**
     * Depth counts enclosing groups. When none is stored, the shared UNKNOWN_GROUP_DEPTH instance
     * (-1) is returned.
     */
    public Integer getNumAncestorGroups()
    {
        Object numAncestorGroups = getPropertyValue( PROPERTY_NUM_ANCESTOR_GROUPS );
        if(numAncestorGroups == null)
        {
            return UNKNOWN_GROUP_DEPTH;
        }

        return (Integer)getPropertyValue( PROPERTY_NUM_ANCESTOR_GROUPS );
    }

    /**
     * Only a true value is stored. Passing false leaves any earlier true in place.
     */
    public void setIsNestedLevels(boolean value)
    {
        if ( value )
            setPropertyValue(IS_NESTED_LEVELS,Boolean.TRUE );
    }


    public boolean isNestedLevels( )    // This determines if this group was expanded from a NestedLevels operation.
    {
        if ( this.getPropertyValue( IS_NESTED_LEVELS ) == Boolean.TRUE )
            return true;
        return false;
    }

    /**
     * Skips one unbalanced-compensation wrapper so the hierarchy reported is the wrapped set's
     * first projected hierarchy.
     */
    public IHierarchy getFirstSetHierarchy( )
    {
        throwOnInvalidChildCategories();
        AbstractMDXSet firstSet = (AbstractMDXSet) getChild(0);
        if ( firstSet.getType( ) == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION )
        {
            firstSet = (AbstractMDXSet) firstSet.getChild( 0 );
        }

        return firstSet.getHierarchyInfo().getProjectedHierarchy(0);
    }

    /**
     * Walks the nested groups in tree order and keeps those projected by this group one depth
     * below it. For example, if this group has depth 0, groups with depth 1 are kept. If this
     * group's depth is unknown (-1), groups with a stored depth of 0 match. The first group
     * accepted fixes the hierarchy the following ones must share.
     */
    public List<CogMDXGroup> getGroupsPrjAtNextDepthOrdered( )
    {
        // Collect the nested groups whose depth is one below this group
        List<CogMDXGroup> nextLevelNestedGroups = new ArrayList<CogMDXGroup>();
        List<IXQEQueryNode>  nestedGroups = this.getDescendantsOfCategoryOrdered( OLAPNodeTypeEnum.COGMDX_GROUP, false );

        for (IXQEQueryNode currGroup: nestedGroups )
        {
           CogMDXGroup currCogMDXGroup = (CogMDXGroup) currGroup;
            if ( this.isProjectedDescendant( currCogMDXGroup ) == false )                // not projected by this group, so not in its scope
                continue;

            IHierarchy currHierarchy = currCogMDXGroup.getFirstSetHierarchy();

            Integer currGroupDepth = currCogMDXGroup.getNumAncestorGroups();
            // A group with no known depth is still accepted when it is flagged as a non-detail
            // group body and this group is its nearest enclosing group.
            if ( currGroupDepth == UNKNOWN_GROUP_DEPTH && currCogMDXGroup.isNonDetailGroupBodyValue() && currCogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP) == this  )
            {
               nextLevelNestedGroups.add( currCogMDXGroup);          // Depth unknown, but marked as non detail directly below this group: treat it as a next level group
            }
            else
            {
                Integer outerGroupDepth = this.getNumAncestorGroups().intValue() + 1;
                if ( currGroupDepth != null && currGroupDepth.equals( outerGroupDepth ) )
                {
                    if ( nextLevelNestedGroups.isEmpty() == false )
                    {
                        IHierarchy hierarchy = nextLevelNestedGroups.get(0).getFirstSetHierarchy();
                        // A group on a different hierarchy from the first accepted one is skipped
                        // in the contexts below; in any other context an internal error is raised.
                        if ( currHierarchy != null && !(currHierarchy.equals( hierarchy )) )
                        {
                            // Since && binds tighter than ||, the sort test requires position 1
                            // under a sort. The crossjoin-parent and order-first-child tests stand
                            // alone.
                            if (   currCogMDXGroup.getParent().getType( ) == OLAPNodeTypeEnum.TNODE_SORT   &&
                                    currCogMDXGroup.getParent().getPositionOfChild( currCogMDXGroup ) == 1                   ||
                                    currCogMDXGroup.getParent().getType( ) ==  OLAPNodeTypeEnum.MDX_CROSSJOIN            ||
                                    currCogMDXGroup.getParent().getChild(0).getType( )  == OLAPNodeTypeEnum.MDX_ORDER  )
                            {
                                continue;         // Skip groups of a different hierarchy in these parent contexts
                            }
                            else
                            {
                                currCogMDXGroup.throwInternalError( "Not in sort context." );
                                continue;
                            }
                        }
                    }
                    nextLevelNestedGroups.add( currCogMDXGroup );
                }
            }
        }
        return nextLevelNestedGroups;
    }

    public final String  getDetailProperty()
    {
        return (String)getPropertyValue("detail");
    }

    public void setDetailAutomatic(Boolean isDetailAutomatic)
    {
        setPropertyValue(PROP_STRING_DETAIL_AUTOMATIC, isDetailAutomatic );
    }

    /**
     * The property must have been set to a non-null Boolean before this is called, because the
     * value is cast and unboxed directly.
     */
    public boolean getIsDetailAutomatic( )
    {
        boolean isAutomatic = true;
        isAutomatic = (((Boolean)getPropertyValue(PROP_STRING_DETAIL_AUTOMATIC)).booleanValue() );
        return isAutomatic;
    }

    /**
     * Recursively finds the deepest groups on the top group's first hierarchy. If there is no
     * second child, or the second child does not project that hierarchy, the top group itself is
     * innermost. Otherwise descendant groups on that hierarchy whose nearest enclosing group is
     * topGroup are examined: a single-child group is innermost, and a two-child group is searched
     * again. Results are appended to the caller's list.
     */
    public static void collectInnerMostGroupsForHierarchy( CogMDXGroup topGroup, List<CogMDXGroup> innerMostGroupsForHierarchy )
    {
        if ( topGroup.getNumberChildren() == 2  )   // We know we may have nested child dimension groups...
        {
            IHierarchy  targetHierarchy = topGroup.getHierarchyInfo().getProjectedHierarchy(0);
            AbstractMDXSet secondChild = (AbstractMDXSet) topGroup.getChild(1);

            if ( secondChild.getHierarchyInfo().projectsHierarchy( targetHierarchy ) )
            {
                IXQEQueryNode [] descendantGroups =    secondChild.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, true );
                for ( IXQEQueryNode currGroup: descendantGroups )
                {
                    CogMDXGroup descendantGroup = (CogMDXGroup)currGroup;
                    MDXHierInfo descendantHierInfo = descendantGroup.getHierarchyInfo();
                    if ( descendantHierInfo.getProjectedHierarchy(0).equals( targetHierarchy ) &&           // They match
                            descendantGroup.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP ) == topGroup )   // The descendant's nearest enclosing group is the outer group we're asking about
                    {
                        if ( descendantGroup.getNumberChildren() == 1 )
                            innerMostGroupsForHierarchy.add( descendantGroup );     // We've found the inner most group for this hierarchy
                        else
                            CogMDXGroup.collectInnerMostGroupsForHierarchy(descendantGroup, innerMostGroupsForHierarchy);   // keep searching
                    }
                }
            }
            else
            {
                innerMostGroupsForHierarchy.add( topGroup );
            }
        }
        else
        {
            innerMostGroupsForHierarchy.add( topGroup );
        }
     }

    /**
     * Appends child 0's members before child 1's, so the list follows outer-to-inner order.
     */
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers)
    {
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(calcMembers);
        if(  getNumberChildren() > 1 )
        {
            ((AbstractMDXSet)getChild(1)).appendProjectedCalculatedMembers(calcMembers);
        }
    }


    public boolean isNonDetailGroupBodyValue()
    {
        // this group references an item that was compensated, and can be treated as a value that is ordinal with groupby items
        // if other items in the group body are left ordered.
        Object propValue = getPropertyValue("nonDetailGroupBodyValue" );
        return (propValue != null && propValue.equals(Boolean.TRUE));
    }
    /**
     * False removes the key, so absence and false read the same.
     */
    public void setNonDetailGroupBodyValue(boolean value)
    {
        if (value)
            setPropertyValue("nonDetailGroupBodyValue", Boolean.TRUE);
        else
            removeProperty( "nonDetailGroupBodyValue" );
    }


    public boolean isNonDetailGroupBodyTag()
    {
        // this tag-group is spawned from a value that was compensated, and must be treated for
        // ordering with the group-by items and the value group.
        Object propValue = getPropertyValue(PROPERTY_NON_DETAIL_GROUPBODY_TAG);
        return (propValue != null && propValue.equals(Boolean.TRUE));
    }
    public void setNonDetailGroupBodyTag(boolean value)
    {
        if (value)
            setPropertyValue(PROPERTY_NON_DETAIL_GROUPBODY_TAG, Boolean.TRUE);
        else
            removeProperty(PROPERTY_NON_DETAIL_GROUPBODY_TAG);
    }

    /**
     * Returns the stored list itself, so appends made through the setters below show up in it.
     */
    public List<RSAPIDataItem> getRSAPIDataItemList()
    {
        return (List<RSAPIDataItem>)getPropertyValue( RSAPI_REF_DATA_ITEM_NAME_LIST );
    }

    public RSAPIDataItem getFirstRSAPIDataItem()
    {
        if ( (getRSAPIDataItemList() != null) && !getRSAPIDataItemList().isEmpty() )
            return getRSAPIDataItemList().get( 0 );

        return null;
    }

    /**
     * A null or empty list removes the property, so the getter never returns an empty list stored
     * here.
     */
    public void setRSAPIDataItemList(List<RSAPIDataItem> rsapiRefDataItemList)
    {
        if ( rsapiRefDataItemList != null && !rsapiRefDataItemList.isEmpty() )
            setPropertyValue(RSAPI_REF_DATA_ITEM_NAME_LIST, rsapiRefDataItemList);
        else
            removeProperty( RSAPI_REF_DATA_ITEM_NAME_LIST );
    }

    /**
     * Appends to the existing list without checking for duplicates. Passing null removes the whole
     * list, not just one item.
     */
    public void setRSAPIDataItem(RSAPIDataItem rsapiRefDataItem)
    {
        if ( rsapiRefDataItem != null )
        {
            List<RSAPIDataItem> rsapiRefDataItemList = getRSAPIDataItemList();
            if ( rsapiRefDataItemList == null )
            {
                rsapiRefDataItemList = new ArrayList<RSAPIDataItem>();
            }

            rsapiRefDataItemList.add( rsapiRefDataItem );
            setPropertyValue(RSAPI_REF_DATA_ITEM_NAME_LIST, rsapiRefDataItemList);
        }
        else
            removeProperty( RSAPI_REF_DATA_ITEM_NAME_LIST );
    }

    /**
     * Merges the items into the stored list, skipping any already present by equals. A null
     * argument leaves the property unchanged.
     */
    public void setRSAPIDataItems(List<RSAPIDataItem> aRSAPIRefDataItemList)
    {
        if ( aRSAPIRefDataItemList != null )
        {
            List<RSAPIDataItem> rsapiRefDataItemList = getRSAPIDataItemList();
            if ( rsapiRefDataItemList == null )
            {
                rsapiRefDataItemList = new ArrayList<RSAPIDataItem>();
            }

            for(RSAPIDataItem aRSAPIRefDataItem: aRSAPIRefDataItemList)
            {
                if (!rsapiRefDataItemList.contains(aRSAPIRefDataItem))
                {
                    rsapiRefDataItemList.add( aRSAPIRefDataItem );
                }
            }
            setPropertyValue(RSAPI_REF_DATA_ITEM_NAME_LIST, rsapiRefDataItemList);
        }
    }

    public RSAPIEdgeRowset getRSAPIEdgeRowset()
    {
        return (RSAPIEdgeRowset) getPropertyValue("RSAPIEdgeRowset");
    }

    public void setRSAPIEdgeRowset(RSAPIEdgeRowset rsapiRowset)
    {
        if ( rsapiRowset != null )
        {
            setPropertyValue("RSAPIEdgeRowset", rsapiRowset);
        }
        else
            removeProperty("RSAPIEdgeRowset");
    }

    /**
     * Returns -1 when no position has been assigned.
     */
    public int getPositionWhitinMDXEdge()
    {
        if (this.getPropertyValue( POSITION_WHITHIN_MDXEDGE ) == null)
            return -1;

        return  ( (Integer)this.getPropertyValue( POSITION_WHITHIN_MDXEDGE ) ).intValue();
    }

    public void  setPositionWhitinMDXEdge( int  aPosition )
    {
        setPropertyValue(POSITION_WHITHIN_MDXEDGE, XQEIntegerPool.getInteger(aPosition) );
    }

    /**
     * True only when this group lies inside the second child of its nearest crossjoin, that
     * crossjoin sits directly under an unbalanced-compensation node, and this group's nearest
     * enclosing group exists outside the crossjoin. A parent that is a multi-child MDX set rules
     * it out immediately. The group must have a parent.
     */
    public boolean isTopWithinUnbCompCrossjoin()
    {
        if ( ( getParent().getType() == OLAPNodeTypeEnum.MDX_SET ) && ( getParent().getNumberChildren() > 1 ))
            return false;

        MDXCrossjoin crossjoin = (MDXCrossjoin) getAncestorOfCategory( OLAPNodeTypeEnum.MDX_CROSSJOIN );
        if ( crossjoin != null )
        {
            AbstractMDXSet crossjoinSecondChild = (AbstractMDXSet) crossjoin.getChild(1);
            if ( crossjoinSecondChild.isProjectedDescendant( this ))
            {
                if ( crossjoin.getParent().getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION )
                {
                    CogMDXGroup ancestorGroup = (CogMDXGroup) getAncestorOfCategory( OLAPNodeTypeEnum.COGMDX_GROUP );
                    if ( ancestorGroup == null || crossjoin.isProjectedDescendant(ancestorGroup))
                        return false;
                    return true;
                }
            }
        }

        return false;
    }

    public List<CrosstabSpacerDescriptor> getSpacerList( )
    {
        return (List<CrosstabSpacerDescriptor>) getPropertyValue( "spacerList" );
    }

    /**
     * Null removes the key rather than storing null.
     */
    public void setSpacerList(List<CrosstabSpacerDescriptor> spacerList)
    {
        if ( spacerList == null )
        {
            removeProperty( "spacerList" );
            return;
        }

        setPropertyValue( "spacerList", spacerList );
    }

    public boolean isSpacerReplacement()
    {
        Boolean prop = getBooleanPropertyValue( "spacerReplacement");
        return prop != null && prop.equals(Boolean.TRUE);
    }

    /**
     * False removes the key, so absence reads as false.
     */
    public void setSpacerReplacement(boolean value)
    {
        if (value)
            setPropertyValue("spacerReplacement", Boolean.TRUE);
        else
            removeProperty( "spacerReplacement" );
    }

    /**
     * Adds the edge rowset id to the trace output when a rowset is attached.
     */
    @Override
    public void dumpProperties(XQETrace trace)
    {
        super.dumpProperties(trace);

        RSAPIEdgeRowset rowset = getRSAPIEdgeRowset();
        if (rowset != null)
        {
            trace.attribute("rowsetId", rowset.getRowsetId());
        }
    }
    
    /**
     * Only the two constant instances are stored. Any other value, including null, clears the
     * flag.
     */
    public void setHasDiffHierOrderOnSiblingPath(Integer value)
    {
        if(value == HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_TRUE ||
                value == HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_WRN) {

            setPropertyValue("hasDiffHierOrderOnSiblingPath", value);
        }
        else {

            removeProperty("hasDiffHierOrderOnSiblingPath");
        }
    }
    
    public boolean hasDiffHierOrderOnSiblingPath()
    {
        Integer value =  (Integer) getPropertyValue("hasDiffHierOrderOnSiblingPath");
        return value == HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_TRUE || value == HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_WRN;
    }
    
    /**
     * True only for the WRN value, which marks that the warning has already been issued. The TRUE
     * value alone returns false here.
     */
    public boolean warnedAboutDiffHierOrderOnSiblingPath()
    {
        Integer value =  (Integer) getPropertyValue("hasDiffHierOrderOnSiblingPath");
        return value == HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_WRN;
    }    
    
    
    /**
     * A normalization group is either a default-member or a current-member hierarchy normalization
     * group, as decided by the edge-mapping utilities.
     */
    public boolean isNormalizationGroup()
    {
        boolean isNG = BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup( this ) ||
                BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup( this );
        
        return isNG;
    }    
}
