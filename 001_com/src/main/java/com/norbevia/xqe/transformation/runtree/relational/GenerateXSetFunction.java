/*
 * Converts a non-windowed aggregate into an XSetFunction run-tree node in pass 7. apply derives
 * argument types from the already-converted children and resolves the set function by name, types
 * and the UDF flag. It copies the distinct flag and any comparator found below the aggregate, then
 * exchanges the node. The node and query conditions keep windowed aggregates and vectorized
 * contexts out.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.ISetFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XValueComparator;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.List;

public final class GenerateXSetFunction extends RQETransformation {
    public GenerateXSetFunction() {
        mName = "Generate XSetFunction node.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
    }


    /**
     * Each child is cast to IXExpression, so the children must already be run-tree expressions
     * when this runs.
     */
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment planningEnvironment) {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        SQLAggregate fNode = (SQLAggregate)node;
        int nChildren = fNode.getNumberChildren();
        XSetFunction xNode = (XSetFunction)nodeFactory.createXNode(XNodeTypeEnum.XSETFUNCTION);
        IDataType[] argumentTypes = new IDataType[nChildren];

        for (int i = 0; i < nChildren; i++) {
            // A value-list child contributes the type of its first element only. Children [value
            // list(a, b), c] give types [type of a, type of c].
            if(fNode.getChild(i) instanceof SQLValueList)
            {
                argumentTypes[i] = ((IXExpression)fNode.getChild(i).getChild(0)).getDataType();
            }
            else
            {
                argumentTypes[i] = ((IXExpression)fNode.getChild(i)).getDataType();
            }
        }

        // A null result means no function matched this name and these argument types.
        ISetFunction function = (ISetFunction)FunctionManager.getFunction(fNode.getFunctionName(), argumentTypes, fNode.isUdf());

        if (null == function) {

            List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
            messageContext.add(node);

            // The message key depends on the UDF flag: a missing user-defined aggregate gets a
            // not-found message, while a built-in gets the unsupported-function message.
            if (fNode.isUdf()) {
                XQEMessage message = new XQEMessage(XQEMessageKeys.UDF_AggregateFunctionNotFound,
                                                    fNode.getFunctionName(), messageContext);
                throw new XQEOlapUnsupportedQueryException(message);
            } else {
                XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFunction,
                                                    fNode.getFunctionName(), messageContext);
                throw new XQEOlapUnsupportedQueryException(message);
            }
        }

        // Only the first XValueComparator descendant is used, and the search uses the false
        // argument passed here.
        XValueComparator xComparator =
            (XValueComparator)fNode.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XVALUECOMPARATOR, false);

        // Without a comparator descendant the function keeps whatever comparator it already has.
        if (xComparator != null) {
            function.setComparator(xComparator.getComparator());
        }

        // The distinct flag is copied so the function knows whether to drop duplicate values.
        function.setDistinct(fNode.isDistinct());
        xNode.setFunction(function);
        // The result type is computed from the same argument types used for resolution.
        xNode.setDataType(function.getResultDataType(argumentTypes));
        node.exchange(xNode, true);
    }

    /**
     *      Passes unless an enclosing value decoration is vectorized.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        // A missing decoration ancestor counts as not vectorized, so the node passes.
        boolean status = valueDecorationNode == null || !valueDecorationNode.isVectorized();

        if (status) {
            this.traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        } else {
            this.traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        }

        return status;
    }


    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        IXQEQueryNode[] windows = node.getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);
        // Any window child makes the aggregate a windowed one and rejects it here, however many
        // windows there are.
        boolean status = windows.length == 0;

        if (status) {
            this.traceQueryCondition(status, " The function is a standard aggregate", trace);
        } else {
            this.traceQueryCondition(status, " The function is windowed aggregate", trace);
        }

        return status;
    }
}
