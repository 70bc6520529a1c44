/*
 * Models a lag function node that yields a member. Its hierarchy info and level info are both
 * taken from child 0, the member argument. The parameter types are fixed by position: a member
 * first, then an integer.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 * This node represent the lag function.
 */
public class V5LagFunction
   extends AbstractV5Member
{
   public static final String NODE_TYPE_NAME = "V5LagFunction";

   @Override
   public boolean isOfCategory(int type)
   {
      if (type == V5ExpNodeTypeEnum.V5_EXP_LAG_FCN)
         return true;
      else
         return super.isOfCategory(type);
   }
   
   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_LAG_FCN;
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
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
    	// The level info of child 0 is returned as it is, with no level offset applied, so the lag
    	// node reports the same projected levels as its member argument.
    	return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
    }

    /**
     * Parameter types are indexed by position: 0 is the member and 1 is the integer. Only these
     * two indexes exist in the array.
     */
    private static final IDataType[] ARG_DATA_TYPE = new IDataType[]{ MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE};
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex( int index )
    {
        return ARG_DATA_TYPE[index];
    }
}
