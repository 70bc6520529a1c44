/*
 * Resizes SQLCast nodes flagged with the needToAdjustToVarcharSize property to a VARCHAR or
 * NVARCHAR of a computed length, in rewrite pass 1. passesQueryCondition picks only flagged casts.
 * apply takes the length from the data source capabilities, then lets the JDBC connection's
 * maximum varchar size override or bound it, and logs the choice. It halves the length for
 * NVARCHAR, may wrap the operand in SUBSTRING(operand, 1, length), sets the target type, and
 * clears the flag.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.ConnectionUtil;

/**
 * Wrap clobs with SUBSTRING function, and rewrite SQLCast nodes to the varchar size
 * determined from the data source capabilities and connection properties.
 */
public class RewriteCastClobToVarchar extends RQETransformation
{
    /**
     * Used when there is no data source, and as the cap when the connection's maximum varchar size
     * is below it.
     */
    private static final int DEFAULT_VARCHAR_LENGTH = 1024;

    public RewriteCastClobToVarchar()
    {
        mName        = "RewriteCastClobToVarchar";
        mPassNumbers = new int[] {1};
        mTypes       = new int[] {SQLNodeTypeEnum.SQLCAST};
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env)
    {
        XQENodeFactory factory = env.getNodeFactory();

        // Assumes the cast sits inside a query block; the result is used without a null check.
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource ds = qBlock.getDataSource();

        int maxVarcharSize = DEFAULT_VARCHAR_LENGTH;
        String msgToLog = new String();
        // Defaults to true, so without capabilities the operand is always truncated with
        // SUBSTRING.
        boolean needToAddSubstring = true;
        boolean canCastToNVarchar = false, shouldCastToNVarchar = false;
        if (ds != null) {
            IExecutionEnvironment execEnv = env.getExecutionEnvironment();
            // The connection is borrowed from the pool only to read its settings and is handed
            // back at the end of this block.
            IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(execEnv, ds);
            if (ds.getCapabilities() != null) {
                // Replaces the 1024 default with the vendor's capability value.
                maxVarcharSize = ds.getCapabilities().getIntegerValue(
                        "limits.castClobToVarcharMaxSize");
                needToAddSubstring = !ds.getCapabilities().getBooleanValue("supports.castClobToVarcharWithoutSubstring");
                canCastToNVarchar = ds.getCapabilities().getBooleanValue("dataType.nvarchar");
                /* Log the varchar size that is used for casting clobs. */
                msgToLog = "The varchar size " + maxVarcharSize
                         + " will be used for casting clobs to varchar, as per the "
                         + "limits.castClobToVarcharMaxSize"
                         + " property for database vendor '" + ds.getType() + "'.";
            }
            AbstractConnection conn = (AbstractConnection) pooledConnection.getConnection();
            if (conn instanceof JDBCConnection) {
                JDBCConnection jdbcConn = (JDBCConnection) conn;
                shouldCastToNVarchar = jdbcConn.castToNvarchar();
                // A value of -1 means the connection property is unset, so the capability value is
                // kept.
                if (((JDBCConnection) conn).getMaxVarcharSize() != -1) {
                    // With capability 4000 and connection 500, 500 is below both limits, so the
                    // size drops to 1024 and the log notes 500 as too low. With capability 800 and
                    // connection 500 the size stays 800. With connection 900 and capability 800,
                    // the else branch uses 900.
                    if (jdbcConn.getMaxVarcharSize() < DEFAULT_VARCHAR_LENGTH &&
                        jdbcConn.getMaxVarcharSize() < maxVarcharSize) {
                        if (maxVarcharSize > DEFAULT_VARCHAR_LENGTH) {
                            maxVarcharSize = DEFAULT_VARCHAR_LENGTH;
                            msgToLog = "The default varchar size " + DEFAULT_VARCHAR_LENGTH
                                     + " will be used for casting clobs to varchar.";
                        }
                        msgToLog += " The datasource connection property '"
                                  + "ibmcognos.maxvarcharsize" + "' has a value of "
                                  + jdbcConn.getMaxVarcharSize() + ", which is too low. ";
                    } else {
                        // The connection value wins here even when it exceeds the capability
                        // limit.
                        maxVarcharSize = jdbcConn.getMaxVarcharSize();
                        msgToLog = "The varchar size " + maxVarcharSize
                                 + " will be used for casting clobs to varchar, as per the datasource connection property '"
                                 + "ibmcognos.maxvarcharsize" + "'. ";
                    }
                }
            }
            pooledConnection.returnConnection();
        }
        // Only logs when a capability or connection setting produced a message; the 1024 default
        // alone is not logged.
        if (!msgToLog.isEmpty()) {
            XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Clobs", LogLevel.INFO);
            if (logger.isOn(LogLevel.INFO)) {
                logger.log(msgToLog);
            }
        }
        // Both the data source capability and the connection setting must allow NVARCHAR; 4000
        // becomes 2000. The halved value feeds both the SUBSTRING length and the target type.
        if (canCastToNVarchar && shouldCastToNVarchar) {
            maxVarcharSize /= 2;
        }
        SQLCast sqlCast = (SQLCast) node;

        IXQEQueryNode firstChild = sqlCast.getChild(0);

        // The operand is detached and re-added under SUBSTRING. The function is then inserted as
        // the first child, so the cast's data type child stays in place.
        if (needToAddSubstring) {
            firstChild.detach();

            SQLFunction sqlFunction = (SQLFunction) factory.createNode(SQLNodeTypeEnum.SQLFUNCTION);

            sqlFunction.setSubType(SQLFunction.SubType.SUBSTRING);
            sqlFunction.addChild(firstChild);

            SQLLiteral from = (SQLLiteral) factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
            SQLLiteral to = (SQLLiteral) factory.createNode(SQLNodeTypeEnum.SQLLITERAL);

            // Both positions are SMALLINT literals; the start is always 1.
            from.setDataType(DataTypeFactory.getSmallintType());
            from.setValue("1");

            to.setDataType(DataTypeFactory.getSmallintType());
            to.setValue(Integer.toString(maxVarcharSize));

            sqlFunction.addChild(from);
            sqlFunction.addChild(to);

            sqlCast.addFirstChild(sqlFunction);
        }

        // Set the cast target type to the computed varchar or nvarchar size
        SQLDataType sqlDataType = (SQLDataType) sqlCast.getFirstChildByType(SQLNodeTypeEnum.SQLDATATYPE);

        IDataType newDT;
        if (canCastToNVarchar && shouldCastToNVarchar) {
            newDT = DataTypeFactory.getNVarcharType(maxVarcharSize);
        } else {
            newDT = DataTypeFactory.getVarcharType(maxVarcharSize);
        }
        sqlDataType.setDataType(newDT);

        // Removing the flag makes passesQueryCondition reject this node on later visits, so the
        // cast is not resized twice.
        node.removeProperty("needToAdjustToVarcharSize");
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env)
    {
        // The returned trace is not used.
        env.getTrace();

        if (node.getPropertyValue("needToAdjustToVarcharSize") == null) {
            return false;
        }

        return true;
    }
}
