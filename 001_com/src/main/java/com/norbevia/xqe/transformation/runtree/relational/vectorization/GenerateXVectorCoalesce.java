/*
 * Rewrites a COALESCE call into one vector expression that applies the function's vector class as
 * a MAP operation. apply collects one input column number per argument from the SQLValueList at
 * child 0, takes the vectorization context from the nearest data-flow ancestor, builds the
 * expression through XVectorContext.createVectorExpression and exchanges it for the function node.
 * Each argument must already be either a field or a vectorized expression when this runs.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.VectorOp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/*
 * This transform replaces the COALESCE function with a vector expression
 * that uses the function's vector class as a MAP operator over the
 * column numbers of its arguments.
 */
public final class GenerateXVectorCoalesce extends RQEVectorTransformation {
    /**
     * Constructor:
     * <ul>
     * <li>mName: Defauls to - "Generate vectorized COALESCE operator."
     * <li>mTypes: Defauls to - the COALESCE node type
     * </ul>
     */
    public GenerateXVectorCoalesce() {
        mName = "Generate vectorized COALESCE operator.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLCOALESCE, };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        SQLAbstractFunction functionNode = (SQLAbstractFunction)node;
        // The enclosing data-flow ancestor must implement IVectorContext, or this cast throws; its
        // context is the one the new expression is created in.
        IVectorContext vectorContextNode = (IVectorContext) node.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        
        XVectorContext vContext = vectorContextNode.getVectorizationContext();
        IDataType returnType = functionNode.getDataType();
        Class<?> vectorClass = functionNode.getVectorClass();
        SQLValueList vList = (SQLValueList)node.getChild(0);

        int i = 0;
        int[] valuesInList = new int[vList.getNumberChildren()];
        // Each argument fills exactly one slot, in argument order. A field gives its virtual
        // column number and is detached. Any other argument must already be an XVectorExpression
        // and gives its output column, or the cast throws. For COALESCE(a, b) with a at column 3
        // and b at column 7, the array is {3, 7}.
        for (IXQEQueryNode child : vList.getChildren()) {
            if (child.getType() == SQLNodeTypeEnum.SQLFID) {
                valuesInList[i++] = ((SQLFid)child.detach()).getVirtualColumnNo();
            }
            else {
                valuesInList[i++] = ((XVectorExpression)child).getColumnNo();
            }
        }
        
        // The column array is the only argument passed on to createVectorExpression.
        Object[] arguments = new Object[] {valuesInList};
        XVectorExpression vExpr
            = XVectorContext.createVectorExpression(env,
                                                    vContext,
                                                    vectorClass,
                                                    VectorOp.MAP,
                                                    returnType,
                                                    arguments);
        vList.extract();
        node.exchange(vExpr, true);
    }    
}
