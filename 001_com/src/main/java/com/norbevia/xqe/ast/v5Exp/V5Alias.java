/*
 * Wraps a value expression with an alias string, which is stored and read back as the node
 * property named by PROP_STRING_ALIAS.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5Alias extends AbstractV5ValueExpression
{
    public static final String NODE_TYPE_NAME = "V5Alias";
    public static final String PROP_STRING_ALIAS = "alias";
    
    @Override
    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_ALIAS )
            return true ;
        else 
            return super.isOfCategory(nodeCategory) ;
    }
    
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_ALIAS ;
    }
    
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    public void setAlias(String name) {
        setPropertyValue(PROP_STRING_ALIAS, name);
    }
    
    public String getAlias() {
        // Returns null when no alias has been set, and the cast throws ClassCastException if the
        // property holds a value that is not a String.
        return (String)getPropertyValue(PROP_STRING_ALIAS);
    }
}
