/*
 * Marks a cubeCalculatedDefaultMember node in the result tree. It defines only its type code, type
 * name and category test, and adds no capture logic of its own.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;

public class V5CubeCalculatedDefaultMember extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5CubeCalculatedDefaultMember";
    public static final String V5_NODE_NAME = "cubeCalculatedDefaultMember";

    // string list properties
    public static final String CALCDEFAULTMEMBERSMASKLIST_PROPERTY = "calculatedDefaultMembersMaskList";

    @Override
    public boolean isOfCategory(int category)
    {
        // Its own type code counts as a category, and every other category question goes to the
        // parent class.
        if (category == V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER)
        {
            return true;
        }
        else
            return super.isOfCategory(category);
    }

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.CUBE_CALCULATED_DEFAULT_MEMBER;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
}
