package com.norbevia.xqe.data.providers.relational.jdbc.oracle;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.data.providers.relational.jdbc.XQECallableStatementWrapper;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.LogLevel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Oracle Connection
 */
public class OracleConnection extends JDBCConnection
{
	private static final int REF_CURSOR = -10;

	private static final int SP_NOT_OVERLOADED = -1;

	private static final String NO_DBLINK = "";

	private static final String REF_CURSOR_STUB = "REF_CURSOR_STUB";

	// Placeholder used for parameterized stored procedure arguments
	private static final String QUESTION_MARK = "?";

	public OracleConnection(IDataSource dataSource)
	{
		super(dataSource);
	}

	protected JDBCTabularResult getResultSetImpl(XDataContext context, IPooledConnection pooledConnection,
		SQLQueryArguments queryArgs, Integer nodeId, JDBCDataProvider dataProvider) {
		return new OracleTabularResult(context, pooledConnection,  queryArgs, nodeId, dataProvider);
	}

	/**
	 * Prepare an SP call of a given canonical name and schema.
	 *
	 * @param canonicalName the non-parameterized name of the SP e.g. sp_myProc for sp_myProc(1, 2)
	 * @param schema assumed schema use on the call
	 * @param arguments the arguments for the stored procedure
	 */
	 public PreparedStatement prepareCall(IExecutionEnvironment env, 
		 String canonicalName, 
		 String schema,
		 String spQualifier,
		 List<XSql.StoredProcedureArgument> arguments) throws SQLException
	{

		String pSchema = schema;
		String pName = null;
		String pPackage = null;
		String pDbLink = NO_DBLINK;

		String[] splitName = canonicalName.split("\\.");
		if(splitName.length==2) {
			pPackage = splitName[0];
			pName = splitName[1];
			int index = pPackage.indexOf("@");
			if (index!=-1) { //check to see if there is a dblink on the package
				pDbLink = pPackage.substring(index);
				pPackage = pPackage.substring(0, index); 
			}
		} 
		else {
			pName = canonicalName;
		}
		
		List<ProcedureSignature> signatures = findSignatures(pSchema, pPackage, pName, pDbLink);

		ProcedureSignature signature = null;
		// A single candidate is used whatever the argument count. With overloads, the first one,
		// in ascending OVERLOAD order, whose non-ref-cursor argument count equals arguments.size()
		// is chosen.
		if(signatures.size()==1) { //if only one procedure with the proper naming
			signature = signatures.get(0);
		}
		else {
			for(int i=0; (i<signatures.size())&&(signature==null); i++) {
				if (signatures.get(i).matches(arguments.size())) {  //check the real signature
					signature = signatures.get(i);
				}
			}
		}
		// This must run before generateSignature, which reads the arranged argument list.
		signature.setProcedureArguments(arguments);
		signature.dbLink = pDbLink;
		
		// Uses the JDBC call escape syntax so the driver translates it.
		String query = String.format("{ CALL %1$s}", signature.generateSignature());
		logIPFNativeQuery(env, query);

		CallableStatement callableStatement = connection.prepareCall(query);
		// The wrapper carries the signature that execute, getResultSet and registerParameters
		// need.
		PreparedStatement pStmt = new OracleCallableStatement(connection, callableStatement, signature);
		
        return pStmt;
	}

	private List<ProcedureSignature> findSignatures(String pSchema, String pPackage, String pName, String pDbLink) 
		throws SQLException {

		String procedurePackage = null;
		String schema = null;
		int sequence = 0;
		int overloadIndex = SP_NOT_OVERLOADED;
		ProcedureSignature sig = null;
		List<ProcedureSignature> signatures = new ArrayList<ProcedureSignature>();

		StringBuilder sqlStatement = new StringBuilder();

		//find the whole procedure list
		sqlStatement.append(String.format(
			"select B.SEQUENCE, B.DATA_TYPE, B.OVERLOAD, B.IN_OUT, B.PACKAGE_NAME, B.OWNER from ALL_ARGUMENTS%1$s B " 
													+ "where B.OBJECT_NAME=? and B.DATA_LEVEL=0 and B.ARGUMENT_NAME IS NOT NULL ",
			pDbLink));

		if (pSchema!=null) {
			sqlStatement.append("and B.OWNER=? ");
		}

		if(pPackage!=null) {
			sqlStatement.append("and B.PACKAGE_NAME=? ");
		}
		else {
			sqlStatement.append("and B.PACKAGE_NAME IS NULL ");
		}

		// Sorting by OVERLOAD keeps each overload's rows together, which the change-of-index
		// grouping below depends on. SEQUENCE puts the arguments in call order.
		sqlStatement.append("ORDER BY OVERLOAD asc, SEQUENCE");

		PreparedStatement stmt = connection.prepareStatement(sqlStatement.toString());

		// bind the name filters in the order they appear in the query
		int parameterIndex = 1;
		stmt.setString(parameterIndex++, pName);
		if (pSchema != null) {
			stmt.setString(parameterIndex++, pSchema);
		}
		if (pPackage != null) {
			// This is the last bind, so the index is not advanced.
			stmt.setString(parameterIndex, pPackage);
		}

		if (!stmt.execute()) {
			throw new XQERuntimeException();
		}


		//Get the results and build the signatures
		ResultSet rs = stmt.getResultSet();

		while(rs.next()) {

			boolean isRefCursor = false;
			procedurePackage = rs.getString("PACKAGE_NAME");
			schema = rs.getString("OWNER");
			String columnType = rs.getString("IN_OUT");
			String dataTypeName = rs.getString("DATA_TYPE");

			sequence = Integer.parseInt(rs.getString("SEQUENCE"));
			String overloadTempString = rs.getString("OVERLOAD");
			if (overloadTempString == null)
			{
				overloadIndex = SP_NOT_OVERLOADED;
			}
			else
			{
				overloadIndex = Integer.parseInt(overloadTempString);
			}

			// Oracle uses a special column to describe a ref cursor return from an SP
			if ("REF CURSOR".equals(dataTypeName)) {
				isRefCursor = true;
			}
			else if ("PL/SQL RECORD".equals(dataTypeName)) {
				// Skipped rows are not counted anywhere, so they affect neither matching nor
				// positions.
				continue; // PL/SQL records in the SP signature are skipped
			}

			ProcedureArgument arg = new ProcedureArgument(columnType, isRefCursor, sequence);

			// A new signature starts whenever the overload number changes. A null OVERLOAD maps to
			// -1, so a procedure that is not overloaded forms one group.
			if (sig == null || sig.index != overloadIndex) {
				sig = new ProcedureSignature();
				sig.catalog = procedurePackage;
				sig.schema = schema;
				sig.name = pName;
				sig.index = overloadIndex;

				signatures.add(sig);
			}

			sig.addArgument(arg);
		}

		// If no row survived, one empty signature is built from the caller's names. That way a
		// call is still generated, and it is the only candidate.
		if (sig == null) {
			sig = new ProcedureSignature();
			sig.catalog = pPackage;
			sig.schema = pSchema;
			sig.name = pName;
			sig.index = 0;
			
			signatures.add(sig);
		}

		rs.close();
		stmt.close();

		return signatures;
	}

	/*
	 * Internal class to represent individual arguments of the overall signature
	 */
	private class ProcedureArgument {

		/*
		 * Position within the overall signature
		 */
		final int position;
		
	
		/*
		 * true to indicate the arg is a ref cursor
		 */
		final boolean isRefCursor;

		/*
		 * column type from the DB information, used to compare args
		 */
		final String columnType;

		ProcedureArgument(String aColumnType, boolean refCursor, int aPosition) {
			this.columnType = aColumnType;
			this.isRefCursor = refCursor;
			this.position = aPosition;
		}

		public boolean isRefCursor() {
			return isRefCursor;
		}

		/**
		 * Arguments are equal when column type, ref cursor flag and position all match;
		 * addArgument uses this to drop repeated rows.
		 */
		public boolean sameArg(Object obj) {
			if (obj!=null && (obj instanceof ProcedureArgument)) {
				ProcedureArgument arg = (ProcedureArgument)obj;
				return ((columnType.equals(arg.columnType)) && (isRefCursor==arg.isRefCursor) && (position==arg.position));
			}
			else 
				return false;
		}
	}

	/*
	 * Internal class to represent the signature of a stored procedure call
	 */
	private class ProcedureSignature {

		/*
		 * List of the individual arguments of the signature
		 */
		private List<ProcedureArgument> signatureArgs;

		/*
		 * List of individual arguments from the XQE SP function call described by the signature
		 */
		private List<XSql.StoredProcedureArgument> procedureArguments;

		// Name of the stored procedure proper
		private String name;

		// Name of the catalog (package) the sp belongs to
		private String catalog;

		// Name of the schema
		private String schema;

		// position of the stored proc in the overloaded list
		private int index;

		// database link the stored proc is reached through
		private String dbLink = NO_DBLINK;

		ProcedureSignature() {
			// set to an arraylist to avoid a null pointer exception
			signatureArgs = new ArrayList<OracleConnection.ProcedureArgument>();
			name =  null;
			catalog = null;
			schema = null;
			index = SP_NOT_OVERLOADED;
		}

		public void addArgument(ProcedureArgument arg) {

			for (ProcedureArgument procArg : signatureArgs) {
				if (procArg.sameArg(arg)) {
					return;
				}
			}

			// add new entry into the signature list
			signatureArgs.add(arg);
		}

		/**
		 * Returns the 1-based placeholder index of the first ref cursor stub, or -1 if there is
		 * none. Only "?" and stubs take up a placeholder, because literal values are written
		 * inline. Example: ["?", "5", stub] gives 2.
		 */
		public int getFirstRefCursorPos() {
			int refCursorPosition = 1;
			String argument;
			
			for (int i = 0; i < procedureArguments.size(); i++)
			{
				argument = procedureArguments.get(i).getArgumentValue();
				if (argument.equals(REF_CURSOR_STUB))
				{
					return refCursorPosition;
				}
				if (argument.equals(QUESTION_MARK))
				{
					refCursorPosition += 1;
				}
			}
			
			return -1;
		}

		/**
		 * Checks whether or not the Signature matches by number of 
		 * arguments. 
		 * 
		 * @param numProcArguments number of arguments passed to the call
		 * @return true if the non ref cursor argument count matches
		 */
		public boolean matches(int numProcArguments) {

			int numRefCursors = numRefCursors();
			int argCount = signatureArgs.size() - numRefCursors;

			return (argCount==numProcArguments);
		}

		private int numRefCursors() {

			int count = 0;
			for (ProcedureArgument arg : signatureArgs) {
				if (arg.isRefCursor()) {
					count++;
				}
			}

			return count;
		}
		
		
		private String getArgumentString() {
			StringBuilder buf = new StringBuilder();

			String procedureArgument;

			for (int i = 0; i < procedureArguments.size(); i++) {
				if (i > 0) {
					buf.append(","); //$NON-NLS-1$
				}

				procedureArgument = procedureArguments.get(i).getArgumentValue();

				// Stubs and "?" both become "?" placeholders; anything else is inlined as is.
				// Example: ["?", "5", stub] gives "?,5,?".
				if (procedureArgument.equals(REF_CURSOR_STUB)) {
					buf.append(QUESTION_MARK); // the stub is written as a placeholder
				} else if (procedureArgument.equals(QUESTION_MARK)) {
					buf.append(QUESTION_MARK);
				}
				else {
					buf.append(procedureArgument);
				}
			}

			return buf.toString();

		}

		/**
		 * Returns a valid SP signature that can be used in an standard
		 * escapes... call. This does not check for SP validity, just that it
		 * will match the signature of the SP as known by the JDBC driver.
		 * 
		 * @return a valid SP signature.
		 */
		public String generateSignature() {

			StringBuilder spQualifier = new StringBuilder();

			// Ensure that any specified schema is included for the SP wrapper
			if (schema != null) {
				spQualifier.append(getCapabilities().getSchemaDelimiter());
				spQualifier.append(schema);
				spQualifier.append(getCapabilities().getSchemaDelimiter());
				spQualifier.append(".");
			}

			// Ensure that any specified catalog is included for the SP wrapper
			if (catalog != null) {
				spQualifier.append(getCapabilities().getTableDelimiter());
				spQualifier.append(catalog);
				spQualifier.append(getCapabilities().getTableDelimiter());
				spQualifier.append(".");
			}

			spQualifier.append(getCapabilities().getTableDelimiter());
			spQualifier.append(name);
			spQualifier.append(getCapabilities().getTableDelimiter());
			spQualifier.append(dbLink);

			// With schema S, package P, name N and link "@L" this gives S.P.N@L (?,5,?), where
			// each part is wrapped in its configured delimiters. The link follows the closing
			// delimiter because it keeps its "@".
			String sig = String.format("%1$s (%2$s)", spQualifier.toString(), getArgumentString());

			return sig;
		}

		/**
		 * Returns the number of "?" placeholders in the procedure arguments.
		 * 
		 * @return the number of parameters of the call.
		 */
		public int numParameters() {

			int count = 0;

			for (XSql.StoredProcedureArgument arg : procedureArguments) {
				if (QUESTION_MARK.equals(arg.getArgumentValue())) {
					count++;
				}
			}
			return count;
		}

		/**
		 * Maps a 1-based position among the non-ref-cursor arguments to a 1-based position in the
		 * full signature. Example: [REF CURSOR, IN, IN] with position 2 gives 3. A position past
		 * the last such argument gives size + 1.
		 */
		public int getArgumentPosition(int position) {
			int argCounter = 1;
			
			int i;
			for (i = 0; i < signatureArgs.size(); i++) {
				if (!signatureArgs.get(i).isRefCursor()) {
					if (argCounter == position) {
						// This is the arg, return the position.
						break;
					}
					argCounter++;
				}
			}

			// Convert the 0-based index to a 1-based parameter position.
			return (i + 1);
		}

		/**
		 * Takes a list of signature args and the set of procedure args that
		 * correspond to them, and organizes them into a list that make the 
		 * procedure args match their position in the SQL Signature.
		 * @param procArgs
		 */
		public void setProcedureArguments(List<XSql.StoredProcedureArgument> procArgs) {
			// Rebuilds the argument list in signature order and puts a stub at every ref cursor
			// slot. The caller's arguments fill the other slots in the order given. Example:
			// signature [IN, REF CURSOR, IN] with caller args [a, b] gives [a, stub, b]. procArgs
			// needs at least as many entries as there are non-ref-cursor slots, and any extra
			// entries are ignored.
			procedureArguments = new ArrayList<XSql.StoredProcedureArgument>();
			
			// this is the index into the procArgs list
			int procedureCounter = 0;
			
			// This step is so that we can put the refcursor stubs in the right
			// position in the signature, we then match the ones that are not 
			// the stubs with this list.
			for (int i = 0; i < signatureArgs.size(); i++) {
				if (signatureArgs.get(i).isRefCursor()) {
					procedureArguments.add(new XSql.StoredProcedureArgument(REF_CURSOR_STUB, null, null, null));
				} else {
					procedureArguments.add(procArgs.get(procedureCounter));
					procedureCounter++;
				}
			}
		}

		public List<XSql.StoredProcedureArgument>  getProcedureArugments() {
			return procedureArguments;
		}
	}

	/**
	 * This class provides customizations to Oracle CallableStatements so we can register
	 * the output refcursor correctly.
	 */
	class OracleCallableStatement extends XQECallableStatementWrapper
	{
		// Signature of the Oracle StoredProc, used to find positional information in the query
		private ProcedureSignature signature;
		
		OracleCallableStatement(Connection connection, CallableStatement callableStatement, ProcedureSignature aSignature) {
			super(connection, callableStatement);
			this.signature = aSignature;
		}

		/**
		 * Always returns true so that the result set is retrieved
		 * from the ref cursor afterwards.
		 * 
		 * @return true always.
		 */
		public boolean execute() throws SQLException {
			super.execute();
			return true;
		}

		/**
		 * Returns the result set of the first ref cursor output parameter.
		 * @exception SQLException
		 */
		@Override
		public ResultSet getResultSet() throws SQLException	{
			// The ref cursor is fetched as an out parameter; a null cursor raises an error instead
			// of returning null.
			ResultSet rs = (ResultSet) ((CallableStatement) statement).getObject(signature.getFirstRefCursorPos());
			if ( rs == null ) {
				throw new XQERuntimeException();
			}
			return rs;
		}
		
		/**
		 * Get the number of parameters in this stored proc.
		 * 
		 * @return the number of parameters in the stored proc.
		 */
		public int getNumParameters() {
			return signature.numParameters();
		}
		
		/**
		 * Get the signature for the stored proc.
		 * 
		 * @return the stored proc signature.
		 */
		public ProcedureSignature getSignature() {
			return signature;
		}
		
		public int positionOfParam(int parameterNum) {
			return signature.getArgumentPosition(parameterNum);
		}
		
	}
	
	
	public int getCardinality(String schemaName, String tableName)
	{
		// -1 means no row was found or the query failed. A row with a NULL NUM_ROWS gives 0,
		// because getInt returns 0 for SQL NULL.
		int nRows = -1;
		StringBuilder sqlStatement = new StringBuilder();
		
		sqlStatement.append("SELECT NUM_ROWS FROM USER_TABLES WHERE ");
		if (schemaName != null)
			sqlStatement.append("OWNER = ? AND ");
		sqlStatement.append("TABLE_NAME = ?");
		
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sqlStatement.toString());
			int parameterIndex = 1;
			if (schemaName != null)
				statement.setString(parameterIndex++, schemaName);
			statement.setString(parameterIndex, tableName);
			ResultSet result = statement.executeQuery();
			if (result.next())
			{
				nRows = result.getInt(1);
			}
			result.close();
		} catch (SQLException e) {
			JDBCLog.getLogger().log(e);
			nRows = -1;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					JDBCLog.getLogger().log(e);
				}
			}
		}
		return nRows;
	}

	@Override
	public IDataType createDataTypeFromJDBCType(ResultSetMetaData metadata, int columnNo) {
		IDataType datatype;
		String typeName = "unknown"; //$NON-NLS-1$
		
		try 
		{
            typeName = metadata.getColumnTypeName(columnNo).trim();
			
			// Oracle LONG columns are treated as varchar rather than whatever the generic mapping
			// would give.
			if("long".equalsIgnoreCase(typeName)) //$NON-NLS-1$
            {
                datatype = DataTypeFactory.getVarcharType();
            }
			else 
            {
                datatype = super.createDataTypeFromJDBCType(metadata, columnNo);
			}

			return datatype;
        } catch (SQLException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
	}
	}
	
	/**
	 * Blocks run in list order, and the first failure stops the rest. The statement is closed and
	 * completion is logged either way.
	 */
	protected void runCommandBlocks(Commands key, List<IDataSourceConnectionCommandBlock> commandBlocks) throws SQLException
	{
		// A null or empty list does nothing and logs nothing.
		if (commandBlocks == null || commandBlocks.size() <= 0)
			return;

		JDBCLog.getLogger(LogLevel.WARN).log(String.format("[%1$x] Command block execution started [%2$s].", connection.hashCode(), key.getName())); //$NON-NLS-1$
		JDBCLog.getLogger().log(String.format("[%1$x] Command block execution started [%2$s].", connection.hashCode(), key.getName())); //$NON-NLS-1$

		Statement stmt = null;
		try
		{
			for (int i = 0; i < commandBlocks.size(); ++i)
			{
				IDataSourceConnectionCommandBlock commandBlock = commandBlocks.get(i);
				if (commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_START_COMMAND)
				{
					try
					{
						// use OracleConnection
						connection.switchUser(true, (String)commandBlock.getProperty("userName"), (String)commandBlock.getProperty("password"), null);
						// Tracks the session user state so it can be reverted by a later end
						// command.
						userSwitched = true;
					}
					catch (SQLException e)
					{
						// setting user failed
						JDBCLog.getLogger().log(String.format("set session user to [%1$s] failed", ((String)commandBlock.getProperty("userName")))); //$NON-NLS-1$
						throw e;
					}
				}
				else if (commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_END_COMMAND)
				{
					try
					{
						// use OracleConnection
						connection.switchUser(false, (String)commandBlock.getProperty("userName"), (String)commandBlock.getProperty("password"), null);
						userSwitched = false;
					}
					catch (SQLException e)
					{
						// switching user failed
						JDBCLog.getLogger().log(String.format("close session user [%1$s] failed", ((String)commandBlock.getProperty("userName")))); //$NON-NLS-1$
						throw e;
					}
				}
				else if (commandBlock.getType() == IDataSourceConnectionCommandBlock.CommandBlockType.SQL_COMMAND)
				{
					String command = (String)commandBlock.getProperty("sql");
					// close the statement of a previous command block before replacing it
					if (stmt != null)
						stmt.close();
					stmt = connection.createStatement();
					JDBCLog.getLogger(LogLevel.WARN).log("Executing command block: " + command); //$NON-NLS-1$
					stmt.execute(command);
				}
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
			JDBCLog.getLogger().log(String.format("[%1$x] Command block execution completed.", connection.hashCode())); //$NON-NLS-1$
		}
	}

	/**
	 * Registers out parameters and sets in parameters on SP calls
	 * @param callStmt {@link PreparedStatement}to register parameters into
	 * @param queryArgs {@link SQLQueryArguments} object to access from the callstmt
	 * @throws SQLException 
	 */
	public void registerParameters(PreparedStatement callStmt, SQLQueryArguments queryArgs) throws SQLException {
		
		// Only works on statements built by prepareCall, because the argument list comes from
		// their signature. parameterizedPosition advances only for "?" and stubs, the same rule
		// getArgumentString uses, so these indexes match the placeholders in the generated call.
		List <XSql.StoredProcedureArgument> spArgs = ((OracleCallableStatement)callStmt).getSignature().getProcedureArugments();

		String procedureArgument;
		String mode;
		int sqlJDBCType;

		// counts the number of arguments,
		// Oracle counts the refcursor that is a proc parm
		int parameterizedPosition = 1;
		
		// parameterized positions of SP args that are defined as prompts
		List<Integer> idxListOfParameterizedSPArgsDefinedAsPrompts=new ArrayList<Integer>();

		for (int i = 0; i < spArgs.size(); i++)
		{
			procedureArgument = spArgs.get(i).getArgumentValue();

			// Do Parm Related Stuff
			if (procedureArgument.equals(QUESTION_MARK))
			{
				mode = spArgs.get(i).getMode();

				// Register a parameter if it is an out or in-out parm
				if ("OUT".equalsIgnoreCase(mode) || "INOUT".equalsIgnoreCase(mode)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					sqlJDBCType = DataTypeFactory.getJdbcDataType(spArgs.get(i).getDataType().getCCLTypeCode());
					((OracleCallableStatement)callStmt).registerOutParameter(parameterizedPosition, sqlJDBCType);
				}

				// Set in parameters
				if ("IN".equalsIgnoreCase(mode) || "INOUT".equalsIgnoreCase(mode)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					if (spArgs.get(i).getInValue() != null)
					{
						sqlJDBCType = DataTypeFactory.getJdbcDataType(spArgs.get(i).getDataType().getCCLTypeCode());
						setParameterValue(callStmt, parameterizedPosition, spArgs.get(i).getInValue(), sqlJDBCType);
					}
				}
				
				// Any "?" argument without an in-value is recorded as a prompt, whatever its mode,
				// including OUT-only arguments.
				if(spArgs.get(i).getInValue() == null){
					//In the signature, the value will be defaulted to ? for prompt values
					idxListOfParameterizedSPArgsDefinedAsPrompts.add(parameterizedPosition);
				}
				
				parameterizedPosition += 1;
			}
			else if (procedureArgument.equals(REF_CURSOR_STUB))
			{
				((OracleCallableStatement)callStmt).registerOutParameter(parameterizedPosition, REF_CURSOR);
				parameterizedPosition += 1;
			}
		}
		queryArgs.setIndexListOfParameterizedSPArgsDefinedAsPromptsInFM(idxListOfParameterizedSPArgsDefinedAsPrompts);
	}

	@Override
	protected String getDataSourceTypeOverride() {
		return "oracle";
	}

}
