/*
 * AST node for one element of a lookup map. Its data type comes from its second child.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.data.types.IDataType;

public class V5LookupMapElement
    extends V5SimpleNode
{
    public static final String NODE_TYPE_NAME = "V5LookupMapElement";
    
    /**
     * Get type
     * 
     * @return int
     */
    @Override
	public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_LOOKUPMAP;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    @Override
    public IDataType getDataType()
    {
        IDataType dataType = null;
        // Index 1 is read, so the first child never affects the type.
        IXQEQueryNode child = getChild(1); 
        // Only simple nodes and data items can supply a type. Any other child, or none, leaves the
        // result null.
        if(child instanceof V5SimpleNode)
        {
            dataType = ((V5SimpleNode)child).getDataType();
        }
        else
        if(child instanceof V5DataItem)
        {
            dataType = ((V5DataItem)child).getDataType();
        }
        return dataType;
    }
    
}
