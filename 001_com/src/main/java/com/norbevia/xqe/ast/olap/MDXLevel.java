/*
 * Models the member.LEVEL expression as a level node with one required child that must be a
 * member. Hierarchy and level information are both borrowed from that child. The text form writes
 * the child and then ".LEVEL", while the XML trace puts a "level" marker and the child inside
 * "apply". getLevel narrows the borrowed information to a single level and fails planning unless
 * exactly one hierarchy is projected.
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
 * MDXLevel - the LEVEL function, which resolves to the level of a member.
 */
public final class MDXLevel extends AbstractMDXLevel
{
    public MDXLevel()
    {
        super();
    }

    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_LEVEL;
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
        // Postfix form: a child that renders as M produces "M.LEVEL".
        getChild(0).writeFormattedText(buffer);
        buffer.append(".");
        buffer.append("LEVEL");
    }
    
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply",-1);
        trace.beginElement("level",-1);
        trace.endElement();
        this.getChild(0).dumpFormattedXMLQuery(trace);
        trace.endElement();
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] requiredCategories = null;
        
        if ( index == 0 )
        {
            requiredCategories = 
                new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
        }
        else
        {
            requiredCategories = new int[0];
        }
        
        return requiredCategories;
    }

    public MDXHierInfo getHierarchyInfo()
    {
        // Child categories are checked before the cast, so the cast only runs on a child that has
        // passed this check.
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)this.getChild(0)).getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)this.getChild(0)).getLevelInfo(hierarchy);
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }
    
    public ILevel getLevel()
    {
        // getLevelInfo() with no argument is inherited, and its result must cover exactly one
        // projected hierarchy; zero or two hierarchies both end in PLN_PlanFailed.
        MDXLevelInfo mdxLevelInfo = getLevelInfo();

        if( mdxLevelInfo.getHierarchyInfo().getNumProjectedHierarchies()
            != 1)
        {
            throw new XQERuntimeException(
                XQEMessageKeys.PLN_PlanFailed );
        }

        // With the single hierarchy fixed, the highest level projected from it is returned as the
        // member's level.
        IHierarchy hierarchy = mdxLevelInfo.getHierarchyInfo()
                                    .getProjectedHierarchy(0);
        return mdxLevelInfo.getHighestProjectedLevel(hierarchy);
    }

}
