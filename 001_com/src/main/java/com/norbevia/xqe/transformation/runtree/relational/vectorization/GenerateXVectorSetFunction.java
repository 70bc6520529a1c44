/*
 * Converts a standard aggregate into a vector expression of the aggregate operation. Each child
 * becomes one positional argument: null stays null, an option supplies its value, a literal its
 * constant, a column reference its virtual column number, a value list an array of virtual column
 * numbers, and any other child, which must already be a vector expression, its output column. The
 * children are detached as they are read, and the aggregate is then exchanged for the new
 * expression. passesNodeCondition excludes windowed aggregates.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.VectorOp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

public final class GenerateXVectorSetFunction extends
                                              RQEVectorTransformation
{
    public GenerateXVectorSetFunction()
    {
        mName  = "Generate XVectorSetFunction node.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
    }

    @Override
    public void apply(IXQEQueryNode query, IPlanningEnvironment env)
    {
        SQLAggregate fNode = (SQLAggregate)query;
        IVectorContext dfNode = (IVectorContext)query.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        IDataType returnType = fNode.getDataType();
        
        XVectorContext vContext = dfNode.getVectorizationContext();
        
        // The vector class is chosen from the aggregate's return type.
        Class<?> vClass = fNode.getVectorClass(returnType);
        
        int nChildren = fNode.getNumberChildren();
        
        // Arguments are indexed by each child's position, so the vector class receives them in the
        // order the children had in the aggregate.
        Object[] arguments = new Object[nChildren];
        
        // Generate the arguments to the vector function.
        IXQEQueryNode[] children = query.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            IXQEQueryNode child = children[i];
            // A null child is kept as a null argument so that the later arguments keep their
            // positions.
            if (child.getType() == SQLNodeTypeEnum.SQLNULL)
            {
                child.detach();
                arguments[i] = null;
            }
            else if (child.getType() == SQLNodeTypeEnum.SQLOPTION)
            {
                // DISTINCT
                arguments[i] = ((SQLOption)child.detach()).getValue();
            }
            else if (child.getType() == SQLNodeTypeEnum.SQLLITERAL)
            {
                // CONST
                arguments[i] = XVectorContext.getObjectForLiteral((SQLLiteral)child.detach());
            }
            else if (child.getType() == SQLNodeTypeEnum.SQLFID)
            {
                // A column reference passes its virtual column number, so the aggregate reads
                // straight from that column.
                arguments[i] = ((SQLFid)child.detach()).getVirtualColumnNo();
            }
            else if (child.getType() == SQLNodeTypeEnum.SQLVALUELIST)
            {
                // A list of column references
                int[] valuesInList = new int[child.getNumberChildren()];
                for (int j = 0; j < child.getNumberChildren(); j++)
                {
                    // Every entry of a value list must be a column reference, or this cast fails;
                    // a list of references to virtual columns 3 and 5 becomes the array {3, 5}.
                    valuesInList[j] = ((SQLFid)child.getChild(j)).getVirtualColumnNo();
                }
                // The list is detached only after its entries are read, because they are reached
                // through it.
                child.detach();
                arguments[i] = valuesInList;
            }
            else
            {
                // INNER
                arguments[i] = ((XVectorExpression)child).getColumnNo();
            }
        }
        
        // The operation kind marks the expression as an aggregate for the vector context.
        XVectorExpression vExpr = 
               XVectorContext.createVectorExpression(env,
                                                      vContext, 
                                                      vClass, 
                                                      VectorOp.AGGREGATE, 
                                                      returnType, 
                                                      arguments);

        if (query.getType() == SQLNodeTypeEnum.SQLISNULL || query.getType() == SQLNodeTypeEnum.SQLBETWEEN)
        {
            // Drop an enclosing NOT.
            IXQEQueryNode parent = query.getParent();
            if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL)
            {
                if (((SQLLogical)parent).getSubType() == SQLLogical.SubType.NOT)
                {
                    parent.extract();
                }
            }
        }
        
        query.exchange(vExpr, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode query, IPlanningEnvironment env)
    {       
        XQETrace trace = env.getTrace();
        
        // Any window child marks a windowed aggregate, which fails the condition and is left
        // unchanged here.
        IXQEQueryNode windows[] = query.getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);
        
        boolean status = (windows.length == 0);
        
        if (status)
        {
            traceQueryCondition(status, " The function is a standard aggregate", trace);
        }
        else
        {
            traceQueryCondition(status, " The function is windowed aggregate", trace);
        }
        
        return status;
    }

}
