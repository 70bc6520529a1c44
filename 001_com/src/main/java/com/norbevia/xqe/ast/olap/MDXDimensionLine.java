/*
 * Models the WHERE (slicer) clause of an MDX query as an AST node. Text output is "WHERE "
 * followed by each child's text, and the XML dump wraps the children in a dimensionLine element.
 * Child 0 must be a tuple, and may also be a set when the enclosing MDXQuery's isYukonProvider()
 * check passes. Hierarchy, level and projected-descendant questions are answered by child 0 once
 * the child categories are checked.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CollectTreeNodesForCondition;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MDXDimensionLine extends AbstractMDXNode
{
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_DIMENSIONLINE;
    }

    public boolean isOfCategory(int category)
    {
        // Adds this node's own type to the categories inherited from AbstractMDXNode, so category
        // tests match both.
        if (category == OLAPNodeTypeEnum.MDX_DIMENSIONLINE)
        {
            return true;
        }

        return super.isOfCategory(category);
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("dimensionLine", -1);
        for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator.hasNext();)
        {
            IXQEQueryNode child = childIterator.next();
            child.dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    public void writeFormattedText(StringBuilder buffer)
    {
        // The keyword and one space are written once, and the children follow with no separator
        // between them.
        buffer.append("WHERE");
        buffer.append(" ");
        for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator.hasNext();)
        {
            IXQEQueryNode child = childIterator.next();
            child.writeFormattedText(buffer);
        }
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        if (index == 0)
        {
            // getAncestorOfType can give null when the node is not yet under an MDXQuery; the null
            // check then falls back to the tuple-only rule.
            MDXQuery mdxQuery = (MDXQuery)this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // Yukon providers also accept a set as the slicer
            if ((mdxQuery != null) && (mdxQuery.isYukonProvider()))
            {
                return new int[] { OLAPNodeTypeEnum.MDX_TUPLE, OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
            }
            else
            {
                return new int[] { OLAPNodeTypeEnum.MDX_TUPLE };
            }
        }
        
        // Positions after the first get an empty category list.
        return new int[]{};
    }
    
    public MDXHierInfo getHierarchyInfo() {
        // The child categories are checked before child 0 is cast to AbstractMDXNode, and its
        // hierarchy info is returned as this clause's own.
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) 
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(0)).getLevelInfo(hierarchy);
    }

    public void getProjectedReference(Set<IXQEQueryNode> calcRefs, MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition)
    {
        // Projected-reference collection is handed to the shared utility with this node as the
        // starting point.
        CollectTreeNodesForCondition.getProjectedReferenceForDefinition(calcRefs, this, mdxCalculatedMemberDefinition);
    }

    public boolean isProjectedDescendant(AbstractMDXNode node)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(0)).isProjectedDescendant(node);
    }

    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) { 
         // Like the single-node overload, this forwards to child 0 only, after checking the child
         // categories.
         throwOnInvalidChildCategories();
         ((AbstractMDXNode)getChild(0)).isProjectedDescendant(nodes, returnNodes);
    }
}
