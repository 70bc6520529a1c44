/*
 * Rewrites a vectorizable SQL function, predicate, cast or value-expression node inside a dataflow
 * into a vectorized expression node. apply first resolves and validates the scalar function for
 * the node's name and parameter types. It then calls generateImplicitCastOperators so operand
 * types fit the vectorized operator. Next it drops structural children and turns each remaining
 * child into a constructor argument, picks MAP or SELECT from the node's position, and swaps the
 * new expression in. The XVectorContext of the nearest dataflow ancestor is shared state: it
 * builds the expression and allocates output columns for converted literals. passesNodeCondition
 * keeps the rewrite away from table value constructors.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFormat;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.VectorOp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorLiteral;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.cast.XVectorCastDecimalToDouble;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class GenerateXVectorExpression extends RQEVectorTransformation
{
    /** Constructs this query transformation. */
    public GenerateXVectorExpression()
    {
        mName = "Generate vectorized operator.";
        // node types of the SQL functions, predicates and operators that can be vectorized
        mTypes = new int[]{SQLNodeTypeEnum.SQLBETWEEN,
                           SQLNodeTypeEnum.SQLCAST,
                           SQLNodeTypeEnum.SQLCOMPARISON,
                           SQLNodeTypeEnum.SQLEXTRACT,
                           SQLNodeTypeEnum.SQLFUNCTION,
                           SQLNodeTypeEnum.SQLISDISTINCTFROM,
                           SQLNodeTypeEnum.SQLISNULL,
                           SQLNodeTypeEnum.SQLLIKE,
                           SQLNodeTypeEnum.SQLLOGICAL,
                           SQLNodeTypeEnum.SQLNULLIF,
                           SQLNodeTypeEnum.SQLTRIM,
                           SQLNodeTypeEnum.SQLVALUEEXPRESSION};
    }

    /**
     * Replaces the function node by a vectorized expression.
     *
     * @param node IXQEQueryNode
     * @param planningEnvironment
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment planningEnvironment)
    {
        // Every type listed in mTypes must map to an SQLAbstractFunction subclass; any other node
        // fails this cast with a ClassCastException.
        SQLAbstractFunction fNode = (SQLAbstractFunction)node;

        // The nearest dataflow ancestor owns the vectorization context; it must implement
        // IVectorContext, and a missing ancestor would fail at getVectorizationContext below.
        IVectorContext     dfNode = (IVectorContext)node.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        IDataType[]        argumentTypes = fNode.getParameterTypes();
        List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
        messageContext.add(node);
        // The lookup uses the function name, the parameter types and the UDF flag; a null result
        // means no implementation matches that signature.
        IScalarFunction function = (IScalarFunction) FunctionManager.getFunction(fNode.getFunctionName(),
                                                                                  argumentTypes, fNode.isUdf());

        // The offending node is passed as message context so the unsupported-function error can
        // point at it.
        if (null == function) {
            XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFunction,
                                                fNode.getFunctionName(),
                                                messageContext );
            throw new XQEOlapUnsupportedQueryException(message);
        }

        // General argument validation always runs; the implementation-specific check is skipped as
        // soon as any parameter type is variant.
        function.validateArgumentTypes(argumentTypes);
        if (!GenerateXVectorExpression.hasVariantArguments(argumentTypes))
            function.validateArgumentTypesImpl(argumentTypes);

        IDataType returnType = fNode.getDataType();

        XVectorContext vContext=dfNode.getVectorizationContext();
        // This must run before the children are read below, because it can replace literal
        // operands with XVectorLiteral nodes and add casts, so the argument loop sees the
        // converted operands.
        GenerateXVectorExpression.generateImplicitCastOperators(planningEnvironment, vContext, fNode);

        Class<?> clazz=fNode.getVectorClass();

        // CAST and XMLSERIALIZE hold their target type as an SQLDATATYPE child; it is removed so
        // it is not turned into an argument, since the return type was already taken from
        // getDataType.
        if( node.getType()==SQLNodeTypeEnum.SQLCAST ||
                (node.getType()==SQLNodeTypeEnum.SQLFUNCTION && ((SQLFunction)node).getSubType()==SQLFunction.SubType.XMLSERIALIZE) )
        {
            node.getFirstChildByType(SQLNodeTypeEnum.SQLDATATYPE).extract();
        }
        // The first child of EXTRACT is detached so that only the remaining operands become
        // arguments.
        if( node.getType()==SQLNodeTypeEnum.SQLEXTRACT )
        {
            node.getChild(0).detach();
        }
        // These current-time functions may carry one optional child; it is detached when present,
        // so the expression can end up with no arguments at all.
        if( node.getType()==SQLNodeTypeEnum.SQLFUNCTION &&
                (((SQLFunction)node).getSubType()==SQLFunction.SubType.CURRENT_TIME ||
                        ((SQLFunction)node).getSubType()==SQLFunction.SubType.CURRENT_TIMESTAMP ||
                        ((SQLFunction)node).getSubType()==SQLFunction.SubType.LOCALTIME ||
                        ((SQLFunction)node).getSubType()==SQLFunction.SubType.LOCALTIMESTAMP) )
        {
            if(node.getNumberChildren()>0)
                node.getChild(0).detach();
        }

        int nChildren = node.getNumberChildren();
        // A LIKE with only two children gets one extra argument slot that the loop never fills, so
        // it stays null; for example, two children give an array of length 3 with arguments[2] ==
        // null.
        if(node.getType()==SQLNodeTypeEnum.SQLLIKE&&nChildren==2)
            nChildren++;

        Object[] arguments = new Object[nChildren];
        IXQEQueryNode[] children = node.getChildren();
        // Each child becomes one argument by position. Every branch except the last detaches the
        // child and keeps only its value, while an already vectorized operand stays attached and
        // is passed by its output column number.
        for(int i=0;i<children.length;i++)
        {
            IXQEQueryNode child=children[i];
            if(child.getType()==SQLNodeTypeEnum.SQLNULL)
            {
                // An SQL NULL operand becomes a null argument.
                child.detach();
                arguments[i]=null;
            }
            else
            if(child.getType()==SQLNodeTypeEnum.SQLOPTION)
            {
                arguments[i]=((SQLOption)child.detach()).getValue();
            }
            else
            if(child.getType()==SQLNodeTypeEnum.SQLFORMAT)
            {
                arguments[i]=((SQLFormat)child.detach()).getValue();
            }
            else
            if(child.getType()==SQLNodeTypeEnum.SQLLITERAL)
            {
                arguments[i]=XVectorContext.getObjectForLiteral((SQLLiteral)child.detach());
            }
            else
            if(child.getType()==SQLNodeTypeEnum.SQLFID)
            {
                // A column reference is passed as its virtual column number.
                arguments[i]=((SQLFid)child.detach()).getVirtualColumnNo();
            }
            else
            if(child.getType()==SQLNodeTypeEnum.SQLVALUELIST)
            {
                // A value list becomes an int array of column numbers; every entry must be an
                // SQLFid, or the cast fails.
                int[] valuesInList = new int[child.getNumberChildren()];
                for (int j = 0; j < child.getNumberChildren(); j++)
                {
                    valuesInList[j] = ((SQLFid)child.getChild(j)).getVirtualColumnNo();
                }
                child.detach();
                arguments[i]=valuesInList;
            }
            else
            if (child.getType() == XNodeTypeEnum.XVECTORLITERAL && node.getType() == SQLNodeTypeEnum.SQLNULLIF)
            {
                // Only for NULLIF is a vector literal, such as one made from a decimal literal by
                // the cast step, passed as its stored value.
                arguments[i]=((XVectorLiteral)child.detach()).getValue();
            }
            else
            {
                // Any other child must already be an XVectorExpression; otherwise this cast
                // throws.
                arguments[i]=((XVectorExpression)child).getColumnNo();
            }
        }

        // MAP is the default and computes a value per row; SELECT is used when
        // getAncestorOfTypeWithAnchor finds a filter or nested-loops join ancestor, with a value
        // list as the anchor.
        VectorOp vectorOp=VectorOp.MAP;

        if( fNode.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLVALUELIST)!=null ||
            fNode.getAncestorOfTypeWithAnchor(QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN, SQLNodeTypeEnum.SQLVALUELIST)!=null )
        {
            vectorOp=VectorOp.SELECT;
        }

        XVectorExpression vExpr = XVectorContext.createVectorExpression(planningEnvironment,
                                                                  vContext,
                                                                  clazz,
                                                                  vectorOp,
                                                                  returnType,
                                                                  arguments);
        // Only CAST carries its on-error policy over to the vector expression.
        if( node.getType()==SQLNodeTypeEnum.SQLCAST )
        {
            vExpr.setOnErrorPolicy(((SQLAbstractFunction)node).getOnErrorPolicy());
        }

        // For IS NULL, BETWEEN and LIKE, a direct NOT parent is extracted from the tree, so the
        // negation no longer appears as a separate logical node above the new expression.
        if( node.getType()==SQLNodeTypeEnum.SQLISNULL ||
            node.getType()==SQLNodeTypeEnum.SQLBETWEEN ||
            node.getType()==SQLNodeTypeEnum.SQLLIKE )
        {
            IXQEQueryNode parent=node.getParent();
            if( parent.getType()==SQLNodeTypeEnum.SQLLOGICAL &&
                    ((SQLLogical)parent).getSubType()==SQLLogical.SubType.NOT )
            {
                parent.extract();
            }
        }
        // The new vector expression takes the place of the original node in the tree.
        node.exchange(vExpr, true);
    }

    /**
     * Determine if the given function has any variant type arguments.
     *
     * @param argumentTypes Argument types of a function.
     * @return True if any of the arguments are variant; false, otherwise.
     */
    static private boolean hasVariantArguments(IDataType[] argumentTypes)
    {
        // Scanning stops at the first variant argument; an empty array gives false.
        boolean result = false;

        for ( int i = 0; (i<argumentTypes.length) && (!result); i++ ) {
            result = (argumentTypes[i].getCCLTypeCode() == DataTypeCode.CCLDTYPEVARIANT) ;
        }

        return result;
    }

    /**
     * Generates casts for the operands of the function so that the operand
     * types fit the types used by the vectorized operator. Decimal literals
     * are converted into vector literals stored in a newly allocated output column.
     *
     * @param planningEnvironment
     * @param vContext Vector context, to provide the correct output column.
     * @param fNode Function to change its operand types.
     */
    static private void generateImplicitCastOperators(IPlanningEnvironment planningEnvironment,
                                               XVectorContext vContext,
                                               SQLAbstractFunction fNode)
    {
        // Only value expressions, comparisons, NULLIF and IS DISTINCT FROM get implicit casts; all
        // other node types keep their operands as they are.
        if (fNode.getType() != SQLNodeTypeEnum.SQLVALUEEXPRESSION &&
            fNode.getType() != SQLNodeTypeEnum.SQLCOMPARISON &&
            fNode.getType() != SQLNodeTypeEnum.SQLNULLIF &&
            fNode.getType() != SQLNodeTypeEnum.SQLISDISTINCTFROM)
        {
            return;
        }

        XQENodeFactory factory = planningEnvironment.getNodeFactory();
        IXQEQueryNode[] children = fNode.getChildren();
        IDataType[] argTypes = fNode.getParameterTypes();
        IDataType returnType = fNode.getDataType();

        // With a decimal result, every operand not exactly equivalent to the result type is
        // converted to it. For example, an integer operand of a decimal addition is cast to the
        // result's precision and scale.
        if (returnType.isDecimal())
        {
            // generate explicit casts to keep the accuracy of the result.
            int i = 0;
            // The index i keeps argTypes aligned with children, so both arrays must have the same
            // length and order.
            for (IXQEQueryNode child : children)
            {
                // Check if this operand item needs to be changed
                if (!argTypes[i].exactlyEquivalent(returnType))
                {
                    // Check if the operand is a literal. If it is, the value is casted and 
                    // stored in a virtual column. The literal is replaced by an expression 
                    // node that outputs into that column.
                    if (child.getType() == SQLNodeTypeEnum.SQLLITERAL)
                    {
                        Value value = ((SQLLiteral) child).getValue();
                        // The literal is rescaled to the result's precision and scale at planning
                        // time, so no runtime cast is needed for it.
                        BigDecimal decimalValue = value.getBigDecimal(returnType.getPrecision(),
                                                                      returnType.getScale());

                        // A fresh column is allocated in the shared vector context. The new
                        // literal node records that column and the converted value, and it
                        // replaces the SQL literal in place.
                        int outputColumnNo = vContext.allocateOutputColumn(returnType);
                        XVectorLiteral vExpr = (XVectorLiteral)factory.createNode(XNodeTypeEnum.XVECTORLITERAL);
                        vExpr.setDataType(returnType);
                        vExpr.setValue(outputColumnNo, decimalValue); 
                        child.exchange(vExpr);
                    }
                    else
                    {
                        // The cast implementation class is chosen from the source and target
                        // types.
                        Class<?> castClass = SQLCast.getVectorClass(argTypes[i], returnType);
                        XVectorContext.generateCast(planningEnvironment, vContext, children[i], castClass, returnType);
                    }
                }
                i++;
            }
        }
        else if (fNode.getType() != SQLNodeTypeEnum.SQLCOMPARISON &&
                 fNode.getType() != SQLNodeTypeEnum.SQLISDISTINCTFROM)
        {
            if (fNode.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION &&
                ((SQLValueExpression)fNode).getSubType() == SQLValueExpression.SubType.CONCATENATE)
            {
                // generate implicit text casting.
                int i = 0;
                for (IDataType dataType : argTypes)
                {
                    if (!dataType.isTextType())
                    {
                        Class<?> castClass = SQLCast.getVectorClass(argTypes[i], returnType);
                        XVectorContext.generateCast(planningEnvironment, vContext, children[i], castClass, returnType);
                    }
                    i++;
                }
            }
            else
            {
                // generate implicit casts decimal -> double casts
                int i = 0;
                // For example, a value expression with a double result and a decimal operand gets
                // an XVectorCastDecimalToDouble on that operand.
                for (IDataType dataType : argTypes)
                {
                    if (dataType.isDecimal())
                        XVectorContext.generateCast(planningEnvironment, vContext, children[i], XVectorCastDecimalToDouble.class, DataTypeFactory.getDoubleType());
                    i++;
                }
            }
        }
        else
        {
            // generate implicit casts decimal <-> decimal casts with different parameters,
            // using the type compatible with both operands.
            if ((argTypes[0].isDecimal() || argTypes[1].isDecimal()) &&
                !argTypes[0].exactlyEquivalent(argTypes[1]))
            {
                IDataType dType = DataTypeComparator.getCompatibleType(argTypes[0], argTypes[1]);
                for (int i = 0; i < children.length; i++)
                {
                    // Check if this operand item needs to be changed
                    if (!argTypes[i].exactlyEquivalent(dType))
                    {
                        Class<?> castClass = SQLCast.getVectorClass(argTypes[i], dType);
                        XVectorContext.generateCast(planningEnvironment, vContext, children[i], castClass, dType);
                    }
                }
            }
        }
    }

    /**
     * Checks that the expression is not in a table value constructor.
     *
     * @param node IXQEQueryNode
     * @param environment
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Status is true only when no table-value-constructor ancestor exists; both outcomes are
        // traced.
        boolean status = ( node.getAncestorOfType(SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR) == null );

        if( status )
            traceQueryCondition(status, "Expression is not in a table value constructor.", trace);
        else
            traceQueryCondition(status, "Expression is in a table value constructor.", trace);

        return status;
    }

}
