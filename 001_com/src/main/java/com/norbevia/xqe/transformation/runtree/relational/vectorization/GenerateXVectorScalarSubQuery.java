/*
 * Replaces a scalar subquery in the plan tree with a vectorized scalar-subquery node that writes
 * its value into a newly allocated output column of the enclosing dataflow's vector context.
 * passesNodeCondition admits only scalar subqueries whose parent is not a multiset value
 * constructor, and apply then builds the replacement node and swaps it in.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorScalarSubQuery;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorScalarSubQuery extends
        RQEVectorTransformation
{
    public GenerateXVectorScalarSubQuery()
    {
        mName = "Generate XVectorScalarSubQuery node.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLSUBQUERY };
    }
    
    @Override
    public void apply(IXQEQueryNode query, IPlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        SQLSubQuery sqNode = (SQLSubQuery)query;

        // The column is allocated in the vectorization context of the nearest dataflow ancestor,
        // which must implement IVectorContext or this cast fails.
        IVectorContext dfNode = (IVectorContext)query.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        XVectorContext vContext = dfNode.getVectorizationContext();
        
        XVectorScalarSubQuery xNode = 
            (XVectorScalarSubQuery)factory.createXNode(XNodeTypeEnum.XVECTORSCALARSUBQUERY);
        
        // Context number, data type and parameters are carried over from the subquery so the new
        // node reads the same correlation context and yields the same type.
        xNode.setContextNo(sqNode.getContextNo());
        xNode.setDataType(sqNode.getDataType());
        xNode.setParameters(sqNode.getParameters());
        // The column is sized by the subquery's data type, and its number is recorded on the node
        // as the place its result goes.
        int outputColumnNo = vContext.allocateOutputColumn(sqNode.getDataType());
        xNode.setOutputColumnNo(outputColumnNo);
        
        query.exchange(xNode, true);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode query, IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        // Both tests must hold; a scalar subquery directly under a multiset value constructor
        // fails and is left unchanged by this transformation.
        boolean status = ((SQLSubQuery)query).isScalarSubQuery() &&
              query.getParent().getType() != SQLNodeTypeEnum.SQLMULTISETVALUECONSTRUCTOR;
            
        if (status)
        {
            traceQueryCondition(status, "Subquery is a scalar query.", trace);
        }
        else
        {
            traceQueryCondition(status, "Subquery is not a scalar query.", trace);
        }
            
        return status;
    }
}
