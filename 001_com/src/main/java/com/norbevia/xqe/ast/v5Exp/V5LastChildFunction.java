package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * The V5 lastchild function, returning the last child of a member.
 */
public class V5LastChildFunction
	extends AbstractV5Member
{
	public static final String NODE_TYPE_NAME = "V5LastChildFunction";

	@Override
	public boolean isOfCategory(int type)
	{
		if( type == V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN )
		{
			return true;
		}
		else
		{
			return super.isOfCategory( type );
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN;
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
    public MDXLevelInfo getHierarchyLevelInfo( MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs )
    {
		MDXLevelInfo memberInfo = getChildByIndexHierarchyLevelInfo( 0, forHierarchy, fncs );
		// An empty result is returned as is, since there is no projected hierarchy to shift.
		if(memberInfo.isEmpty())
			return memberInfo;
		
		// The last child of a parent is one level below the parent.
		memberInfo.adjustProjectedLevelsByOffset( memberInfo.getHierarchyInfo().getProjectedHierarchy( 0 ), 1 );
		return memberInfo;
    }
}
