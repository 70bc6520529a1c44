/*
 * Represents a parallel period function node whose parameter children are typed, by position, as
 * member, integer and member. Hierarchy info comes from the first child. Level info comes from the
 * third child when there are three children, and from the first child otherwise.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

public class V5ParallelPeriodFunction extends AbstractV5Member
{
	
	public final static String NODE_TYPE_NAME = "V5ParallelPeriodFunction";

	/**
	 * Indexed by child position: 0 is a member, 1 is an integer and 2 is a member.
	 */
	private static final IDataType[] ARG_DATA_TYPE = {
		MemberType.MEMBERTYPE,
		IntegerType.INTEGERTYPE,
		MemberType.MEMBERTYPE };

	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN;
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

    
	/**
	 * With fewer or more than three children, the first child supplies the level info; only with
	 * exactly three does the third child supply it.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List <V5SimpleNode> fncs)
	{
		//return the level info of the member argument
		if(getNumberChildren() == 3)
			return getChildByIndexHierarchyLevelInfo(2,forHierarchy, fncs);
		else
			return getChildByIndexHierarchyLevelInfo(0,forHierarchy, fncs);
	}
	
	/**
     * Method: getDataTypeOfV5ParameterChildAtIndex
     * 
     * @param nodeIndex
     * @return the array element corresponding to index.
     */
	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int nodeIndex) {
		// An index of 3 or more, or a negative index, throws ArrayIndexOutOfBoundsException.
		return ARG_DATA_TYPE[nodeIndex];
	}
}
