package com.norbevia.xqe.ast.v5Exp;

/**
 *
 * V5 AST node :: value property function
 */
public class V5ValuePropertyFunction extends AbstractV5ValueExpression
{
    /*************************************************************************************************
     **************************************  CONSTANTS ***********************************************
     *************************************************************************************************/
        
    /**
     * The node name for this type of node.
     */
    public static final String NODE_TYPE_NAME = "V5ValuePropertyFunction";

    /**
     * @param type - the category to check
     *
     * @return true if this node is of the category specified by type
     */
    public boolean isOfCategory(final int type)
    {
        // The node also answers to every category its base class reports.
        if (type == V5ExpNodeTypeEnum.V5_EXP_XML_FCN)
        {
            return true;
        }
        return super.isOfCategory(type);
    }

    /**
     * Gets the type for this node
     * 
     * @return the node type
     */
    public int getType()
    {
        // The node type and category are the same value, so isOfCategory is true for this node's
        // own type.
        return V5ExpNodeTypeEnum.V5_EXP_XML_FCN;
    }

    /**
     * Gets the node type name for this model element.
     * 
     * @return the node type name
     */
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
}
