/*
 * Models a hierarchy.GENERATIONS(n) expression, with a hierarchy in child 0 and a numeric
 * expression in child 1. Its hierarchy info comes from child 0, and its level info resolves a
 * constant integer n to a level index on child 0's first projected hierarchy. The level getters
 * read the highest or lowest projected level from that level info.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class represents the Generations member function in context of a member expression.
 */

public final class MDXGenerations extends AbstractMDXLevel
{
    /**
     * Default constructor.
     */
    public MDXGenerations()
    {
        super();
    }
    
    
    public int getType() {
        return OLAPNodeTypeEnum.MDX_GENERATIONS;
    }
    
    
    public boolean isOfCategory( final int  category ) {
        return category == OLAPNodeTypeEnum.MDX_GENERATIONS || super.isOfCategory(category);
    }
    
    
    public void writeFormattedText(StringBuilder buffer)
    {
        // Written as the hierarchy text, then ".GENERATIONS(", then the numeric argument, then
        // ")".
        getChild(0).writeFormattedText(buffer);
        buffer.append(".");
        buffer.append("GENERATIONS");
        buffer.append("(");
        getChild(1).writeFormattedText(buffer);
        buffer.append(")");
    }
    
    
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // Flatten AST view into an IT like Apply form of XML
        trace.beginElement("apply", -1);
        // The XML form is an apply element holding an empty generations marker followed by both
        // children.
        trace.beginElement("generations", -1);
        trace.endElement();
        getChild(0).dumpFormattedXMLQuery(trace);
        getChild(1).dumpFormattedXMLQuery(trace);
        trace.endElement();
    }
    
    
    public int[] getRequiredCategoriesForChildAtIndex(final int index)
    {
        int[] categories = null;
        switch (index)
        {
            case 0:
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY};
            break;
            
            case 1:
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
            break;
            
            default:
            categories = new int[0];
        }
        return categories;
    }
    
    
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
    }
    
    
    protected MDXLevelInfo getLevelInfo(final IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        final MDXHierInfo mdxHierInfo = ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
        // Only the first hierarchy projected by child 0 is used.
        final IHierarchy projHierarchy = mdxHierInfo.getProjectedHierarchy(0);
        MDXLevelInfo mdxLevelInfo = new MDXLevelInfo();
        
        // A level index can only be worked out when the argument is an integer constant.
        if ((getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT) && (((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer))
        {
            // Generation numbers start at 1, so GENERATIONS(3) gives index 2, and on the measures
            // dimension it gives index 1.
            int index = ((Integer)((MDXNumericConstant)getChild(1)).getConstantValue()).intValue() - 1; 
            if (projHierarchy.getDimension().isMeasuresDimension())
            {
                index--; // one more level less for the measures dimension
            }
            try
            {
                mdxLevelInfo.addProjectedHierarchy(projHierarchy, index);
            }
            catch (XQERuntimeException e)
            { 
                String errMsg = String.valueOf(e.getArguments()[0]);
                // An invalid level index is reported again as an out-of-range error naming the
                // index and the GENERATIONS function.
                if (errMsg.equals("The level index argument is invalid."))
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_LevelIndexOutOfRange, e, String.valueOf(index), "GENERATIONS");
                }
            }
        }
        else
        {
            // A non-constant or non-integer argument projects the hierarchy without a level index.
            mdxLevelInfo.addProjectedHierarchy(projHierarchy);
        }
        return mdxLevelInfo;
    }
    
    
    public int getMinimumNumberChildren()
    {
        return 2;
    }
    
    
    public ILevel getLevel()
    {
        // Reads the highest projected level of the first hierarchy in this node's level info.
        MDXLevelInfo exprInfo = getLevelInfo();
        IHierarchy hierarchy = exprInfo.getHierarchyInfo().getProjectedHierarchy(0);
        return exprInfo.getHighestProjectedLevel(hierarchy);
    }
    
    
    public ILevel getLowestReferencedLevel(final IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
    }
    
    
    public ILevel getHighestReferencedLevel(final IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }
}
