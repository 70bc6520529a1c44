/*
 * Replaces a simple CASE over a column reference with a vector expression of the select operation.
 * apply reads each WHEN as a string compare value and a long result, plus an optional long ELSE,
 * and passes the column number, both arrays and the ELSE to the vector class for the CASE.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.VectorOp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * {@link Transformation}that generates vectorized simple CASE operators.
 */
public final class GenerateXVectorSimpleCase extends RQEVectorTransformation
{    
    /**
     * Constructor.
     */
    public GenerateXVectorSimpleCase()
    {
        mName  = "Generate vectorized simple CASE operator.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLSIMPLECASE };
    }

    @Override
    public void apply(IXQEQueryNode query, IPlanningEnvironment env)
    {
        SQLAbstractFunction fNode = (SQLAbstractFunction)query;
        IVectorContext dfNode = (IVectorContext)query.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        IDataType returnType = fNode.getDataType();
        
        XVectorContext vContext = dfNode.getVectorizationContext();
        
        // Get the class for the operator.
        Class<?> vClass = fNode.getVectorClass();
        
        // Read the WHEN and THEN values and the ELSE value.
        IValueExpression child = (IValueExpression)query.getChild(0);
        // Child 0 must be a column reference and child 1 a value list of WHEN nodes; other shapes
        // fail the casts below.
        SQLValueList vList = (SQLValueList)query.getChild(1);

        // Compare values and results are parallel arrays, so entry i of each comes from the i-th
        // WHEN.
        String[] compareValues = new String[vList.getNumberChildren()];
        long[]   resultValues  = new long[vList.getNumberChildren()];
        Long     elseValue     = null;
        for (int i = 0; i < vList.getNumberChildren(); i++)
        {
            SQLWhen whenClause = (SQLWhen)vList.getChild(i);
            // Each WHEN's first literal must yield a String and its second a Long, or the casts
            // fail.
            compareValues[i] = (String)XVectorContext.getObjectForLiteral((SQLLiteral)whenClause.getChild(0));
            resultValues[i]  = (Long)XVectorContext.getObjectForLiteral((SQLLiteral)whenClause.getChild(1));
        }
        
        // A third child is the ELSE literal; with no ELSE, null is passed instead of a value.
        if (query.getNumberChildren() > 2)
        {
           elseValue = (Long)XVectorContext.getObjectForLiteral((SQLLiteral)query.getChild(2));
        }
        
        // For CASE c WHEN 'A' THEN 1 WHEN 'B' THEN 2 ELSE 0 the arguments are c's virtual column
        // number, {"A","B"}, {1,2} and 0.
        Object[] arguments  = {((SQLFid)child).getVirtualColumnNo(),
                               compareValues, 
                               resultValues,
                               elseValue};
        
        XVectorExpression vExpr = 
               XVectorContext.createVectorExpression(env,
                                                      vContext, 
                                                      vClass, 
                                                      VectorOp.SELECT, 
                                                      returnType, 
                                                      arguments);
        
        // The exchange passes false here, unlike the aggregate and subquery transformations, which
        // pass true.
        query.exchange(vExpr, false);
    }
}
