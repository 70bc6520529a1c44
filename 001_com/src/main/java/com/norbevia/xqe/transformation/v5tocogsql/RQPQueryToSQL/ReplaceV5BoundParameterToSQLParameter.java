/*
 * Converts a bound parameter from the V5 expression tree into an SQL parameter node during pass
 * 35. It copies the parameter name, identifier, mode, in-value and master-detail flag, and adjusts
 * the data type where needed. The data type is kept as is, except that the default string type
 * becomes a varchar when the parent is not an RQP data item. A parameter sitting directly under an
 * SQL call is also marked for parameterized SQL.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * The class ReplaceV5BoundParameterToSQLParameter converts a V5 bound parameter
 * node into SQL Parameter node.
 * 
 */
public class ReplaceV5BoundParameterToSQLParameter extends RQPTransformation
{
    /**
     * ReplaceV5BoundParameterToSQLParameter - default constructor sets the instance variables
     */
    public ReplaceV5BoundParameterToSQLParameter()
    {
        mName = "Converts V5 bound parameter node into SQL Parameter node.";
        mPassNumbers = new int[] {
            35
        };
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER
        };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // Each call creates a new SQLParameter from the environment's factory, so every bound
        // parameter gets its own node.
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        SQLParameter parameterNode = (SQLParameter) nodeFactory.createNode(SQLNodeTypeEnum.SQLPARAMETER);
        parameterNode.setName(((V5BoundParameter) node).getParameterName());
        parameterNode.setModelFilterItem(((V5BoundParameter) node).getIdentifier());
        
        // A model parameter with the default string type gets a varchar type.
        IDataType dt = ((V5BoundParameter) node).getDataType();
        if(dt.equals(StringType.DEFAULTSTRINGTYPE))
        {        	
        	IXQEQueryNode pn = node.getParent();
        	if(pn != null && pn.getType() != RQPNodeTypeEnum.RQPDATAITEM) 
        	{
        		// Use the default varchar unless the parent is of type 801008.
        		dt=DataTypeFactory.getVarcharType();
        	}
        }
        parameterNode.setDataType(dt);
        parameterNode.setMode(((V5BoundParameter) node).getMode());
        // Only IN and INOUT modes carry an in-value, matched without regard to case; OUT or any
        // other mode leaves it unset.
        if("INOUT".equalsIgnoreCase(((V5BoundParameter) node).getMode()) || "IN".equalsIgnoreCase(((V5BoundParameter) node).getMode()))
        {
            parameterNode.setInValue(((V5BoundParameter) node).getInValue());
        }
        // Under an SQL call the parameter is bound rather than inlined, and the stored-procedure
        // marker is copied only when the source node has one.
        if(node.getParent().getType() == SQLNodeTypeEnum.SQLCALL)
        {
            parameterNode.setUseParameterizedSQL(true);
            if (node.getPropertyValue("isStoredProcedureParam") != null)
            	parameterNode.setPropertyValue("isStoredProcedureParam", true);
        }
        if (((V5BoundParameter) node).isMasterDetailParameter())
        	parameterNode.setIsMasterDetailParameter(true);
        // The new node takes the bound parameter's place in the tree, so later passes see only the
        // SQL form.
        node.exchange(parameterNode);
    }
}
