package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * Parent member function. Its level is one above its argument's level.
 */
public class V5ParentFunction extends AbstractV5Member 
{
	
	public final static String NODE_TYPE_NAME = "V5ParentFunction";
	/**
	 * Check if it is of category node
	 * 
	 * @param category
	 * @return true if it is of category.
	 */
	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	/**
	 * The type of the node
	 * 
	 * @return node type
	 */
	@Override
	public int getType() 
	{
		return V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN;
	}

	/**
	 * Get NodeTypeName
	 * 
	 * @return node type name
	 */
	@Override
	public String getNodeTypeName() 
	{
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		
		return this.getFirstChildHierarchyInfo();
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
	{
	    MDXLevelInfo memberInfo = this.getChildByIndexHierarchyLevelInfo(0,forHierarchy,fncs);
		// Empty info is returned unchanged, because adjusting it would need a projected hierarchy
		// that it does not have.
		if (memberInfo.isEmpty()) {
		    return memberInfo;
		}
		// An offset of -1 moves the projected level one step toward the root. For example, level 3
		// becomes level 2.
		memberInfo.adjustProjectedLevelsByOffset(memberInfo.getHierarchyInfo().getProjectedHierarchy(0), -1);//one level up
		return memberInfo;
	}

  
}
