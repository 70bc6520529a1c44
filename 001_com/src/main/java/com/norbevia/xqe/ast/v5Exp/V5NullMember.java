/*
 * Represents a null member node tied to the hierarchy of its first child, and none of its children
 * count as projected. Its level info names the requested hierarchy without any levels.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5NullMember extends AbstractV5Member
{
	
	public final static String NODE_TYPE_NAME = "V5NullMember";

	@Override
	public int getType() 
	{
		return V5ExpNodeTypeEnum.V5_EXP_NULL_MEMBER;
	}
	
	@Override
	public String getNodeTypeName() 
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}

	public boolean isChildAtIndexProjected(int childNodeIdx)
	{
		return false;
	}
	
	 
	 

    @Override public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
    {
        MDXLevelInfo levelInfo= new MDXLevelInfo();
        MDXHierInfo hier = this.getHierarchyInfo();
        // The result is filled only when this node has exactly one projected hierarchy and it
        // equals the first projected hierarchy of forHierarchy; otherwise an empty MDXLevelInfo is
        // returned.
        if (hier.getNumProjectedHierarchies() == 1 && hier.getProjectedHierarchy(0).equals(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0))) {
            levelInfo.addProjectedHierarchyNoLevels(forHierarchy.getHierarchyInfo().getProjectedHierarchy(0));
        }
        return levelInfo;
    }
    
    
}
