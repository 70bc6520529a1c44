/*
 * AST node that holds a macro as a raw string under the value property.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5MacroString extends V5SimpleNode
{
    public static final String NODE_TYPE_NAME = "V5MacroString";

    public static final String PROP_STRING_VALUE = "value";

    public void setValue(String value)
    {
    	setPropertyValue(PROP_STRING_VALUE, value);
    }

    public String getValue()
    {
    	// Returns null if setValue has not been called, or if it was called with null.
    	return (String)getPropertyValue(PROP_STRING_VALUE);
    }

    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_MACRO;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
}
