/*
 * Represents a next-member function node on a member expression. Both its hierarchy info and its
 * level info are passed through unchanged from the first child.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5NextMemberFunction extends AbstractV5Member
{
	
	public final static String NODE_TYPE_NAME = "V5NextMemberFunction";
	
	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN;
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

	@Override 
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
     {
         MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0,forHierarchy,fncs);
         return levelInfo;
     }

	
}
