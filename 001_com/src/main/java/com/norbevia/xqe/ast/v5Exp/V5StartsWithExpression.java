/*
 * Represents the infix string predicate "x starts with y". It always reports a boolean result and
 * asks for a varchar at every argument position. The text form is written infix only when there
 * are exactly two operands.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;

/**
 * Represents the "starts with" string predicate: 
 * string starts with substring, 
 * where both operands evaluate to strings. 
 *
 */
public class V5StartsWithExpression extends AbstractV5BooleanExpression 
{
    public static final String NODE_TYPE_NAME = "V5StartsWithExpression";
    
    @Override
    public boolean isOfCategory(final int categoryID)
    {
        if (categoryID == V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP)
        {
            return true;
        }
        return super.isOfCategory(categoryID);
    }

    @Override    
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP;
    }
    
    @Override
    public String getNodeTypeName() 
    {
        return NODE_TYPE_NAME;
    }

    @Override
    public IDataType getDataType()
    {
        // The predicate's result type is fixed, whatever the types of its operands.
        return BooleanType.BOOLEANTYPE;
    }
    
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(final int iChildIndex)
    {
        // All arguments to this function must evaluate to strings
        return VarcharType.DEFAULTVARCHARTYPE;
    }
    
    @Override
    public void writeFormattedText(final StringBuilder buffer)
    {
        final IXQEQueryNode children[] = getChildren();
        
        // With any other number of children, the node falls back to the inherited writer instead
        // of the infix form.
        if (children.length != 2) 
        {
            super.writeFormattedText(buffer);
        }
        else 
        {
            // For example, children a and b produce the text: a starts with b.
            children[0].writeFormattedText(buffer);
            buffer.append(" starts with ");
            children[1].writeFormattedText(buffer);
        }
    }
}
