/*
 * Replaces a group-by that has no grouping list with a simple vectorized group-by holding the
 * output expressions and the aggregate functions. apply swaps every set function in the output
 * list for a column reference numbered by its position, collects the set functions in that order,
 * reparents the output expressions to the new node, and gives the node a fresh context with one
 * column per output. passesNodeCondition checks there is no grouping list and no column reference
 * outside aggregates.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPGroupBy;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorColumn;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSimpleGroupBy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

import java.util.List;

/**
 * An {@link com.norbevia.xqe.transformation.Transformation}that generates a
 * {@link com.norbevia.xqe.runtree.relational.vectorization.XVectorSimpleGroupBy}
 * operator.
 * 
 */
public class GenerateXVectorSimpleGroupBy extends RQEVectorTransformation
{
    /**
     * Constructor.
     */
    public GenerateXVectorSimpleGroupBy()
    {
        mName = "Generate XVectorSimpleGroupBy node.";
        mTypes = new int[] { QEPNodeTypeEnum.QEPGROUPBY };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env)
    {
        XQENodeFactory factory = env.getNodeFactory();

        XVectorSimpleGroupBy xNode = (XVectorSimpleGroupBy)factory.createXNode(XNodeTypeEnum.XVECTORSIMPLEGROUPBY);

        // Child 1 is the output value list whose expressions become the new node's outputs.
        SQLValueList vList = (SQLValueList)node.getChild(1);

        IXQEQueryNode[] origOutputList = vList.getChildren();

        // The set functions are gathered in order, and that order fixes both their slot in the
        // function list and the column each one's result occupies.
        List<IXQEQueryNode> setFunctionList = vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XSETFUNCTION, false);

        XVectorSetFunction[] functionList = new XVectorSetFunction[setFunctionList.size()];
        setFunctionList.toArray(functionList);

        // Replace each set function with a column reference to its result.
        for (int i = 0; i < functionList.length; i++)
        {
            XVectorColumn xColumn = (XVectorColumn)factory.createXNode(XNodeTypeEnum.XVECTORCOLUMN);
            xColumn.setContextNo(0);
            // Set function i is read through column i of context 0; with SUM(a) and COUNT(*) in
            // the output, SUM is column 0 and COUNT column 1.
            xColumn.setColumnNo(i);
            xColumn.setDataType(functionList[i].getDataType());
            functionList[i].exchange(xColumn);
            IXQEQueryNode parent = xColumn.getParent();
            // The removed set function keeps a parent link to the spot where its column reference
            // now sits.
            functionList[i].setParent(parent);
        }

        node.detachChild(vList);

        XVectorExpression[] outputList = new XVectorExpression[vList.getNumberChildren()];

        // The copy comes after the exchanges, so the output list holds the column references in
        // place of the set functions.
        System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren());

        // All of the expressions in the output list get the new node as parent.
        for (int i = 0; i < origOutputList.length; i++)
        {
            // origOutputList was read before the exchanges, so for a top-level set function this
            // entry is the function itself rather than its column reference.
            origOutputList[i].setParent(xNode);
        }

        xNode.setOutputList(outputList);
        xNode.setFunctionList(functionList);

        // The new context is sized to the number of output expressions.
        xNode.setVectorizationContext(new XVectorContext(outputList.length));

        // Exchange the new node for the VX node.
        node.exchange(xNode, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
                                       IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        SQLValueList vList = (SQLValueList)node.getChild(1);

        // This implementation is enabled only when there is not a "by list"
        List<IXQEQueryNode> nonGroupingColumnList = vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XVECTORCOLUMN, new int[]{XNodeTypeEnum.XSETFUNCTION, XNodeTypeEnum.XSEARCH});

        // Both tests must pass: an explicit grouping list, or any column reference found outside
        // set functions and searches, rules out the simple operator.
        boolean status = ((QEPGroupBy)node).getGroupByList() == null && nonGroupingColumnList.size() == 0;

        if (status)
        {
            traceQueryCondition(status, "Simple vectorized group by operator can be generated.", trace);
        }
        else
        {
            traceQueryCondition(status,
                                "Simple vectorized group by operator cannot be generated.", trace);
        }

        return status;
    }
}
