package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;

/**
 * <b>Summary:</b><br>
 * The "ends with" string comparison
 * 
 */
public class V5EndsWithExpression extends AbstractV5BooleanExpression {

    /**
     * Node type 201007; both operands are expected to be varchar.
     */
    public static final String NODE_TYPE_NAME = "V5EndsWithExpression";

    /**
     * <b>Summary:</b><br>
     * Standard null constructor for query nodes
     * 
     */
    public V5EndsWithExpression() {
    }

    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    /**
     * <b>Summary:</b><br>
     * Gets the constant type of this query node.
     * 
     * @return Constant representing the type of this query node
     */
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP;
    }

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    /**
     * <b>Summary:</b><br>
     * This method returns the expected datatype for the given Child
     * 
     * @param index -
     *            the index of the child on this expression
     */
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
        // All operands are expected to be strings
        return VarcharType.DEFAULTVARCHARTYPE;
    }

    /**
     * <b>Summary:</b><br>
     * Generate pretty text for ends with
     * 
     * @param buffer
     *            StringBuilder to which the text will be appended
     */
    public void writeFormattedText(StringBuilder buffer) {
        // NOTE:
        // This implementation may be too simple for EndsWithExpression,
        // but we have no notion of skipping whitespace at this time for the
        // general case.
        // Make use of the general-case code by making sure the two operands are
        // surrounded by whitespace.
        IXQEQueryNode[] children = getChildren();
        // The infix form is written only for exactly two operands; any other count uses the
        // superclass formatting.
        if (children.length != 2) {
            super.writeFormattedText(buffer);
            return;
        }
        children[0].writeFormattedText(buffer);
        buffer.append(" ends with ");
        children[1].writeFormattedText(buffer);
    }

}
