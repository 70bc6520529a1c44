/*
 * Builds tabular results for Oracle connections, differing from the base JDBC result only in where
 * parameter metadata comes from. For the Oracle stored-procedure call wrapper, it answers with a
 * synthetic metadata object instead of asking the driver. That object's parameter count is the
 * number of "?" arguments in the procedure call. Type, precision and scale are read from the first
 * value bound in the data context under each parameter's name. Any other statement is handled by
 * the base class.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.oracle;

import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.runtree.XDataContext;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 *  Tabular result for Oracle connections
 */
public class OracleTabularResult extends JDBCTabularResult
{
	
	static final long serialVersionUID = 1L;

    static final int TZMINUTE_INDEX = 6;
    static final int TZHOUR_INDEX = 5;
    static final String PLUS_SIGN = "+";   //$NON-NLS-1$
    static final String MINUS_SIGN = "-";  //$NON-NLS-1$
	
	public OracleTabularResult(XDataContext context, IPooledConnection pooledConnection, SQLQueryArguments queryArgs, Integer nodeId, JDBCDataProvider dataProvider)
	{
       super(context, pooledConnection, queryArgs, nodeId, dataProvider);
    }

	@Override
	protected ParameterMetaData getParameterMetaData(PreparedStatement statement, List<String> paramNameMap, XDataContext context) throws SQLException
	{
		// Plain prepared statements keep the base class behaviour; only the stored-procedure
		// wrapper gets the synthetic metadata.
		if (!(statement instanceof OracleConnection.OracleCallableStatement))
		{
			return super.getParameterMetaData(statement, paramNameMap, context);
		}

		OracleConnection.OracleCallableStatement call = (OracleConnection.OracleCallableStatement)statement;
		// The count includes only arguments whose value is exactly "?", so ref cursor stubs are
		// left out even though they appear as "?" in the call text; arguments (?, ref cursor stub,
		// 5) give a count of 1.
		return new OracleParameterMetadata(call.getNumParameters(), context, paramNameMap);
	}
	private final class OracleParameterMetadata implements ParameterMetaData
	{

		private int nParameters;
		private XDataContext context;
		private List<String> paramNameList;

		private OracleParameterMetadata(int theNParameters, XDataContext theContext, List<String> theParamNameList)
		{
			nParameters = theNParameters;
			context = theContext;
			paramNameList = theParamNameList;
		}

		@Override
		public String getParameterClassName(int param) throws SQLException
		{
			return null;
		}

		@Override
		public int getParameterCount() throws SQLException
		{
			return nParameters;
		}

		@Override
		public int getParameterMode(int param) throws SQLException
		{
			// Reports every parameter as an input, whatever its index.
			return parameterModeIn;
		}

		@Override
		public int getParameterType(int param) throws SQLException
		{
			// JDBC parameter numbers are 1-based, so parameter 1 maps to the first name in the
			// list.
			String name = paramNameList.get(param - 1);
			// Only the first value bound under the name is used to derive the JDBC type.
			Value value = (Value) context.getParameterValues(name)[0];
			int type = DataTypeFactory.getJdbcDataType(value.getDataType().getCCLTypeCode());
			return type;
		}

		@Override
		public String getParameterTypeName(int param) throws SQLException
		{
			return null;
		}

		@Override
		public int getPrecision(int param) throws SQLException
		{
			String name = paramNameList.get(param - 1);
			Value value = (Value) context.getParameterValues(name)[0];
			return value.getDataType().getPrecision();
		}

		@Override
		public int getScale(int param) throws SQLException
		{
			String name = paramNameList.get(param - 1);
			Value value = (Value) context.getParameterValues(name)[0];
			return value.getDataType().getScale();
		}

		@Override
		public int isNullable(int param) throws SQLException
		{
			return parameterNullableUnknown;
		}

		@Override
		public boolean isSigned(int param) throws SQLException
		{
			return false;
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) throws SQLException
		{
			return false;
		}

		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException
		{
			// Since isWrapperFor always answers false, callers that check it first never reach
			// this exception.
			throw new UnsupportedOperationException();
		}

	
	}
}
