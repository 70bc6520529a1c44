package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MeasureType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 *
 * This class represents a bottom count function.
 *
 */
public class V5BottomCountFunction extends AbstractV5Set
{

    /**
     *
     * This is the regular version of this class's node type.
     *
     */
    @SuppressWarnings("hiding")
    public static final String NODE_TYPE_NAME = "V5BottomCountFunction"; //$NON-NLS-1$

    /**
     * data types of the arguments.
     */
    private static final IDataType[] ARG_DATA_TYPE =
        {
            MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE, MeasureType.MEASURETYPE
        };

    /**
     *
     * returns whether this class implements a specific category type
     *
     * @param nodeCategory The requested nodeCategory
     *
     * @return boolean true if this object implements the needed category
     *
     */
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        // The number serves as both the category and the type code of this node, so it must match
        // getType.
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN)
        {
            return true;
        }

        return super.isOfCategory(nodeCategory);
    }

    /**
     * Gets the type.
     *
     * @return the inherited class type of an object.
     *
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN;
    }

    /**
     * Gets the node type name.
     *
     * @return This node's type name
     *
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     *
     * Returns the hierarchy information for this bottom count node.
     *
     * @return MDXHierInfo used in the bottom count node
     */
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        return getFirstChildHierarchyInfo();
    }

    /**
     * Only the member set argument carries hierarchy; the count and the measure are not projected.
     */
    @Override
    public boolean isChildAtIndexProjected(int index)
    {
        // Only the first child is projected.
        if (index == 0)
        {
            return true;
        }

        return false;
    }

    /**
     *
     * Returns the level information of the first child, registering this function when it is not empty.
     *
     * @param forHierarchy the level information being requested
     * @param fncs the list of functions collected while walking the children
     * @return the level information used in this node
     */
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
        // The function is added to fncs only when the set has levels, so an empty set leaves the
        // list unchanged.
        if (!levelInfo.isEmpty())
        {
            // The list is changed in place, so the caller sees this function after the call
            // returns.
            fncs.add(this);
        }
        return levelInfo;
    }

    /**
     * Gets the data type of the parameter child at the given index.
     *
     * @param index the index of the parameter child
     * @return DataType
     */
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)
    {
        // this is a fixed function represented in the code with an array of arguments each of which
        // have a specific data type.
        return ARG_DATA_TYPE[index];
    }
}
