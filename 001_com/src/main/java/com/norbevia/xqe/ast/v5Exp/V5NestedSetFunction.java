/*
 * Represents a nested set function node whose hierarchy and level info merge what its two children
 * report. Both getHierarchyInfo and getHierarchyLevelInfo do work only when there are exactly two
 * children; any other count returns a fresh, empty info object. Every child is treated as
 * projected.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;

import java.util.List;

public class V5NestedSetFunction extends AbstractV5Set
{	
	public final static String NODE_TYPE_NAME = "V5NestedSetFunction";

	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		MDXHierInfo hierInfo= new MDXHierInfo();
		if(getNumberChildren() == 2)
		{
			// DATAITEM wrappers are skipped by following their first child. The node reached is
			// cast to V5SimpleNode, so after unwrapping it must be one.
			IXQEQueryNode firstChildNode = getChild(0);
			while(firstChildNode.getType() == V5NodeTypeEnum.DATAITEM)
				firstChildNode = firstChildNode.getChild(0);
			
			hierInfo = ((V5SimpleNode)firstChildNode).getHierarchyInfo();
			
			IXQEQueryNode secondChildNode = getChild(1);
			while(secondChildNode.getType() == V5NodeTypeEnum.DATAITEM)
				secondChildNode = secondChildNode.getChild(0);
			
			MDXHierInfo secondChildHierInfo = ((V5SimpleNode)secondChildNode).getHierarchyInfo();
			// The second child's hierarchies are merged into the first child's info object, and
			// that object is what gets returned.
			hierInfo.unionHierInfo(secondChildHierInfo);
		}
		return hierInfo;
	}

	@Override
    public boolean isChildAtIndexProjected(int i)
    {
        return true;
    }
	
	
	 @Override public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
     {
         MDXLevelInfo levelInfo = new MDXLevelInfo();
         if(this.getNumberChildren() == 2) {

             levelInfo = getChildByIndexHierarchyLevelInfo(0,forHierarchy,fncs);
             MDXLevelInfo secondChildHierInfo = getChildByIndexHierarchyLevelInfo(1,forHierarchy,fncs);
             // The second child's projected levels are merged into the first child's level info,
             // keyed on the first child's first projected hierarchy.
             levelInfo.unionProjectedLevels(secondChildHierInfo, levelInfo.getHierarchyInfo().getProjectedHierarchy(0));
          }
         
         return levelInfo;
     }
}
