/*
 * Concrete expression node that uses the V5BaseExpression capture rules, which accept
 * metadataContextName for this class in the spec format. Questions about data type and hierarchy
 * levels are answered from its first child. getDataType asks that child when it is a simple node,
 * a data item or a nested expression, and getHierarchyLevelInfo delegates to child index 0.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

public class V5Expression extends V5BaseExpression
{
	final static public String NODE_TYPE_NAME = "V5Expression";
	
	 public final static String EXPRESSION = "expression";
	    public final static String V5_NODE_NAME = "expression";
	    public final static String PROP_OBJECT_DATATYPE = "dataType"; 
	    public static final String PROP_BOOLEAN_DMR_LEVEL_EXPRESSION = "dmrLevelExpression";
	    public static final String PROP_METADATACONTEXT_NAME   = "metadataContextName";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.EXPRESSION;
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    
    public IDataType getDataType()
    {
        // Any other kind of first child gives null. A nested expression recurses until a simple
        // node or data item supplies the type.
        IXQEQueryNode queryNode = getChild(0);
        IDataType dataType = null;
        if (queryNode instanceof V5SimpleNode)
        {
            dataType = ((V5SimpleNode)queryNode).getDataType();
        }
        else if (queryNode instanceof V5DataItem)
        {
            dataType = ((V5DataItem)queryNode).getDataType();
        }
        else if (queryNode instanceof V5Expression)
        {
            dataType = ((V5Expression)queryNode).getDataType();
        }
        return dataType;
    }
    
    @Override
    public boolean isOLAPConstruct()
    {
        // A dmrLevelExpression property set to true marks the node as an OLAP construct outright;
        // when it is absent or false, the inherited rule decides.
        Object o = getPropertyValue(PROP_BOOLEAN_DMR_LEVEL_EXPRESSION);
        if(o != null && (Boolean)(o))
            return true;
        else
            return super.isOLAPConstruct();
    }
    
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        return  getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
    }
}
