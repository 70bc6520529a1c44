/*
 * Models an MDX GENERATE node whose two set children work as a pair: the first set (child 0)
 * supplies context in which the second set (child 1) is read. The hierarchy and level info of the
 * result come from child 1. Child 0's projected hierarchies, level info and calculated members are
 * added to what child 1 sees through the context methods, which walk up the parent chain to a
 * context boundary. Emptiness, tuple counts and order-of-magnitude estimates combine both
 * children. The ALL flag, kept as a node property, controls duplicates and is written out in both
 * the text and XML forms.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.NodeConditions.IsProjectedDescendant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * This class represents the Generate multidimensional function.
 */
 
public final class MDXGenerate extends AbstractMDXSetOperator
{
    /**
     * Property name of the include all flag.
     */
    public static final String PROP_BOOLEAN_ALL = "all";
    
    /**
     * Property marking a Generate created from a NorbeviaMDXGroup; such a
     * Generate projects every descendant projected by its first set.
     */
    public static final String PROP_FROM_COGMDXGROUP = "createFromCogMDXGroup";


    /**
     * Default constructor.
     */
    public MDXGenerate()
    {
        super();
        // Storing false here means getAll finds a value on any node built through this constructor
        // unless the property is later removed.
        setPropertyValue(PROP_BOOLEAN_ALL, false);
    }
    
    /**
     * Set the Include All flag
     * @param all If true (default false) the include all flag is set.
     */
    public void setAll(boolean all)
    {
        setPropertyValue(PROP_BOOLEAN_ALL, all);
    }
    
    /**
     * Get the Include All flag
     * @return boolean  If true the include all flag is set
     */
    public boolean getAll()
    {
        // The flag is kept as a Boolean property, so a missing value comes back as null and is
        // reported as an internal error.
        final Boolean all = (Boolean)getPropertyValue(PROP_BOOLEAN_ALL);
        if (all == null)
        {
            throwInternalError("Include all flag is missing.");
        }
        return all.booleanValue();
    }
            
    public int getType() 
    {
        return OLAPNodeTypeEnum.MDX_GENERATE;
    }
    
    
    public boolean isOfCategory( final int category )
    {
        return category == OLAPNodeTypeEnum.MDX_GENERATE || super.isOfCategory(category);
    }
    
    
    public void writeFormattedText(StringBuilder buffer)
    {
        // Children are written comma-separated, with ALL appended last when set; for example, sets
        // S1 and S2 with the flag on give "GENERATE(S1, S2, ALL)".
        buffer.append("GENERATE");
        buffer.append("(");
        boolean isFirst = true;
        final Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext())
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                buffer.append(", ");
            }
            final IXQEQueryNode child = childIterator.next();
            child.writeFormattedText(buffer);
        }
        if (getAll())
        {
            buffer.append(", ");
            buffer.append("ALL");
        }
        buffer.append(")");
    }
    
    
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // Flatten AST view into an IT like Apply form of XML
        trace.beginElement("apply", -1);
        if (getCachingId() != 0)
        {
            trace.attribute("id", getCachingId());
        }
        trace.beginElement("generateSet", -1);
        trace.endElement();
        final Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext())
        {
            final IXQEQueryNode child = childIterator.next();
            child.dumpFormattedXMLQuery(trace);
        }
        if (getAll())
        {
            trace.beginElement("cn", -1);
            trace.attribute("type", "xsd:boolean");
            trace.data("true");
            trace.endElement();
        }
        trace.endElement();
    }
    
    
    public int[] getRequiredCategoriesForChildAtIndex(final int index)
    {   int[] categories;
        // Only the first two positions require a set; any further index accepts no category, since
        // an empty array is returned.
        switch (index)
        {
            case 0:
            case 1:
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
            break;
            
            default:
            categories = new int[0];
        }
        return categories;
    }
    
    
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        // The result projects what the second set projects, so hierarchy info is taken from child
        // 1 after the child categories are checked.
        return ((AbstractMDXSet)getChild(1)).getHierarchyInfo();
    }
    
    
    protected MDXLevelInfo getLevelInfo(final IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(1)).getLevelInfo(hierarchy);
    }
    
    
    protected void appendContextHierarchyInfoForChild(final AbstractMDXNode child, MDXHierInfo parentContextInfo)
    {
        // Only child 1 gets extra context: every hierarchy projected by child 0 and not already in
        // the parent's context is appended. For example, if the context holds [Time] and child 0
        // projects [Time, Product], only Product is added.
        if (getPositionOfChild(child) == 1)
        {
            final MDXHierInfo op1HierInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
            for (int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++)
            {
                IHierarchy hierarchy = op1HierInfo.getProjectedHierarchy(i);
                if (!parentContextInfo.projectsHierarchy(hierarchy))
                {
                    parentContextInfo.appendProjectedHierarchy(hierarchy);
                }
            }
        }
    }

    
    protected MDXLevelInfo getContextLevelInfoForChild(final AbstractMDXNode child, final AbstractMDXNode contextBoundary, final IHierarchy hierarchy)
    {
        // Fails planning when child categories are invalid or the given node is not a direct child
        // of this one.
        if (!validateChildCategories() || !isParentOf(child))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        // A root node asked to stop at a boundary other than itself means the boundary is not an
        // ancestor, so planning fails.
        if (getParent() == null && contextBoundary != null && this != contextBoundary)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        MDXLevelInfo parentContextInfo = null;
        if (getPositionOfChild(child) == 1)
        {
            // For child 1, child 0's level info for the requested hierarchy is used directly when
            // child 0 projects that hierarchy, so the context stops here without asking the
            // parent.
            final MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
            if (hierarchy != null && op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
            {
                // Child 0 has the same hierarchy in context
                return op1ExprInfo;
            }
            if (getParent() == null || getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                // Context comes from the parent until the boundary or the root is reached; at
                // either point a fresh, empty level info starts the chain.
                if (getParent() != null && this != contextBoundary)
                {
                    parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
                }
                else
                {
                    parentContextInfo = new MDXLevelInfo();
                }

                // With no specific hierarchy asked for, child 0's projected hierarchies override
                // whatever the outer context projects for them.
                if (hierarchy == null)
                {
                    parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
                }
                else
                {
                    if (op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
                    {
                        parentContextInfo.replaceProjectedHierarchy(op1ExprInfo, hierarchy);
                    }
                }
                return parentContextInfo;
            }
        }
        else
        {
            // Child 0 is read in the same context as the Generate itself, so the parent's context
            // is returned unchanged, or an empty one at the boundary or root.
            if (getParent() != null && this != contextBoundary)
            {
                parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
            }
            else
            {
                parentContextInfo = new MDXLevelInfo();
            }
            return parentContextInfo;            
        }
        // Reached only for child 1 when the parent exists but is not an MDX node, so no context
        // chain can be followed.
        throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
    }
    
    
    protected List<MDXCalculatedMemberReference> getCalculatedMembersInValueContextForChild(AbstractMDXNode child, final AbstractMDXNode contextBoundary)
    {
        if (!validateChildCategories() || !isParentOf(child))
        {
            throwInternalError("Query could not be planned.");
        }
        if (getParent() == null && contextBoundary != null && this != contextBoundary)
        {
            throwInternalError("Query could not be planned.");
        }
        List<MDXCalculatedMemberReference> cmInParentContext = null;
        // Calculated members visible from above are collected first, either from the parent or as
        // an empty list at the boundary or root.
        if (getParent() != null && this != contextBoundary) 
        {
            if (getParent() == null || getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                cmInParentContext = ((AbstractMDXNode)getParent()).getCalculatedMembersInValueContextForChild(this, contextBoundary);
            }
            else
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
        }
        else
        {
            cmInParentContext = new ArrayList<MDXCalculatedMemberReference>();
        }
        // Child 1 also sees the calculated members projected by child 0; child 0 sees only the
        // outer context.
        if (getPositionOfChild(child) == 1)
        {
            List<MDXCalculatedMemberReference> cmProjectedInSibiling = ((AbstractMDXSet)getChild(0)).getProjectedCalculatedMembers();
            cmInParentContext.addAll(cmProjectedInSibiling);
        }
        return cmInParentContext;
    }
    
    
    public int getMinimumNumberChildren()
    {
        // Both the first and the second set are required.
        return 2;
    }
    
    
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(final boolean ignoreCalculatedMembers)
    {
        return false;
    }
    
    
    public boolean projectsDuplicates()
    {
        // Duplicates are projected only when the ALL flag is on.
        throwOnInvalidChildCategories();
        return getAll();
    }
    
    
    public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        // Either set being empty makes the whole Generate empty.
        return (((AbstractMDXSet)getChild(0)).isEmpty() || ((AbstractMDXSet)getChild(1)).isEmpty());
    }
    
    
    public String[] getSyntaxProperties()
    {
        // ALL is the only syntax property of this node.
        final String[] properties = {PROP_BOOLEAN_ALL};
        return properties;
    }
    
    
    public boolean couldResolveToEmptySet(final boolean ignoreTags, final boolean ignoreRaggedUnbalanced, final boolean ignoreNonEmpty)
    {
        throwOnInvalidChildCategories();
        // If either set could resolve to empty the answer is true at once; otherwise the
        // provider-specific check decides.
        if (((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty))
        {
            return true;
        }
        if (((AbstractMDXSet)getChild(1)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty))
        {
            return true;
        }
        return couldResolveToEmptySetForProvider(ignoreNonEmpty);
    }
    
    
    public boolean isHierarchized()
    {
        // Generate is only known to be hierarchized when both sets project at most one tuple
        return this.projectsAtMostOneTuple();
    }
    
    
    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();
    
       // Only when both sets project at most one tuple can the result hold at most one tuple.
       if (((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple() && ((AbstractMDXSet)getChild(1)).projectsAtMostOneTuple())
       {
            return true;
       }
       else
       {
            return false;
       }
    }
    
    
    public boolean projectsOnlyExplicitMembers(final IHierarchy hierarchy)
    {
        // Only child 1 is consulted for the explicit and calculated member checks.
        return this.setChildProjectsOnlyExplicitMembers(1, hierarchy);
    }
    
    public boolean projectsOnlyCalculatedMembers(final IHierarchy hierarchy)
    {
        return this.setChildProjectsOnlyCalculatedMembers(1, hierarchy);
    }
    
    
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        throwOnInvalidChildCategories();
        // Compensation is applicable unless some set child reports it is not; non-set children are
        // skipped and the loop stops at the first set that says no.
        boolean isRaggedCompensationRequired = true;
        
        final int numberChildren = this.getNumberChildren();
        for (int i = 0; i < numberChildren; i++)
        {
            final IXQEQueryNode child = this.getChild(i);
            if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && !((AbstractMDXSet)child).isRaggedUnbalancedCompensationApplicable())
            {
                isRaggedCompensationRequired = false;
                break;
            }
        }
        
        return isRaggedCompensationRequired;
    }
    
    
    public boolean areIntersectingProjDescendants(final AbstractMDXNode node1, final AbstractMDXNode node2)
    {
        // Both children take part in the result, so the shared helper for two intersecting
        // children decides.
        return (areIntersecProjDescForTwoIntersercChildren(node1, node2));
    }
    
    
    public boolean isProjectedDescendant(final AbstractMDXNode node)
    {
        // The node itself always counts as projected.
        if (node == this)
        {
            return true;
        }
        throwOnInvalidChildCategories();
        if (((AbstractMDXSet)getChild(0)).isProjectedDescendant(node))
        {
            // A Generate built from a group projects every descendant its first set projects, so
            // no current member check is needed.
            if (Boolean.TRUE == getPropertyValue(PROP_FROM_COGMDXGROUP))
            {
                return true;
            }
            // Return true if Child 1 projects a current member reference to one of the
            // hierarchies that node projects
            final MDXHierInfo hierInfo = node.getHierarchyInfo();
            // CurrentMember nodes projected by child 1 are gathered; for example, if node projects
            // Time and child 1 contains Time.CurrentMember, node counts as projected.
            final List<IXQEQueryNode> currentMembers = new ArrayList<IXQEQueryNode>();
            final IsProjectedDescendant isProjCalcRef = new IsProjectedDescendant((AbstractMDXSet)getChild(1));
            final int[] nodeTypes = new int[]{OLAPNodeTypeEnum.MDX_CURRENTMEMBER};
            isProjCalcRef.setNodeTypes(nodeTypes);
            ((AbstractMDXSet)getChild(1)).getDescendantsForCondition(currentMembers, isProjCalcRef, true);
            for (IXQEQueryNode currentMember : currentMembers)
            {
                if (hierInfo.getProjectedHierarchies().contains(((MDXCurrentMember)currentMember).getHierarchy()))
                {
                    return true;
                }
            }
        }
        // Otherwise a node counts as projected only when child 1 projects it, whether or not child
        // 0 does.
        return (((AbstractMDXSet)getChild(1)).isProjectedDescendant(node));
    }
    
    
    public void isProjectedDescendant(final Collection<IXQEQueryNode> nodes, final Collection<IXQEQueryNode> returnNodes)
    {
        // Matched nodes are moved from nodes into returnNodes, so the caller's nodes collection is
        // changed in place.
        if (nodes.contains(this))
        {
            returnNodes.add(this);
            nodes.remove(this);
        }
        if (nodes.size() > 0)
        {
            throwOnInvalidChildCategories();
            boolean projectedInFirstSet = false;
            // One node projected by child 0 is enough to switch to a node-by-node check with the
            // single-node method, which also covers child 1.
            for (IXQEQueryNode node : nodes)
            {
                if (((AbstractMDXSet)getChild(0)).isProjectedDescendant((AbstractMDXNode)node))
                {
                    projectedInFirstSet = true;
                    break;
                }
            }
            if (projectedInFirstSet)
            {
                // Matches are gathered first and removed afterwards so that nodes is not changed
                // while it is being iterated.
                List<IXQEQueryNode> toMove = new ArrayList<IXQEQueryNode>();
                for (IXQEQueryNode node : nodes)
                {
                    if (this.isProjectedDescendant((AbstractMDXNode)node))
                    {
                        toMove.add(node);
                    }
                }
                if (!toMove.isEmpty())
                {
                    returnNodes.addAll(toMove);
                    nodes.removeAll(toMove);
                }
            }
            else
            {
                 ((AbstractMDXNode) this.getChild(1)).isProjectedDescendant(nodes, returnNodes);
            }
        }
    }
    
    
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers)
    {
        // Children 0 and 1 of generate projects a Cartesian product so get reference from both
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(calcMembers);
        ((AbstractMDXSet)getChild(1)).appendProjectedCalculatedMembers(calcMembers);
    }
    
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // The estimate starts as unknown and each MDX child is crossjoined into it in order.
        MDXOOMInfo ret = MDXOOMInfo.unkownOOM();
        
        IXQEQueryNode children[] = this.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
        boolean bPushContext = false;
        for(int i=0; i<children.length; i++)
        {
            MDXOOMInfo r = ((AbstractMDXNode)children[i]).computeOOM(context);
            // Child 0's member counts per level are pushed as context before the later children
            // are estimated, but only when the map holds entries.
            if(i==0)                    // add context
            {
                Map<ILevel, Double> mp = r.getNumberOfMembersPerLevel();
                if(mp != null && !mp.isEmpty())
                {
                    context.pushContext(mp);
                    bPushContext = true;
                }
            }

            ret = MDXOOMInfo.crossjoinSet(ret, r , true);
        }
        
        // The pop is paired with the earlier push through the flag, so the context stack is left
        // as it was found.
        if(bPushContext)
        {
            context.popContext();
        }
        
        return ret;
    }
}
