/*
 * Converts a V5 cast function into an SQL cast during pass 44. The cast target at child index 1 is
 * replaced by an SQL data type node that holds the same data type. Char and varchar targets longer
 * than 65535 are rejected before the tree is changed. The optional flag is then copied, and the
 * cast node takes the function's place, keeping its children.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * The class ReplaceV5CastFunction handles Syntax nodes that require a data-type
 * and also create SQLCast node.
 * 
 */
public class ReplaceV5CastFunction extends RQPTransformation
{
    /**
     * ReplaceV5CastFunction - default constructor, sets the variable mName, mPassNumbers and mTypes.
     */
    public ReplaceV5CastFunction()
    {
        mName = "Replace V5CastFunction node with SQLCast node.";
        mPassNumbers = new int[] {
            44
        };
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_CAST_FCN
        };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        V5CastFunction v5Cast = (V5CastFunction) node;

        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        V5CastTarget castTarget = (V5CastTarget) v5Cast.getChild(1);
        SQLDataType dType = (SQLDataType) nodeFactory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        IDataType dTypeProperty = castTarget.getDataType();
        // For example, a varchar of length 70000 throws here, while a length of 65535 passes.
        if (((dTypeProperty instanceof VarcharType) || (dTypeProperty instanceof CharType)) && dTypeProperty.getLength() > 65535)
        	throw new XQERuntimeException(XQEMessageKeys.PLN_CastCharSizeLimit, v5Cast.getName());
        dType.setDataType(dTypeProperty);
        // The target is replaced first, so the SQL data type node is already in place when the
        // children move onto the SQL cast.
        castTarget.exchange(dType);
        SQLCast castExpr = (SQLCast) nodeFactory.createNode(SQLNodeTypeEnum.SQLCAST);

        // Only a true optional flag is set; otherwise the SQL cast keeps its default.
        if (v5Cast.isOptional())
            castExpr.setOptional(Boolean.TRUE);

        v5Cast.exchange(castExpr, true);
    
    }
}
