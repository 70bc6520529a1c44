/*
 * Represents a member node that formats as its native name alone. Its hierarchy info comes from
 * the first child, or is a new empty MDXHierInfo when there are no children. Its level info keeps
 * only the first projected hierarchy and no levels.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

public class V5InaccessibleMember extends AbstractV5Member
{
    public static final String NODE_TYPE_NAME = "V5InaccessibleMember";

    @Override
    public boolean isOfCategory ( int type )
    {
        if ( type == V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER )
            return true;
        else
            return super.isOfCategory ( type );
    }

    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_INACCESSIBLE_MEMBER;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        // With no children there is nothing to take hierarchy info from, so a new empty
        // MDXHierInfo is returned.
        if (getNumberChildren() == 0)
            return new MDXHierInfo();
        else
            return getFirstChildHierarchyInfo();
    }
    
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        
        // Only the first projected hierarchy is used; forHierarchy and fncs are not read. If that
        // hierarchy is null, the level info is returned empty.
        IHierarchy hierarchy = getHierarchyInfo().getProjectedHierarchy(0);
        if ( hierarchy != null )
        {
            levelInfo.addProjectedHierarchy(hierarchy);
            // The projected levels are cleared after the hierarchy is added, so the result names
            // the hierarchy but carries no level.
            levelInfo.clearProjectedLevels();
        }
        return levelInfo;
    }
    
    /**
     * Write the formatted version of Inaccessible member. 
     *    With native name added. 
     **/
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        buffer.append(getNativeName());
    }
}
