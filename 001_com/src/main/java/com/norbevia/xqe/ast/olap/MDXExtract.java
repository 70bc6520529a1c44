/*
 * Models an MDX EXTRACT operator: the first child is a set, and each further child names one
 * hierarchy to keep from that set. At least two children are required. Hierarchy info and level
 * info are built by walking the hierarchy operands in order. Each must project exactly one
 * hierarchy that the first set also projects, otherwise an XQERuntimeException with the
 * invalid-extract key is thrown. isHierarchized and projectsAtMostOneTuple repeat that validation
 * while checking the first operand's properties and the order of the operands. Emptiness,
 * duplicates, calculated-member and descendant queries are delegated to the first child.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * Represents the MDX Extract operator.
 */
public final class MDXExtract
    extends AbstractMDXSetOperator
{
    @Override
    /** {@inheritDoc} */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_EXTRACT;
    }

    @Override
    /** {@inheritDoc} */
    public boolean isOfCategory(int type)
    {
        // The EXTRACT type code matches directly. Other categories are passed to the superclass.
        if (type == OLAPNodeTypeEnum.MDX_EXTRACT)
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
        sb.append("EXTRACT(");
        boolean first = true;
        Iterator<IXQEQueryNode > children = getChildrenIterator();
        while (children.hasNext())
        {
            // A separator is written before every child except the first, so two hierarchies give
            // EXTRACT(set, h1, h2).
            if(first)
            {
                first = false;
            }
            else
            {
                sb.append(", ");
            }
            children.next().writeFormattedText(sb);
        }
        sb.append(")");
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace traceOut)
    {
        // An "apply" element wraps an empty "extractSet" marker followed by all children in order.
        // The last endElement closes "apply".
        traceOut.beginElement("apply", -1); //$NON-NLS-1$
        traceOut.beginElement("extractSet", -1); //$NON-NLS-1$
        traceOut.endElement();

        Iterator<IXQEQueryNode> children = getChildrenIterator();
        while (children.hasNext())
        {
            children.next().dumpFormattedXMLQuery(traceOut);
        }
        traceOut.endElement();
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        // Index 0 must be a set and every higher index a hierarchy. A negative index gets an empty
        // array.
        if (index == 0)
        {
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else if (index > 0)
        {
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY };
        }
        else
        {
            return new int[0];
        }
    }

    @Override public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        MDXHierInfo hierInfo = new MDXHierInfo();
        MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
        // A first operand that projects no hierarchy leaves nothing to extract, so the expression
        // is rejected.
        if (op1HierInfo.getNumProjectedHierarchies() == 0)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExtractExpr);
        }
        for(int i = 1; i < getNumberChildren(); i++)
        {
            MDXHierInfo opHierInfo = ((AbstractMDXHierarchy) getChild(i)).getHierarchyInfo();
            // Each extracted hierarchy must be a single hierarchy that the first set projects. For
            // example, extracting Time from a set over Product and Geography throws.
            if(opHierInfo.getNumProjectedHierarchies()!= 1 
            || !(op1HierInfo.projectsHierarchies(opHierInfo)))
            {
                throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExtractExpr);
            }
            // The result lists the hierarchies in operand order, not in the first set's order.
            hierInfo.appendProjectedHierarchies(opHierInfo);
        }
        return hierInfo;
    }

    @Override protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();

        MDXLevelInfo levelInfo = new MDXLevelInfo();
        MDXLevelInfo op1LevelInfo = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);
        // The same validation as getHierarchyInfo is applied, here against the hierarchy info held
        // in the first operand's level info.
        if (op1LevelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 0)
        {
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExtractExpr);
        }
        for(int i = 1; i < getNumberChildren(); i++)
        {
            MDXHierInfo opHierInfo = ((AbstractMDXHierarchy) getChild(i)).getHierarchyInfo();
            if(opHierInfo.getNumProjectedHierarchies()!= 1
            || !(op1LevelInfo.getHierarchyInfo().projectsHierarchy(opHierInfo.getProjectedHierarchy(0))))
            {
                throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExtractExpr);
            }
            // Each accepted hierarchy is appended together with the first operand's level info,
            // keeping operand order.
            levelInfo.appendProjectedHierarchy(op1LevelInfo, opHierInfo.getProjectedHierarchy(0));
        }
        return levelInfo;
    }

    @Override public int getMinimumNumberChildren()
    {
        return 2;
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

        // The Extract is hierarchized if:
        // 1- the first set is hierarchized or projects at most one tuple
        // 2- the extracted hierarchies appear in the same order
        //    as they are projected by the first set.
        if (!((AbstractMDXSet) getChild(0)).isHierarchized()
                && !((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple())
        {
            return false;
        }

        // highestpos holds the first-set index of the previous extracted hierarchy. A value of -1
        // means none has been seen yet.
        int highestpos = -1, newpos;

        MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();

        for(int i = 1; i < getNumberChildren(); i++)
        {
            MDXHierInfo opHierInfo = ((AbstractMDXHierarchy) getChild(i)).getHierarchyInfo();
            if(opHierInfo.getNumProjectedHierarchies()!= 1
            || !(op1HierInfo.projectsHierarchy(opHierInfo.getProjectedHierarchy(0))))
            {
                throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExtractExpr);
            }
            IHierarchy axis = opHierInfo.getProjectedHierarchy(0);

            // Get the index of the hierarchy in the first set
            newpos = op1HierInfo.getProjectedHierarchyIndex(axis);

            // The indexes must strictly increase. With a first set over A, B and C, extracting (B,
            // C) gives 1 then 2, which stays ordered. Extracting (C, B) gives 2 then 1, and
            // extracting (B, B) gives 1 then 1; both return false.
            if ((highestpos != -1) && newpos <= highestpos)
            {
                return false; // not condition 2
            }
            else
            {
                highestpos = newpos;
                continue;
            }
        }
        return true;
    }

    @Override
    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();

        // If the first operand projects at most one tuple the Extract would produce a set
        // that cardinality is less that or equal to the cardinality of the first operand sets.
        // The result contains maximum one tuple, then we can say that the Extract projects at most one tuple
        if (!((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple())
        {
            return false;
        }

        MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();

        // This loop only validates the hierarchy operands, throwing as getHierarchyInfo does. Once
        // they pass, the answer is true.
        for(int i = 1; i < getNumberChildren(); i++)
        {
            MDXHierInfo opHierInfo = ((AbstractMDXHierarchy) getChild(i)).getHierarchyInfo();
            if(opHierInfo.getNumProjectedHierarchies()!= 1
            || !(op1HierInfo.projectsHierarchy(opHierInfo.getProjectedHierarchy(0))))
            {
                throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExtractExpr);
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        // Extracting hierarchies does not change the number of tuples checked here, so emptiness
        // follows the first set.
        return ((AbstractMDXSet) getChild(0)).isEmpty();
    }
    
    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, 
                                          boolean ignoreRaggedUnbalanced,
                                          boolean ignoreNonEmpty)
    {
        throwOnInvalidChildCategories();
        // All three flags are passed unchanged to the first operand.
        return ((AbstractMDXSet) getChild(0)).couldResolveToEmptySet(ignoreTags, 
                                                                            ignoreRaggedUnbalanced,
                                                                            ignoreNonEmpty);
    }
    
    @Override
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
    }
    
    @Override
    public boolean projectsOnlyExplicitMembers(IHierarchy hier)
    {
        // Explicit and calculated member checks are answered by the set at child index 0.
        return setChildProjectsOnlyExplicitMembers(0, hier);
    }

    @Override
    public boolean projectsOnlyCalculatedMembers(IHierarchy hier)
    {
        return setChildProjectsOnlyCalculatedMembers(0, hier);
    }

    @Override
    public boolean areIntersectingProjDescendants(AbstractMDXNode projAnc1, AbstractMDXNode projAnc2)
    {
        // Projected-descendant intersection is judged on the first child only.
        return areIntersectingProjDescendantsOfFirstChild(projAnc1, projAnc2);
    }

    @Override
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> memberRefs)
    {
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(memberRefs);
    }

    @Override
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        // Any call raises an internal error. The return statement only satisfies the compiler.
        throwInternalError("Unexpected use of this method."); //$NON-NLS-1$
        return false;
    }
}
