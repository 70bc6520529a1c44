/*
 * A tuple node, written as COMPLETETUPLE, that fills in members from the surrounding query
 * context. It keeps a list of current-member hierarchies, which the constructor creates and
 * addCurrentMemberHierarchy extends. Hierarchy and level information come from the children,
 * widened to every hierarchy the enclosing MDXQuery references. Hierarchies in the current-member
 * list are left out of that widening in getLevelInfo. addMemberToContext first passes a member to
 * every child. It then adds a copy of the member as a child, but only for a current-member
 * hierarchy whose position is not already covered by the parent context.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CogMDXCompleteTuple extends MDXTuple
{
    public static final String PROP_AVOID_DIMENSION_LINE = "AvoidDimensionLine";
    public static final String PROP_CURRENTMEMBER_HIERS = "CurrentMemberHierarchies";
    public static final String PROP_FROMV5COMPLETETUPLE = "FromV5CompleteTuple";

    public CogMDXCompleteTuple()
    {
        // Created per instance so that getCurrentMemberHierarchies and addCurrentMemberHierarchy
        // never see a null list.
        setPropertyValue(PROP_CURRENTMEMBER_HIERS, new ArrayList<IHierarchy>());
    }

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public String getMDXTextName()
    {
        return "COMPLETETUPLE";
    }

    @Override
    public int isValidPlannedQuery()
    {
        int status = getId();

        return status;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        MDXHierInfo hierInfo = new MDXHierInfo();

        MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // v5Nodes stays null when there is no MDXQuery ancestor, and that case falls to the
        // children branch below.
        List<IXQEQueryNode> v5Nodes = null;

        if (mdxQuery != null)
        {
            v5Nodes = mdxQuery.getDescendantsOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE, false);

        }

        // With a query and no V5 nodes, the tuple projects every hierarchy the query references,
        // whatever its children are. Example: a query referencing hierarchies A and B yields info
        // for A and B even if the only child is on A.
        if ((v5Nodes != null) && (v5Nodes.isEmpty()))
        {
            Set<IHierarchy> refHierarchies = mdxQuery.getReferencedHierarchies();

            Iterator<IHierarchy> it = refHierarchies.iterator();
            while (it.hasNext())
            {
                IHierarchy hierarchy = it.next();
                // Only hierarchies not yet projected are appended, so each one appears once.
                if (!hierInfo.projectsHierarchy(hierarchy))
                {
                    hierInfo.appendProjectedHierarchy(hierarchy);
                }
            }
        }

        else
        {
            // Otherwise the result is the union of every child's hierarchy info, taken in child
            // order.
            int numberChildren = getNumberChildren();
            for (int i = 0; i < numberChildren; ++i)
            {
                IXQEQueryNode operand = getChild(i);

                MDXHierInfo opInfo = ((AbstractMDXNode) operand).getHierarchyInfo();
                hierInfo.appendProjectedHierarchies(opInfo);
            }
        }
        return hierInfo;
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        MDXLevelInfo levelInfo = new MDXLevelInfo();

        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; ++i)
        {
            IXQEQueryNode operand = getChild(i);
            MDXLevelInfo opInfo = ((AbstractMDXNode) operand).getLevelInfo(hierarchy);
            levelInfo.appendProjectedHierarchies(opInfo);
        }
        // When the children already project the requested hierarchy, their combined info is
        // returned as is, without the widening or reduction below.
        if (hierarchy != null && levelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
        {
            return levelInfo;
        }
        else
        {
            MDXQuery mdxQuery = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

            if (mdxQuery != null)
            {
                List<IHierarchy> cmHiers = getCurrentMemberHierarchies();
                Set<IHierarchy> refHierarchies = mdxQuery.getReferencedHierarchies();

                // Current-member hierarchies are skipped here, while getHierarchyInfo does not
                // skip them.
                for (IHierarchy refHier : refHierarchies)
                {
                    // make sure the cm hierarchy is not added
                    if (!cmHiers.contains(refHier) && !levelInfo.getHierarchyInfo().projectsHierarchy(refHier))
                    {
                        levelInfo.addProjectedHierarchy(refHier);
                    }
                }

                // A null hierarchy returns the full widened info. A named hierarchy returns either
                // an empty info or the info reduced to just that hierarchy.
                if (hierarchy != null)
                {
                    if (!levelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
                    {
                        return new MDXLevelInfo();
                    }
                    else
                    {
                        levelInfo.reduceToProjectedHierarchy(levelInfo.getHierarchyInfo().getProjectedHierarchyIndex(
                            hierarchy));
                    }
                }
            }
            // Without an MDXQuery ancestor, this is only the children's combined level info.
            return levelInfo;
        }
    }

    @Override
    public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }

    @Override
    public ILevel getLowestReferencedLevel(IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
    }

    @Override
    protected void addMemberToContext(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXMember member,
            boolean replaceUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary)
    {
        // The member goes to every child first, even when this tuple then adds nothing itself.
        throwOnInvalidChildCategories();

        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; ++i)
        {
            ((AbstractMDXNode) getChild(i)).addMemberToContext(factory, hierarchy, member,
                replaceUnresolvedCurrentMemberRefs, contextBoundary);
        }
        // Only hierarchies registered through addCurrentMemberHierarchy get a member added to this
        // tuple.
        if (!getCurrentMemberHierarchies().contains(hierarchy))
        {
            return;
        }

        // skip adding the member when the parent context already projects the hierarchy
        if (getParent() != null)
        {
            // A parent that is not an MDX node makes planning fail, because its context info
            // cannot be read.
            if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            // Outside a value-expression operand the tuple adds nothing. Inside one, and when this
            // node is not the boundary, the add is skipped if the parent's context already
            // projects the hierarchy.
            if (isValueExpressionOperand())
            {
                if (this != contextBoundary)
                {
                    MDXHierInfo contextInfo =
                        ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
                    if (contextInfo.projectsHierarchy(hierarchy))
                    {
                        return;
                    }
                }
            }
            else
            {
                return;
            }
        }

        // Reached when there is no parent, or when the context check found no projection. A deep
        // copy is added so this tuple owns its own node.
        addChild(factory.deepCopyNode(member));
    }

    @Override
    protected boolean isContextDependent(AbstractMDXNode contextBoundary)
    {
        throwOnInvalidChildCategories();

        // True if any child depends on context; the tuple adds no dependence of its own.
        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; ++i)
        {
            if (((AbstractMDXNode) getChild(i)).isContextDependent(contextBoundary))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
    {
        throwOnInvalidChildCategories();

        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; ++i)
        {
            if (((AbstractMDXNode) getChild(i)).isContextDependent(hierarchy, contextBoundary))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean couldResolveToEmptyTuple()
    {
        // Always false, whatever the children are.
        return false;
    }

    public boolean getAvoidDimensionLine()
    {
        // An unset flag reads as false. The setter can only set it to true, so nothing in this
        // class clears it.
        Boolean val = (Boolean) getPropertyValue(PROP_AVOID_DIMENSION_LINE);
        if (val == null)
        {
            return false;
        }
        return val;
    }

    public void setAvoidDimensionLine()
    {
        setPropertyValue(PROP_AVOID_DIMENSION_LINE, Boolean.TRUE);
    }

    public List<IHierarchy> getCurrentMemberHierarchies()
    {
        return (List<IHierarchy>) getPropertyValue(PROP_CURRENTMEMBER_HIERS);
    }

    /**
     * Does not check for duplicates, so the same hierarchy can appear more than once in the list.
     */
    public void addCurrentMemberHierarchy(IHierarchy hierarchy)
    {
        ((List<IHierarchy>) getPropertyValue(PROP_CURRENTMEMBER_HIERS)).add(hierarchy);
    }

}
