/*
 * Gives each SQL parameter node a data type during a bottom-up pass and keeps the request's shared
 * Parameters registry in step with it. passesNodeCondition picks input-only parameters whose type
 * is still missing, either on the node or on the registered parameter of the same name. apply then
 * copies the type already recorded for that name, or infers one from the parent node and records
 * it in both places. Because the registry is kept per request, the first parameter of a given name
 * that gets typed fixes the type that later parameters with that name reuse.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class BindSQLParameter
    extends RQETransformation
{
    public BindSQLParameter() {
        this(3);
    }

    /**
     * Limits the transformation to SQLPARAMETER nodes in the single given pass, visited bottom-up.
     */
    public BindSQLParameter(int passNumber) {
        mName         = "Bind SQLParameter";
        mMode         = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers  = new int[] { passNumber };
        mTypes        = new int[] { SQLNodeTypeEnum.SQLPARAMETER };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        SQLParameter sqlParam = (SQLParameter) node;
        IDataType dataType = null;
        IRequestEnvironment requestEnv = environment.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        String name = sqlParam.getName();
        Parameter envParam = parameters.getParameter(name);
        // A name the request does not know yet gets an untyped Parameter registered, so the type
        // chosen below is stored for later parameters with the same name.
        if (null == envParam) {
            envParam = new Parameter(name);
            parameters.addParameter(name, envParam);
        }
        // A type already recorded for the name takes priority over inference, and the registry is
        // left as it is.
        if (envParam.getDataType() != null)
        {
            sqlParam.setDataType(envParam.getDataType());
        }
        else
        {
            IXQEQueryNode parent = node.getParent();
            switch (parent.getType())
            {
            // An operand of a cast does not take a sibling's type; character is used.
            case SQLNodeTypeEnum.SQLCAST:
                dataType = DataTypeFactory.getCharType();
                break;
            // For a parent whose children are [parameter, column], index 0 is skipped and the
            // column's type at index 1 is used; the cast below requires that sibling to be a
            // SQLQueryNode.
            default:
                // Only the first child of the parent other than the parameter itself is consulted.
                for (int i=0; i<parent.getNumberChildren(); ++i)
                {
                    IXQEQueryNode child = parent.getChild(i);
                    if (child == node)
                        continue;
                    dataType = ((SQLQueryNode)child).getDataType();
                    break;
                }
            }
            // A parent with no other children, or a first sibling without a type, also falls back to
            // character, so a bound parameter never keeps a null type.
            if (dataType == null)
                dataType = DataTypeFactory.getCharType();
            // Registry and node get the same type, so this node no longer passes the condition
            // below.
            envParam.setDataType(dataType);
            sqlParam.setDataType(dataType);
        }
    }

    // The parameter has not been bound yet.
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        SQLParameter param = (SQLParameter) node;
        // Parameters under a SQLCALL are marked for parameterized SQL every time the condition is
        // evaluated, whatever it returns.
        if (param.getParent().getType() == SQLNodeTypeEnum.SQLCALL)
            param.setUseParameterizedSQL(true);
        IRequestEnvironment requestEnv = environment.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        boolean status = false;
        // Out and in-out parameters never pass, so they are never typed here.
        if (!(param.isOutParameter() || param.isInOutParameter())) {
            String name = param.getName();
            Parameter envParam = parameters.getParameter(name);
            // Passes when the node has no type, or when a registered parameter of that name has
            // none; an unregistered name with a typed node does not pass.
            status = ((envParam != null && envParam.getDataType() == null) ||
                       param.getDataType() == null) ? true : false;
        }

        if (status)
            super.traceQueryCondition(status,"Query block has not been bound.",trace);
        else
            super.traceQueryCondition(status,"Query block has been bound.",trace);

        return status;
    }
}
