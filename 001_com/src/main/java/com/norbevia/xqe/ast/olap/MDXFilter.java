package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.MultiHierUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Represents the MDX Filter operator.
 */
public final class MDXFilter
    extends AbstractMDXSetOperator
{
    /** {@inheritDoc} */
    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_FILTER;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isOfCategory(int type)
    {
        if (type == OLAPNodeTypeEnum.MDX_FILTER)
        {
            return true;
        }
        else
        {
            return super.isOfCategory(type);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dumpFormattedXMLQuery(XQETrace traceOut)
    {
        traceOut.beginElement("apply", -1); //$NON-NLS-1$

        // A caching id of 0 is treated as unset, so the attribute is written only for nonzero ids.
        if (getCachingId() != 0)
            traceOut.attribute("id", getCachingId()); //$NON-NLS-1$

        traceOut.beginElement("filterSet", -1); //$NON-NLS-1$
        traceOut.endElement();

        Iterator<IXQEQueryNode> children = getChildrenIterator();
        while (children.hasNext())
        {
            children.next().dumpFormattedXMLQuery(traceOut);
        }
        traceOut.endElement();
    }

    /** {@inheritDoc} */
    @Override public int getMinimumNumberChildren()
    {
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] types;
        if (index == 0)
        {
            types = new int[]
            { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else if (index == 1)
        {
            // The predicate may belong to either category 1071 or 1016.
            types = new int[]
            { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION, OLAPNodeTypeEnum.COGMDX_PROPERTIES };
        }
        else
        {
            types = new int[0];
        }
        return types;
    }

    /** {@inheritDoc} */
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
    }

    /** {@inheritDoc} */
    @Override protected MDXLevelInfo getLevelInfo(IHierarchy hier)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).getLevelInfo(hier);
    }

    /** {@inheritDoc} */
    @Override
    protected void appendContextHierarchyInfoForChild(AbstractMDXNode child,
                                                        MDXHierInfo contextHierInfo)
    {
        // For the Filter expression that is within a scope, its context must contain
        // what are needed to evaluate the predicate and
        // also what is projected by the set being filtered because
        // the set could be of type ReadSet and the tuple is retrieved from the source.
        if (getPositionOfChild(child) == 1)
        {
            MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();

            // Appends only hierarchies the context does not already project, so none is added
            // twice.
            for (int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++)
            {
                IHierarchy hier = op1HierInfo.getProjectedHierarchy(i);
                if (!contextHierInfo.projectsHierarchy(hier))
                {
                    contextHierInfo.appendProjectedHierarchy(hier);
                }
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child,
                                                       AbstractMDXNode contextBoundaryNode,
                                                       IHierarchy hierarchy)
    {
        // The child must be a valid direct child of this filter; any other call means planning
        // failed.
        if (validateChildCategories() && isParentOf(child))
        {
            // In certain cases where the return at the top is a filter,
            // the filter can have children from 2 subtrees of different branches
            // which the filter is the LCA node.  In those cases, the filter
            // cannot really be validated as a descendant of the boundary.
            // We test for the cases where it can be.
            if (getParent() != null && ! getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            else if (getParent() == null && contextBoundaryNode != null && this != contextBoundaryNode)
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            

            MDXLevelInfo levelInfo = null;

            if (getPositionOfChild(child) == 1)
            {
                MDXLevelInfo op1LevelInfo = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);

                // When the source projects the requested hierarchy, its level info alone is the
                // predicate's context.
                if ((hierarchy != null)
                 && op1LevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
                {
                    return op1LevelInfo;
                }
                else
                {
                    if (getParent() != null
                     && (this != contextBoundaryNode))
                    {
                        // Get the context level info from the parent
                        levelInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this,
                                                                            contextBoundaryNode,
                                                                            hierarchy);
                    }
                    else
                    {
                        // This node is a root
                        levelInfo = new MDXLevelInfo();
                    }

                    // Note: The returned levels they should be those that the operand projects.
                    //       We need to merge these levels with those which any parent expression
                    //       projects.

                    if (hierarchy == null)
                    {
                        // A null hierarchy means all hierarchies, so every hierarchy the source
                        // projects overrides the inherited context.
                        levelInfo.replaceProjectedHierarchies(op1LevelInfo);
                    }
                    else if (op1LevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
                    {
                        // Only the requested hierarchy is overridden; the rest stay as inherited
                        // from the parent.
                        levelInfo.replaceProjectedHierarchy(op1LevelInfo, hierarchy);
                    }

                    return levelInfo;
                }
            }
            else if (getParent() != null
                     && (this != contextBoundaryNode))
            {
                // Get the context level info from the parent
                levelInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this,
                                                                    contextBoundaryNode,
                                                                    hierarchy);
            }
            else
            {
                // This node is a root
                levelInfo = new MDXLevelInfo();
            }

            return levelInfo;
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
    }

    /** {@inheritDoc} */
    @Override public String getMDXTextName()
    {
        return "FILTER"; //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept)
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNotReplaceableWithHierarchize()
    {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean projectsDuplicates()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).projectsDuplicates();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isHierarchized()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).isHierarchized()
                || ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple();
    }

    /** {@inheritDoc} */
    @Override
    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple();
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, 
                                          boolean ignoreRaggedUnbalanced,
                                          boolean ignoreNonEmpty)
    {
        // Any predicate may reject every tuple, so an empty result is always possible; the
        // children are not validated here.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();
        // Passes the caller's flag through to the filtered set.
        return ((AbstractMDXSet) getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(ignoreCalculatedMembers);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).isEmpty();
    }

    @Override
    public boolean areIntersectingProjDescendants(AbstractMDXNode projAnc1, AbstractMDXNode projAnc2)
    {
        return areIntersectingProjDescendantsOfFirstChild(projAnc1, projAnc2);
    }

    @Override
    protected void addMemberToContext(IXQENodeFactory nodeFactory, 
                                      IHierarchy hierarchy, 
                                      AbstractMDXMember member, 
                                      boolean replaceUnresolvedCurrentContext,
                                      AbstractMDXNode contextBoundaryNode)
    {
        throwOnInvalidChildCategories();
        // The multi-hierarchy handling runs before the inherited behaviour, so the superclass sees
        // its effect.
        MultiHierUtil.addMemberToContext(this, 
                                         nodeFactory, 
                                         hierarchy, 
                                         member, 
                                         replaceUnresolvedCurrentContext, 
                                         contextBoundaryNode);

        super.addMemberToContext(nodeFactory, 
                                 hierarchy, 
                                 member, 
                                 replaceUnresolvedCurrentContext, 
                                 contextBoundaryNode);
    }

    @Override
    public boolean projectsOnlyExplicitMembers(IHierarchy hier)
    {
        return setChildProjectsOnlyExplicitMembers(0, hier);
    }

    @Override
    public boolean projectsOnlyCalculatedMembers(IHierarchy hier)
    {
        return setChildProjectsOnlyCalculatedMembers(0, hier);
    }
    
    @Override
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> memberRefs)
    {
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(memberRefs);
    }
    
    /**
     * Property key used to identify that this filter operator is simply
     * filtering an axis for measure summaries.
     */
    public static final String PROP_MEASURE_SUMMARY_FILTER = "measureSummaryFilter"; //$NON-NLS-1$
    
    /**
     * Determines if this filter operator is only used
     * for filtering measure summaries
     * @return
     *        if this were filtering an axis via measures summary
     */
    public boolean isMeasureSummaryFilter()
    {
        // Compares by reference to Boolean.TRUE, so only a value stored as that instance counts;
        // an unset property gives false.
        return getPropertyValue(PROP_MEASURE_SUMMARY_FILTER) == Boolean.TRUE;
    }
    
    /**
     * Sets whether this filter is ONLY used to filter on measure summaries.
     * @param val
     *       setting value for whether this is "measure summary" filter
     */
    public void setIsMeasureSummaryFilter(boolean val)
    {
        // The boolean is boxed on storage, which yields Boolean.TRUE for true, matching the check
        // above.
        setPropertyValue(PROP_MEASURE_SUMMARY_FILTER, val);
    }
    
    
    /** {@inheritDoc} */
    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // The order is taken from the first child of category 1001, if it is an MDX node.
        MDXOOMInfo ret = MDXOOMInfo.unkownOOM();

        // Assumes at least one child of category 1001; an empty array throws here.
        IXQEQueryNode[] queryNodes = getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
        // A non-MDX first child leaves the order unknown.
        if (queryNodes[0] instanceof AbstractMDXNode)
        {
            ret = ((AbstractMDXNode)(queryNodes[0])).computeOOM(context);
        }
        return ret;
    }
}
