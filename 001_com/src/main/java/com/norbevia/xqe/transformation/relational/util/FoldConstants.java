/*
 * Evaluates constant expressions while the query is being planned and replaces each one with a
 * literal holding its value. Nodes are visited bottom-up with no limit on iterations, so nested
 * constants fold first and their parents can then fold too. passesNodeCondition checks the
 * governors, the two folding flags, whether the expression can be executed, and the
 * integer-division-on-DECFLOAT exclusion. apply executes the expression in a new data context and
 * exchanges the node for the literal. The shared state is the flag property that apply sets on
 * every attempt.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;

/**
 * FoldConstants transformation (RQE)
 * 
 * Condition : A function's (e.g. CAST, COALESCE), value expression, comparison
 * between literals can be evaluated to a single value.
 * 
 * FoldConstant can be run several times.
 */

public class FoldConstants extends RQETransformation
{
    /**
     * This flag is only read here: a node that carries it as TRUE is never folded.
     */
    public static final String PROP_BOOLEAN_FOLDING_APPLIED = "foldingApplied";
    /**
     * apply sets this flag on every attempt, whether folding succeeds, returns null or throws. The
     * condition then rejects the node, so each node is tried at most once even with unlimited
     * iterations.
     */
    public static final String PROP_BOOLEAN_PREOPTIMIZER_FOLDING_APPLIED = "preOptimizerFoldingApplied";

    public FoldConstants()
    {
        mName = "FoldConstants.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        // initialize is protected and is called from the constructor, so a subclass can override
        // it to use other passes and node types.
        initialize();
    }

    protected void initialize()
    {
        mPassNumbers = new int[] {
                5,
                15
        };

        mTypes = new int[] {
                SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLBETWEEN, SQLNodeTypeEnum.SQLEXTRACT, SQLNodeTypeEnum.SQLFUNCTION, SQLNodeTypeEnum.SQLIN, SQLNodeTypeEnum.SQLLOGICAL, SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR,
                SQLNodeTypeEnum.SQLTRIM, SQLNodeTypeEnum.SQLLIKE, SQLNodeTypeEnum.SQLVALUEEXPRESSION, SQLNodeTypeEnum.SQLNULLIF, SQLNodeTypeEnum.SQLCOALESCE, SQLNodeTypeEnum.SQLOVERLAPS, SQLNodeTypeEnum.SQLISDISTINCTFROM
        };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // A fresh context is built on each call from the execution environment.
        XDataContext context = new XDataContext(null, environment.getExecutionEnvironment());
        try
        {
            Value value = (Value) ((SQLExpression) node).execute(context);
            // A null result means there is nothing to fold, and the finally block still marks the
            // node.
            if (value == null)
                return;
            SQLLiteral literal = (SQLLiteral) factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
            // a null JSON_VALUE result is replaced with a plain null value
            if (value.isNull() && (node.getType() == SQLNodeTypeEnum.SQLFUNCTION))
            {
                // For JSON_VALUE, the null result is replaced by a new null value from
                // DataValueFactory. Null results from any other function are kept as they were
                // returned.
                if (((SQLFunction) node).getSubType() == SQLFunction.SubType.JSON_VALUE)
                {
                    Value nullValue = DataValueFactory.createNullValue();
                    literal.setValue(nullValue);
                }
                else
                {
                    literal.setValue(value);
                }
            }
            else
                literal.setValue(value);
            node.exchange(literal, false);
        }
        catch (Exception e)
        {
            // folding failed; the node is left unchanged
            return;
        }
        finally
        {
            // This runs on the success, null and exception paths alike. After a successful
            // exchange it marks the node that was replaced, not the new literal.
            node.setPropertyValue(PROP_BOOLEAN_PREOPTIMIZER_FOLDING_APPLIED, Boolean.TRUE);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // Work counts as local when there is no query-block ancestor or the block is not foreign,
        // and this decides how isExecutable judges the node.
        boolean localProcessing = ((qBlock == null) || !(qBlock.isForeign()));
        Governors governors = node.getGovernors();
        // Null governors allow folding by default. Either folding flag set to TRUE blocks it.
        boolean status = (((governors == null) || governors.getConstantFolding())) && (node.getPropertyValue(PROP_BOOLEAN_FOLDING_APPLIED) != Boolean.TRUE)
                && (node.getPropertyValue(PROP_BOOLEAN_PREOPTIMIZER_FOLDING_APPLIED) != Boolean.TRUE) &&
                ((SQLExpression) node).isExecutable(localProcessing) &&
                // integer division on a DECFLOAT connection is not folded
                !integerDivisionOnDecFloat(node, environment);

        if (status)
            traceQueryCondition(status, "Constant folding can be performed.", trace);
        else
            traceQueryCondition(status, "Constant folding cannot be performed.", trace);
        return status;
    }

    /**
     * Returns true only for a value-expression DIVIDE whose two operand types are both integers,
     * and only when the first relational data source found has a connection string that contains
     * the DECFLOAT setting, compared without regard to case.
     */
    private boolean integerDivisionOnDecFloat(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // Check to see if we are an integer divide on a DECFLOAT connection
        if (!(node instanceof SQLValueExpression))
            return false;

        if (((SQLValueExpression) node).getSubType() == SQLValueExpression.SubType.DIVIDE)
        {
            // Ok, we have a divide, now check parameter types
            IDataType[] operDataTypes = ((SQLValueExpression) node).getParameterTypes();
            // The rule needs exactly two parameter types, both integer. For example, 7 / 2 on two
            // integer columns qualifies, while a division with a decimal operand does not.
            if ((operDataTypes.length == 2) && (operDataTypes[0].isInteger() && operDataTypes[1].isInteger()))
            {
                // Ok, we have integer data types, find a relational data source
                IDataSource theDataSource = null;
                // Data sources that are null or not relational are skipped, and the loop stops at
                // the first relational one.
                Collection<IDataSource> dataSources = SQLBinderUtil.getDataSources(environment.getRequestEnvironment(), node);
                for (IDataSource dataSource : dataSources)
                {
                    if ((dataSource != null) && (dataSource.isRelational()))
                    {
                        theDataSource = dataSource;
                        break;
                    }
                }
                // If we have found ourselves a data source and it is on a DECFLOAT connection we
                // return true
                if ((null != theDataSource) && (theDataSource.getDataSourceConnection().getConnectionString().toLowerCase().contains("ibmcognos.decfloat=true")))
                {
                    // A true result makes passesNodeCondition fail, so the division is not folded
                    // here.
                    return true;
                }
            }
        }
        // The method also returns false when the node is not a divide, the operands are not both
        // integers, no relational source is found, or the setting is absent.
        return false;
    }
}
