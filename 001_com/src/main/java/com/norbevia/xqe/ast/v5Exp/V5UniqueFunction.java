/*
 * A set node whose hierarchy and level information come entirely from its first child, so it
 * carries its input's hierarchy through unchanged; category checks accept its own type code and
 * otherwise defer to the set base class.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5UniqueFunction  extends AbstractV5Set {
	public static final String NODE_TYPE_NAME = "V5UniqueFunction";
	
	@Override
	public boolean isOfCategory(int category) {
		
		if (category == V5ExpNodeTypeEnum.V5_EXP_UNIQUE_FCN){
			return true;
		}else{
			return super.isOfCategory(category);
		}
	}
	public int getType(){
		return V5ExpNodeTypeEnum.V5_EXP_UNIQUE_FCN;
	}
	public String getNodeTypeName(){
		return NODE_TYPE_NAME;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}
	
	/**
	 * Every child index counts as projected, whatever its position.
	 */
	@Override
	public boolean isChildAtIndexProjected(int index)
	{
		return true;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
	{
		// Index 0 is the input set, so the level lookup goes to it.
		return getChildByIndexHierarchyLevelInfo(0,forHierarchy,fncs);
	}

}
