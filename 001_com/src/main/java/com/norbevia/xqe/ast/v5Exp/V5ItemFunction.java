package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 * The V5 item function returns an item from its first argument, a set, where the second argument specifies 
 * the 0 ordinal of the item of the set.  
 *
 * Examples:
 * <ul> 
 * <li>item( members( [Products] ), 0)</li> 
 * <li>item( intersect( [Products].[Coffee], [Products].[Coffee] ), 5 ) </li>
 * <li>item( {[Products]}, 5 ) </li>
 * <li>item( [Products].[product type].members, 4 ) </li>
 * </ul>
 */
public class V5ItemFunction
	extends AbstractV5Member
{
	public static final String NODE_TYPE_NAME = "V5ItemFunction";

	public V5ItemFunction( )
	{
	}

	@Override
	public boolean isOfCategory(int type)
	{
		if( type == V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN )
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
		return V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN;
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
        MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo( 0, forHierarchy, fncs );
        // When the set gives no level info and the index is an integer literal, the level info of
        // the indexed set child is used instead.
        if(levelInfo.isEmpty() && getNumberChildren() >= 2 && getChild(1).getType() == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE)
        {
            V5LiteralValue literal = (V5LiteralValue)getChild( 1 );
            if(literal.getDataType().isInteger())
            {
                int idx = literal.getValue().getInteger();
                // Only a first child of category 101064 is looked into by index; otherwise the
                // empty info is returned.
                if(getChild(0).isOfCategory( V5NodeTypeEnum.V5_ABSTRACT_NODE ))
                {
                    // The literal's integer is passed as a child index, so item(s, 2) asks for the
                    // third child of s.
                    levelInfo = ((V5QueryNode)getChild( 0 )).getChildByIndexHierarchyLevelInfo(idx, forHierarchy, fncs);
                }
            }
        }
        return levelInfo;
    }

    /**
     * Argument 0 is a member and argument 1 an integer; any index above 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final IDataType[] ARG_DATA_TYPE = new IDataType[]{ MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE};
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex( int index )
    {
        return ARG_DATA_TYPE[index];
    }
}
