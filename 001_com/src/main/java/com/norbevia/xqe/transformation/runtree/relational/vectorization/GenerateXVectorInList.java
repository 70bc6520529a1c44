/*
 * Replaces an IN predicate over a literal value list with a vectorized IN expression.
 * passesNodeCondition accepts only IN nodes whose second child is a value list. apply folds a
 * directly enclosing NOT into a notIn flag and uses the nearest non-logical ancestor to decide
 * whether the expression filters rows or maps to a boolean column. It then reads the tested column
 * number and the literal values, and builds the expression in the vector context of the enclosing
 * dataflow node.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.VectorOp;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.IVectorInList;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This transformation creates a XVectorInList for IN predicates.
 */
public final class GenerateXVectorInList extends RQEVectorTransformation {

    /**
     * Default constructor.
     */
    public GenerateXVectorInList() {
        mName = "Generate vectorized IN predicate.";
        mTypes = new int[]{
                   SQLNodeTypeEnum.SQLIN
                 };
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {
        SQLAbstractFunction fNode;
        boolean notIn;
        
        fNode = (SQLAbstractFunction)node;
        
        notIn = false;
        IXQEQueryNode parent = node.getParent();
        // Only the immediate parent is checked, so NOT x IN (...) becomes one expression with
        // notIn set; the NOT node is removed from the tree, which is why the parent is looked up
        // again below.
        if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
                ((SQLLogical)parent).getSubType() == SQLLogical.SubType.NOT) {
            notIn = true;
            parent.extract();
        }
        
        // To determine whether this expression is present in a filter or project operator, 
        // we first find the first parent node that is not a logical operator (AND, OR, NOT).
        // If this is the filter operator, a select expression is created, otherwise a map
        // expression is created.
        parent = node.getParent();
        while (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) {
            parent = parent.getParent();
        }

        boolean isFilter;
        // For example, a IN (1, 2) AND b > 0 in a filter climbs past the AND to the filter node
        // and yields SELECT, while the same predicate under a projection yields MAP.
        isFilter = parent.getType() == SQLNodeTypeEnum.SQLFILTER;

        // The context comes from the nearest dataflow ancestor, so this expression draws on the
        // same context as the other expressions converted under that operator.
        IVectorContext dfNode = (IVectorContext)node.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);
        XVectorContext vContext = dfNode.getVectorizationContext();

        Class<?> vClass = fNode.getVectorClass();
        Object[] arguments = new Object[2];
        
        IXQEQueryNode[] children = fNode.getChildren();
        IValueExpression exprNode = (IValueExpression)children[0];
        // A tested column that is still a plain field reference is detached and its virtual column
        // number used; an already converted child supplies its own column number instead.
        if (exprNode.getType() == SQLNodeTypeEnum.SQLFID) {
            // The expression is not vectorized yet.
            arguments[0] = ((SQLFid)exprNode.detach()).getVirtualColumnNo();
        } else {
            arguments[0] = ((XVectorExpression)exprNode).getColumnNo();
        }

        IDataType dataType = exprNode.getDataType();

        IXQEQueryNode vList = children[1].detach();
        Object[] valuesInList = new Object[vList.getNumberChildren()];
        for (int i = 0; i < vList.getNumberChildren(); i++) {
            SQLLiteral literalNode = (SQLLiteral)vList.getChild(i);
            // For example, a numeric column tested against the text literal '5' gets that literal
            // retyped to the column's type and its value reset from the string, so the list values
            // are converted with the column's type.
            if (dataType.isNumeric() && literalNode.getDataType().isTextType()) {
                // The values in the list should be interpreted as the same type.
                literalNode.setDataType(dataType);
                literalNode.setValue(literalNode.getValue().getString());
            }
            valuesInList[i] = XVectorContext.getObjectForLiteral(literalNode);
        }
        arguments[1] = valuesInList;

        VectorOp vectorOp;
        if (isFilter) {
            vectorOp = VectorOp.SELECT;
        } else {
            vectorOp = VectorOp.MAP;
        }
        // The expression always has boolean type; the arguments carry the column number first and
        // the array of converted list values second.
        IVectorInList vInList = (IVectorInList)XVectorContext.createVectorExpression(
                                                    env, vContext, vClass, vectorOp, 
                                                    DataTypeFactory.getBooleanType(), arguments);

        vInList.setNotIn(notIn);
        node.exchange(vInList, true);
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment env) {
        final XQETrace trace = env.getTrace();

        // Any other kind of second child makes the rule not apply.
        boolean status = node.getChild(1).getType() == SQLNodeTypeEnum.SQLVALUELIST;
        if (status) {
            traceNodeCondition(status, "SQLIn node can be converted to an XVectorInList operator.", trace);
        } else {
            traceNodeCondition(status, "The second child is not of type SQLValueList.", trace);
        }
        return (status);
    }
}
