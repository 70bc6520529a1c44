package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Validate the number of projections of set operator, i.e. union/intersect/except. Right now, following cases are
 * identified: 1. Number of derived column list more than number of projections. 2. Number of derived column list less
 * than number of projections. It is allowed. But a nag message will be issued to indicate union/intersect/except of
 * queries with different number of columns has specific implications. 3. Left most query and right queries have
 * different number of projections.
 */
public class ValidateNumberOfProjectionsOfSetOperator extends RQPTransformation
{
    private static final String PROP_CHECK_NUMBER_OF_PROJECTED_ITEMS = "CheckNoOfProjItems";

    public ValidateNumberOfProjectionsOfSetOperator()
    {
        mName = "Validate the number of projection items in set operator";
        mPassNumbers = new int[] {
            45
        };
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLSETOPERATOR
        };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    public void apply(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        // The node is always a set operator because mTypes limits this pass to that node type; the
        // enclosing range variable supplies the name used in messages and the derived column list.
        SQLSetOperator setOperator = (SQLSetOperator)xqeQueryNode;
        SQLRangeVar rangeVar = (SQLRangeVar)setOperator.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
        String nm = rangeVar.getName();
        // A missing range variable name becomes an empty string so the error and warning messages
        // still get an argument.
        if (nm == null)
        {
            nm = "";
        }

        List<String> derivedColumnList = rangeVar.getDerivedColumnList();
        RQPQuery query = (RQPQuery)xqeQueryNode.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
        RQPProjectionList projList = query.getProjectionList();
        IXQEQueryNode[] children = projList.getChildren();
        // The check compares the derived column list with the projections of the left-most query
        // only; the loop below holds the other queries to that same count.
        if (derivedColumnList.size() != children.length)
        {
            // If it is too few items, error. Otherwise issue a warning
            if (derivedColumnList.size() > children.length)
            {
                // More derived column names than projected columns cannot be mapped, so planning
                // stops here.
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryOperationProjections, nm);
            }
            else
            {
                // Fewer names than columns is allowed; the warning is recorded on the execution
                // environment and planning continues.
                ExecutionEnvironment ee = xqePlanningEnvironment.getExecutionEnvironment();
                String nagMsg =
                    XQEMessages.getMessage(XQEMessageKeys.WRN_TooFewProjectionItems, XQEMessages.getCurrProductLocale(),
                        nm);
                ee.addNag(nagMsg);
            }
        }

        IXQEQueryNode[] setOpQueries = setOperator.getChildren();
        // Index 0 is the left-most query whose projection list was checked above, so the
        // comparison starts at 1.
        for (int i = 1; i < setOpQueries.length; i++)
        {
            RQPProjectionList projs1 = ((RQPQuery)setOpQueries[i]).getProjectionList();
            // A right-side query with no projection list is treated the same as one with a
            // different column count.
            if (projs1 == null || (projs1.getNumberChildren() != projList.getNumberChildren()))
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryOperationQueries, nm);
            }
        }

        // Marking the node makes passesNodeCondition skip it on later visits, so the checks and
        // warning run once per set operator.
        xqeQueryNode.setPropertyValue(PROP_CHECK_NUMBER_OF_PROJECTED_ITEMS, Boolean.TRUE);
    }

    public boolean passesNodeCondition(IXQEQueryNode xqeQueryNode, PlanningEnvironment xqePlanningEnvironment)
    {
        // If we already visited this node and we decided that it didn't need any work.
        // Then it will still not need any work in the future.
        Object property = xqeQueryNode.getPropertyValue(PROP_CHECK_NUMBER_OF_PROJECTED_ITEMS);
        if (property != null && ((Boolean)property) == Boolean.TRUE)
        {
            return false;
        }

        // Only set operators that have a query child are validated; the top-level set operator has
        // none and is skipped.
        if (!xqeQueryNode.hasChildOfType(RQPNodeTypeEnum.RQPQUERY))
        {
            // The setoperator is the top level setoperator, skip its processing.
            return false;
        }
        return true;
    }
}
