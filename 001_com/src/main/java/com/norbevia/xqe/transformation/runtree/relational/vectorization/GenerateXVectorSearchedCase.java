package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.VectorOp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorLiteralNull;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * {@link Transformation}that generates vectorized CASE operators.
 */
public final class GenerateXVectorSearchedCase extends RQEVectorTransformation
{
    /** The number of arguments that can be passed to the vector expression. */
    private static final int NARGS = 3;
    
    /**
     * Constructor.
     */
    public GenerateXVectorSearchedCase()
    {
        mName  = "Generate vectorized searched CASE operator.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLSEARCHEDCASE };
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
        
        // Extract the WHEN and THEN nodes, leaving the ELSE.
        query.getChild(0).extract();
        query.getChild(0).extract();
        IXQEQueryNode[] children = query.getChildren();
        
        // Check to see if any of the children is a decimal. If one of them is, the return type will be decimal also, so we know if we need to cast.
        boolean castRequired = returnType.isDecimal();
        for(int i = 1; (i < children.length) && !castRequired; castRequired = ((IValueExpression)children[i]).getDataType().isDecimal(), i++) {;}

        if(castRequired)
        {
            for (int childIndex = 1; childIndex < query.getNumberChildren(); childIndex++)
            {
                IXQEQueryNode child = query.getChild(childIndex);
                
                IDataType dType = ((IValueExpression)child).getDataType();
                
                // Null-typed operands and operands whose type already matches are not cast. A
                // literal gets a null cast class, which generateCast receives as is.
                if (!dType.isNullType() && !dType.exactlyEquivalent(returnType))
                {
                    Class <?> castClass = null;
                    if (child.getType() != SQLNodeTypeEnum.SQLLITERAL)
                    {
                        castClass = SQLCast.getVectorClass(dType, returnType);
                    }
                    XVectorContext.generateCast(env, vContext, child, castClass, returnType);
                }
            }
            // Children are read again because the casts replaced some of the nodes.
            children = query.getChildren();
        }
                
        // The array has NARGS entries, so more than three remaining children would overflow it.
        Object[] arguments  = new Object[NARGS];
        // Generate the arguments to the vector function.
        for (int argIndex = 0; argIndex < children.length; argIndex++)
        {
            arguments[argIndex] = getArgument(env.getNodeFactory(), vContext, returnType, children[argIndex]);
        }
        
        XVectorExpression vExpr = 
               XVectorContext.createVectorExpression(env,
                                                      vContext, 
                                                      vClass, 
                                                      VectorOp.SELECT, 
                                                      returnType, 
                                                      arguments);
        
        query.exchange(vExpr, true);
    }
    
    /**
     * Create or obtain the argument for use in the vector expression.
     * 
     * @param factory  The XQENodeFactory to use to create XNodes.
     * @param vContext The vector context to which the new XNode will belong.
     * @param dataType The output datatype.
     * @param child    The child
     * @return         The object.
     */
    private Object getArgument(XQENodeFactory factory, XVectorContext vContext, IDataType dataType, IXQEQueryNode child)
    {
        Object argument;
        if (child.getType() == SQLNodeTypeEnum.SQLLITERAL)
        {
            argument = XVectorContext.getObjectForLiteral((SQLLiteral)child.detach());
        }
        else if (child.getType() == SQLNodeTypeEnum.SQLFID)
        {
            argument = ((SQLFid)child.detach()).getVirtualColumnNo();
        }
        else if (child.getType() == SQLNodeTypeEnum.SQLNULL)
        {
            // A NULL operand becomes a null-literal vector node that fills an output column of the
            // result type, so the operator always receives a column number.
            int columnNo = vContext.allocateOutputColumn(dataType);
            XVectorLiteralNull xNode = (XVectorLiteralNull)factory.createXNode(XNodeTypeEnum.XVECTORLITERALNULL);
            xNode.setDataType(dataType);
            xNode.setOutputColumnNo(columnNo);
            child.exchange(xNode);
            argument = columnNo;
        }
        else
        {
            argument = ((XVectorExpression)child).getColumnNo();
        }
        return argument;
    }
}
