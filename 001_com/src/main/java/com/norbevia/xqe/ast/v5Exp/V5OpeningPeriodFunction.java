/*
 * Represents an opening period function node on a member argument. Hierarchy info comes from the
 * first child, and level info is the first child's level info with its levels kept where they are.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

public class V5OpeningPeriodFunction extends AbstractV5Member
{
	
	public final static String NODE_TYPE_NAME = "V5OpenPeriodFunction";

	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN;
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
    
	    MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0,forHierarchy, fncs);
        // An offset of 0 is applied to the first projected hierarchy, so the result stays at the
        // argument's level. The guard skips that call when the argument yields no level info.
        if ( ! levelInfo.isEmpty() ) {
            levelInfo.adjustProjectedLevelsByOffset(levelInfo.getHierarchyInfo().getProjectedHierarchy(0), 0);//keep level the same
        }
        return levelInfo;
	}
}
