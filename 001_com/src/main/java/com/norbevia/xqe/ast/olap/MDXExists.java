/*
 * Models an MDX EXISTS set operator with two set operands. It renders itself as MDX text and as an
 * XML trace, and it reports which child categories are allowed. Most structural queries check the
 * child categories first and then delegate to the first child: hierarchy and level info, projected
 * descendants, calculated members, duplicates, ordering and cardinality. The second child is only
 * printed, traced and category-checked here. Emptiness is answered without looking at either
 * operand.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;

/**
 * Represents the MDX EXISTS operator.
 */
public final class MDXExists
    extends AbstractMDXSetOperator
{
    @Override
    /** {@inheritDoc} */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_EXISTS;
    }

    @Override
    /** {@inheritDoc} */
    public boolean isOfCategory(int type)
    {
        // The EXISTS type code matches directly. Any other category is passed to the superclass,
        // so the node also answers for the categories that class recognizes.
        if (type == OLAPNodeTypeEnum.MDX_EXISTS)
        {
            return true;
        }
        else
        {
            return super.isOfCategory(type);
        }
    }

    @Override
    public void writeFormattedText(StringBuilder sb)
    {
        sb.append("EXISTS"); //$NON-NLS-1$
        sb.append("("); //$NON-NLS-1$
        // Both operands are written in child order, producing text such as EXISTS(setA, setB).
        getChild(0).writeFormattedText(sb);
        sb.append(", "); //$NON-NLS-1$
        getChild(1).writeFormattedText(sb);
        sb.append(")"); //$NON-NLS-1$
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace traceOut)
    {
        // An "apply" element wraps an empty "exists" marker followed by both children. The final
        // endElement closes "apply".
        traceOut.beginElement("apply", -1); //$NON-NLS-1$
        traceOut.beginElement("exists", -1); //$NON-NLS-1$
        traceOut.endElement();

        getChild(0).dumpFormattedXMLQuery(traceOut);
        getChild(1).dumpFormattedXMLQuery(traceOut);

        traceOut.endElement();
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        switch (index)
        {
        case 0:
        case 1:
            // Both operands must be sets. Any other index gets an empty array, so no category is
            // accepted there.
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };

        default:
            return new int[0];
        }
    }

    @Override public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        // The result projects exactly the hierarchies of the first operand.
        return ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
    }

    @Override protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);
    }

    @Override
    public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept)
    {
        // EXISTS counts as filtering only when the caller asks to include intersect- and
        // except-style operators.
        return includeMDXIntersectAndMDXExcept;
    }
    
    @Override
    /** {@inheritDoc} */
    public boolean isNotReplaceableWithHierarchize()
    {
        return true;
    }
    
    @Override public int getMinimumNumberChildren()
    {
        return 2;
    }

    @Override
    public boolean isProjectedDescendant (AbstractMDXNode otherNode)
    {
        // The node matches itself. Any other node is looked up through the first set only.
        if (otherNode == this)
        {
            return true;
        }
        else
        {
            throwOnInvalidChildCategories();
            return ((AbstractMDXSet)getChild(0)).isProjectedDescendant(otherNode);
        }
    }

    @Override
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes)
    {
        // The node is moved from nodes to returnNodes, so it is reported once. The first child
        // then searches only the nodes still left. If none remain, the recursion is skipped.
        if(nodes.contains(this))
        {
            returnNodes.add(this);
            nodes.remove(this);
        }
        if(nodes.size()>0)
        {
            throwOnInvalidChildCategories();
            ((AbstractMDXNode) getChild(0)).isProjectedDescendant(nodes,returnNodes);
        }
    }
 
    @Override
    public boolean projectsCalculatedMember()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).projectsCalculatedMember();
    }

    @Override
    public boolean projectsNonCalculatedMember()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).projectsNonCalculatedMember();
    }
    
    @Override
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
    }

    @Override
    public boolean projectsDuplicates()
    {
        throwOnInvalidChildCategories();
        // This gives the same result as returning the first child's answer.
        if(! ((AbstractMDXSet) getChild(0)).projectsDuplicates())
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean isHierarchized()
    {
        throwOnInvalidChildCategories();
        // A first operand with at most one tuple counts as hierarchized, because a single tuple
        // has no order to break.
        return ((AbstractMDXSet) getChild(0)).isHierarchized()
                || ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple();
    }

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
        throwOnInvalidChildCategories();
        // After the category check this is always true, whatever the three flags are.
        return true;
    }

    @Override
    public boolean areIntersectingProjDescendants(AbstractMDXNode projAnc1, AbstractMDXNode projAnc2)
    {
        return areIntersectingProjDescendantsOfFirstChild(projAnc1, projAnc2);
    }

    @Override
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        // Any call raises an internal error. The return statement only satisfies the compiler.
        throwInternalError("Unexpected use of this method."); //$NON-NLS-1$
        return false;
    }
}
