/*
 * Models hierarchy.LEVELS(n), in which child 0 must be a hierarchy and child 1 a numeric
 * expression, and both children are required. Hierarchy information comes straight from the first
 * child, but level information is built here. When the index is an Integer constant, only that one
 * level of the first projected hierarchy is recorded; otherwise the hierarchy is recorded without
 * an index. getLevel, getLowestReferencedLevel and getHighestReferencedLevel all read this level
 * information, so a literal index narrows all three answers to the same level.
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
 * MDXLevels - the LEVELS function, which resolves to a level of a hierarchy
 * selected by the second argument.
 */
public final class MDXLevels extends AbstractMDXLevel
{
    public MDXLevels()
    {
        super();
    }

    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_LEVELS;
    }

    public boolean isOfCategory(int categoryType)
    {
        if ( categoryType == getType())
        {
            return true;
        }
        return super.isOfCategory(categoryType);
    }
    
    public void writeFormattedText(StringBuilder buffer)
    {
        // Children that render as [H] and 2 give "[H].LEVELS(2)".
        getChild(0).writeFormattedText(buffer);
        buffer.append(".");
        buffer.append("LEVELS");
        buffer.append("(");
        getChild(1).writeFormattedText(buffer);
        buffer.append(")");
    }
    
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply",-1);
        trace.beginElement("levels",-1);
        trace.endElement();

        getChild(0).dumpFormattedXMLQuery(trace);
        getChild(1).dumpFormattedXMLQuery(trace);
        trace.endElement();
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] requiredCategories = null;
        
        switch (index)
        {
            case 0:
                requiredCategories = 
                    new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY};
                break;
            case 1:
                requiredCategories = 
                    new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
                break;
            default:
                requiredCategories = new int[0];
                break;
        }
        
        return requiredCategories;
    }

    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)this.getChild(0)).getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        MDXHierInfo mdxHierInfo = ((AbstractMDXNode)this.getChild(0)).getHierarchyInfo();
        
        // Only the first hierarchy projected by the child is used; any further ones play no part
        // here.
        IHierarchy projHierarchy = mdxHierInfo.getProjectedHierarchy(0);
        
        MDXLevelInfo mdxLevelInfo = new MDXLevelInfo();
        
        // A caller asking about a different hierarchy gets an empty level info, so this expression
        // reports levels only for its own hierarchy; a null hierarchy applies no filter.
        if (hierarchy != null && !hierarchy.equals(projHierarchy))
        {
            return mdxLevelInfo;
        }
        
        /*
         * see if the second child is a constant.
         * if so we will return only the level at that index
         */
        if (this.getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT &&
                ((MDXNumericConstant)this.getChild(1)).getConstantValue() instanceof Integer) {
            // The constant's Integer value becomes the level index, so LEVELS(2) records only
            // level 2 of the projected hierarchy.
            int index = ((Integer)((MDXNumericConstant)this.getChild(1)).getConstantValue()).intValue(); 
            
            try {
                mdxLevelInfo.addProjectedHierarchy(projHierarchy, index);
            } catch(XQERuntimeException e) {
                // An invalid-index error from addProjectedHierarchy is recognised by the text of
                // its first argument and rethrown as PLN_LevelIndexOutOfRange, with the index and
                // "LEVELS" as arguments and the original error as cause.
                String errMsg = String.valueOf(e.getArguments()[0]);
                if(errMsg.equals("The level index argument is invalid.")) {//Bad string comparison
                    throw new XQERuntimeException(XQEMessageKeys.PLN_LevelIndexOutOfRange, e, String.valueOf(index), "LEVELS");
                }
            }
        } else {
            // A computed or non-Integer index has no fixed value here, so the hierarchy is added
            // without an index instead of a single level.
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
    	// The same single-hierarchy rule as LEVEL applies: more or fewer than one projected
    	// hierarchy fails with PLN_PlanFailed.
    	MDXLevelInfo mdxLevelInfo = getLevelInfo();

        if( mdxLevelInfo.getHierarchyInfo().getNumProjectedHierarchies()
            != 1)
        {
            throw new XQERuntimeException(
                XQEMessageKeys.PLN_PlanFailed );
        }

        IHierarchy hierarchy = mdxLevelInfo.getHierarchyInfo()
                                    .getProjectedHierarchy(0);
        return mdxLevelInfo.getHighestProjectedLevel(hierarchy);
    }

    public ILevel getLowestReferencedLevel(IHierarchy hierarchy)
    {    
        // Both referenced-level queries pass their hierarchy through, so asking about another
        // hierarchy reads from the empty level info built above.
        return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
    }

    public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }

}
