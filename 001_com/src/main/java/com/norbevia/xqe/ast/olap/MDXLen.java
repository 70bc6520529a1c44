/*
 * Represents the MDX LEN call as a numeric-valued node that needs at least one child, and that
 * child must be a string-valued expression or a COGMDX_PROPERTIES node. Both output forms, the MDX
 * text and the XML trace, visit the children in order and let each child write itself.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 *  The MDX Len function, which returns the number of characters in a string
 *  expression.
 * 
 */
public class MDXLen extends AbstractMDXNumericValueFunction
{
    public MDXLen()
    {
        super();
    }

    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_LEN;
    }

    /**
     * Its own node type is matched first and any other category is left to the numeric-value
     * function parent, so the node answers both as LEN and as a numeric expression.
     */
    public boolean isOfCategory(int categoryType)
    {
        if (categoryType == OLAPNodeTypeEnum.MDX_LEN)
        {
            return true;
        }
        return super.isOfCategory(categoryType);
    }

    public void writeFormattedText(StringBuilder buffer)
    {
        buffer.append("LEN");
        buffer.append("(");
        // The flag suppresses the separator before the first child, so children A and B give
        // "LEN(A, B)" and no children give "LEN()".
        boolean isFirst  = true;
        Iterator<IXQEQueryNode> items = getChildrenIterator();
        while (items.hasNext())
        {
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                buffer.append(", ");
            }
            IXQEQueryNode item = items.next();
            item.writeFormattedText(buffer);
        }
        buffer.append(")");
    }
    
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // The trace shows an empty "Len" element inside "apply", followed by each child's dump, so
        // the operator comes before its operands.
        trace.beginElement("apply", -1);

        trace.beginElement("Len", -1);
        trace.endElement();

        Iterator<IXQEQueryNode> queryNodesIt = getChildrenIterator();
        while (queryNodesIt.hasNext()) 
        {
            IXQEQueryNode queryNode = queryNodesIt.next();
            queryNode.dumpFormattedXMLQuery(trace);
        }

        trace.endElement();
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] requiredCategories = null;

        switch (index)
        {
            // Only index 0 has required categories; any other index gets an empty array, so no
            // category is listed for later positions.
            case 0:
                requiredCategories = 
                    new int[]
                    {
                        OLAPNodeTypeEnum.ABSTRACT_MDX_STRING_VALUE_EXPRESSION,
                        OLAPNodeTypeEnum.COGMDX_PROPERTIES
                    };
                break;
            default:
                requiredCategories = new int[0];
                break;
        }
        
        return requiredCategories;
    }
}
