/*
 * Runs one SQL query against an SAP system and exposes its rows through the engine's tabular
 * result-set and iterator interfaces. The constructor parses the SQL into an SAPQueryParser, loads
 * the table's column metadata, and builds field descriptors. From these it opens one ISAPResultSet
 * whose kind (ABAP query or infoset, table, or BAPI/RFC) follows the parsed query-subject type.
 * The inner iterator pulls values from that shared result set row by row, converting each by its
 * column's data type. releaseImpl undoes what the constructor set up: it returns the pooled
 * connection, releases any sibling result sets and unregisters the cancel handler.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.erp.ERPCancelHandler;
import com.norbevia.xqe.data.providers.relational.erp.ERPDataProvider;
import com.norbevia.xqe.data.providers.relational.erp.ERPLog;
import com.norbevia.xqe.data.providers.relational.erp.ERPQueryNodeVisitor;
import com.norbevia.xqe.data.providers.relational.erp.ERPTabularResult;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPABAPQueryIntrospectorBean;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPClient;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPFieldMetadata;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPIntrospectorBeanFactory;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPRFCInvocation;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPSelectionField;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPUtil;
import com.norbevia.xqe.data.providers.relational.erp.sap.resultset.ISAPResultSet;
import com.norbevia.xqe.data.providers.relational.erp.sap.resultset.SAPABAPQueryResultSet;
import com.norbevia.xqe.data.providers.relational.erp.sap.resultset.SAPMetadataHelper;
import com.norbevia.xqe.data.providers.relational.erp.sap.resultset.SAPRFCQueryResultSet;
import com.norbevia.xqe.data.providers.relational.erp.sap.resultset.SAPTableQueryResultSet;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SAPTabularResultSet extends ERPTabularResult{
	private static final String LEFT_PAREN = "(";
	private static final int DEFAULT_DATETIME_FIELD_LEN = 8;
	private static final String ABAP_QUERY_NAME_VARIENT_SEPARATOR = "::";
	private static final String SAP_USER_GROUP = "sap-query-usergroup";
	/**
	 * Shared by every instance and configured once in the static block, so each parseSQL call can
	 * build SQL nodes without its own factory setup.
	 */
	private static XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
	private IRelationalDataProvider dataProvider;
	
	/**
	 * Counts getTabularIterator calls; only the first call iterates queryTable directly.
	 */
	protected int nIterators;
	protected IPooledConnection pooledConnection;
	protected SAPConnection connection;
	protected SQLQueryArguments queryArgs;

	/**
	 * Result sets opened by second and later getTabularIterator calls; they are held here so
	 * releaseImpl can release them.
	 */
	protected List <ITabularResultSet> siblings = new ArrayList <ITabularResultSet> ();
	protected boolean bCanceled = false;

	protected ERPCancelHandler cancelHandler = null;
	protected IExecutionEnvironment execEnv = null;
	private SAPClient sapClient = null;
	private ISAPResultSet queryTable = null;
	private SAPQueryParser queryParser = null;
	/**
	 * Column metadata of the queried table, keyed by column name; it must be filled before
	 * getSAPMetadataFields runs, because that method looks up every selected column here.
	 */
	private Hashtable<String,IMetadata> columnsMetadata = new Hashtable<String, IMetadata>();
	private static SAPLogger logger;
	
	static {
		nodeFactory.addNodeFactory(new SQLNodeFactory());
		PlanningEnvironment env = new PlanningEnvironment();
		env.setPlanningActive(  null);
		env.setTrace(new XQETrace());
		nodeFactory.setPlanningEnvironment(env);
		logger = SAPLoggerFactory.getLogger(SAPTableQueryResultSet.class);
	}
	
	/**
	 * The order matters: the SQL is parsed first, because the parser supplies the catalog, schema
	 * and table name used to fetch metadata, and that metadata then supplies the field lengths
	 * used to open the SAP result set.
	 */
	public SAPTabularResultSet(XDataContext context, IPooledConnection pConnection, SQLQueryArguments sqlQueryArgs, Integer nodeId, ERPDataProvider erpDataProvider) {
		super(context, pConnection, sqlQueryArgs, nodeId, erpDataProvider);
		dataProvider = erpDataProvider;
		pooledConnection = pConnection;
		queryArgs = sqlQueryArgs;
		cancelHandler = new ERPCancelHandler(this);
		execEnv = context.getEnvironment();
		// This registration is paired with the removal in releaseImpl; skipping the release would
		// leave the handler with the cancel manager.
		execEnv.getCancelManager().addCancelHandler(cancelHandler);
		connection = (SAPConnection)pooledConnection.getConnection();
		rowsetInfo = new RowsetInfo();
		sapClient = connection.getSAPClient();
		MetadataConnection mdConnection = (MetadataConnection)sqlQueryArgs.getParent().getPlanningEnvironment().getMetadataConnection();
		queryParser = parseSQL(queryArgs.getSQLQuery(),mdConnection,queryArgs.getDataSource().getCMDataSourceName());
		List<IMetadata> colList = null;
		colList = mdConnection.getPhysicalMetadata(queryArgs.getDataSource().getCMDataSourceName(), queryParser.getTableCatalog(), queryParser.getTableSchema(),
				queryParser.getTableName(), true, true);
		// The first metadata entry is taken as the physical table; its columns fill
		// columnsMetadata.
		IPhysicalTable table = (IPhysicalTable)colList.get(0);
		for(IMetadata obj : table.getColumns()){
			columnsMetadata.put(obj.getName(), obj);
		}
		List<SAPFieldMetadata> fields = getSAPMetadataFields(queryParser);
		if(logger.isDebug()){
			StringBuilder sb = new StringBuilder();
			sb.append("Selected Fields ");
			for (SAPFieldMetadata f: fields){
				sb.append(f.getName()+", ");
			}
			logger.debug(sb.toString());
		}
		queryTable = getResultSet(queryParser,fields);
		// Replaces the empty RowsetInfo made earlier; the iterator sizes its row and loop from
		// this calculated info.
		rowsetInfo = (RowsetInfo)sqlQueryArgs.getCalculatedRowsetInfo();
	}
	
	/**
	 * Chooses the result-set implementation from the query-subject type and returns null for any
	 * other type. Each branch casts the parser's where-clause handler to the handler class of that
	 * type, so the parser must have produced the matching kind.
	 */
	private ISAPResultSet getResultSet(SAPQueryParser sapQueryParser, List<SAPFieldMetadata> fields){
		String objectName = sapQueryParser.getTableName();
		SAPQueryParser.QuerySubjectType type = sapQueryParser.getQuerySubjectType();
		if ((type == SAPQueryParser.QuerySubjectType.ABAP_QUERY) || //abap query
			(type == SAPQueryParser.QuerySubjectType.INFOSET)) { //infoset
			if(logger.isDebug()){
				logger.debug("Processing ABAP query");
			}
			// The name keeps the query details inside the parentheses, separated by "::". For
			// example "Sales(GRP::Q1::V1)" yields user group GRP, query Q1 and variant V1. At
			// least two tokens are needed, and a third is optional.
			String attrInfo = getAttributeInfo(objectName);
			String[] tokens = attrInfo.split(ABAP_QUERY_NAME_VARIENT_SEPARATOR);
			String usergrp = tokens[0];
			String queryName = tokens[1];
				
			String varient = null;
			if (tokens.length > 2)
				varient = tokens[2];
			String queryArea = getQueryArea(sapQueryParser.getTableSchema());
			boolean isInfosetQuery = false;
			SAPABAPWhereClauseHandler whereClause = (SAPABAPWhereClauseHandler)sapQueryParser.getWhereClauseHandler();
			List<SAPSelectionField> filters = null;
			// A user group containing SYSTGENERATE marks an infoset. A query is generated for it,
			// and its internal name replaces queryName before the result set is built.
			if(usergrp.indexOf("SYSTGENERATE") > -1){//infoset query
				isInfosetQuery = true;
				filters = whereClause.getFilters(isInfosetQuery);
				queryName = processInfosetQuery(queryArea, queryName, fields, filters);
			}else{ 
				filters = whereClause.getFilters(isInfosetQuery);
			}
			ISAPResultSet resultset = new SAPABAPQueryResultSet(sapClient, queryArea, usergrp, queryName, filters,varient);
			if(isInfosetQuery){
				// The generated query is removed right after the result set is built; errors in
				// deleteGeneratedQuery are only logged.
				deleteGeneratedQuery(queryArea,queryName);
			}
			return resultset;
		}else if (type == SAPQueryParser.QuerySubjectType.TABLE){
			if(logger.isDebug()){
				logger.debug("Processing table query");
			}
			
			SAPTableWhereClauseHandler whereClause = (SAPTableWhereClauseHandler)sapQueryParser.getWhereClauseHandler();
			String tableName = SAPUtil.removeDescription(objectName);
			return new SAPTableQueryResultSet(sapClient, tableName, fields, whereClause.getFilters());
		}else if ((type == SAPQueryParser.QuerySubjectType.BAPI) ||
				 (type == SAPQueryParser.QuerySubjectType.RFC)){
			if(logger.isDebug()){
				logger.debug("Processing RFC query");
			}
			SAPRFCWhereClauseHandler whereClause = (SAPRFCWhereClauseHandler)sapQueryParser.getWhereClauseHandler();
			List<SAPRFCInvocation> invList = whereClause.getFilters();
			// With no invocation taken from the WHERE clause, a single invocation of the function
			// itself, with its description removed, is added so the call still runs.
			if(invList.size() == 0){
				SAPRFCInvocation rfcInv = new SAPRFCInvocation(SAPUtil.removeDescription(objectName));
				invList.add(rfcInv);
			}
			return new SAPRFCQueryResultSet(sapClient, invList,sapQueryParser.getColumns());
		}
		return null;
	}
	
	/**
	 * Generates an infoset query for the selected fields and filters and returns its internal
	 * name. Any failure is rethrown as XQERuntimeException.
	 */
	private String processInfosetQuery(String queryArea, String queryName, List<SAPFieldMetadata> fields, 
			                      List<SAPSelectionField> selfields){
		String internalName ;
		try{
			SAPIntrospectorBeanFactory factory = new SAPIntrospectorBeanFactory(sapClient);
			SAPABAPQueryIntrospectorBean abapQueryBean = factory.getSAPABAPQueryIntrospectorBean();
		    internalName = abapQueryBean.getInfosetQuery(queryArea, queryName, fields, selfields);
		    boolean customFilter = false;
		    for(SAPSelectionField field : selfields){//user may give custom filter in WHERE clause
		    	String desc = field.getSelectDesc();
		    	// A description that does not start with '_' counts as a filter the user wrote. In
		    	// that case the selection names are mapped through the generated query's selection
		    	// fields; names missing from that map are left as they are.
		    	if (desc.charAt(0) != '_'){
		    		customFilter = true;
		    		break;
		    	}
		    }
		    if(customFilter){
			    Map<String,String> fmap = abapQueryBean.getSelectionFields(queryArea, internalName);
			    for(SAPSelectionField selfield : selfields){
			    	String name = selfield.getSelectName();
			    	if(fmap.containsKey(name)){
			    		selfield.setSelectName(fmap.get(name));
			    	}
			    }
		    }
		}catch(Exception e){
			logger.debug("Error in processing infoset query");
			throw new XQERuntimeException(e);
		}
		return internalName;
	}
	
	/**
	 * Removes the generated query from the SYSTGENERATE group; failures are only logged at debug
	 * level, so they never abort the query.
	 */
	private void deleteGeneratedQuery(String queryArea, String query){
		try{
			SAPIntrospectorBeanFactory factory = new SAPIntrospectorBeanFactory(sapClient);
			SAPABAPQueryIntrospectorBean abapQueryBean = factory.getSAPABAPQueryIntrospectorBean();
			abapQueryBean.deleteGeneratedQuery(queryArea, "SYSTGENERATE", query);
		}catch(Exception e){
			logger.debug("Error in deleting Query "+query,e);
		}
	}
	
	/**
	 * Any schema beginning with "Global" maps to "Global Area"; every other schema, including an
	 * empty one, maps to "Standard Area".
	 */
	private String getQueryArea(String tableSchema){
		if(tableSchema.startsWith("Global")){
			return "Global Area";
		}
		return "Standard Area";	
	}
	
	private String getAttributeInfo(String objectName){
		// The text after the first "(" up to the last character is kept, on the assumption that
		// the name ends with ")". For example "Sales(GRP::Q1)" gives "GRP::Q1". Names without "("
		// are returned whole.
		int startIndex = objectName.indexOf(LEFT_PAREN);
		if (startIndex != -1){
			return objectName.substring(startIndex+1, objectName.length()-1);
		}else
			return objectName;
	}
	
	/**
	 * Parses the SQL with the shared node factory, then visits the tree so the SAPQueryParser
	 * collects the table, columns and where-clause handler. A ParseException is wrapped in
	 * XQERuntimeException.
	 */
	private SAPQueryParser parseSQL(String sql, MetadataConnection mdConnection, String dsName){
		SQLProcessor parser = new SQLProcessor(nodeFactory);
		try {
			IXQEQueryNode node = parser.parseQuery(sql);
			// Indexes the parsed tree before it is visited.
			node.addToIndex();
			SAPQueryParser sapParser = new SAPQueryParser(sql,mdConnection,dsName);
			((SQLQueryNode)node).accept(new ERPQueryNodeVisitor(sapParser),null);
			return sapParser;
		} catch (ParseException e) {
			throw new XQERuntimeException(e);
		}
	}
	
	/**
	 * Builds one field descriptor per selected column, in the parser's column order. Date and time
	 * columns get a fixed length of 8, and all others take the precision of their data type.
	 */
	private List<SAPFieldMetadata> getSAPMetadataFields(SAPQueryParser sapQueryParser){
		List<String> cols = sapQueryParser.getColumns();
		List<SAPFieldMetadata> fields = new ArrayList<SAPFieldMetadata>();
		for (String col : cols){
			SAPFieldMetadata field = new SAPFieldMetadata();
			field.setName(col);
			IDataType dataType = columnsMetadata.get(col).getDataType();
			switch(dataType.getCCLTypeCode()){
			case DataTypeCode.CCLDTYPEDATE2: // date
			case DataTypeCode.CCLDTYPETIME2: // time
				field.setLength(DEFAULT_DATETIME_FIELD_LEN);
				break;
			default:
				field.setLength(dataType.getPrecision());
			}
			fields.add(field);
		}
		return fields;
	}
	
	public ITabularIterator getTabularIterator() {
		// The post-increment makes the test true only on the first call. Later callers get a fresh
		// result set from the data provider instead of sharing queryTable's position.
		if (nIterators++ == 0){
			return new ERPTabularResultIterator(getDataContext(), nodeId);
		}else{

			try {
				ITabularResultSet sibling = dataProvider.query(getDataContext(), queryArgs);
				siblings.add(sibling);
				return sibling.getTabularIterator();
			} catch (XQEException e) {	
				ERPLog.getLogger().log("Error in getting tabular iterator");
				ERPLog.getLogger(LogLevel.ERROR).log(e);
				throw new XQERuntimeException(e);
			}
		}
	}

	/**
	 * The connection is returned only if delegatePooledConnection has not taken it.
	 * super.releaseImpl runs in the finally block, so it still runs if any step here throws.
	 */
	protected void releaseImpl() {
		try {
			
			if(pooledConnection != null)
				pooledConnection.returnConnection();
			
			for (ITabularResultSet sibling: siblings) {
				sibling.release();
			}
			
			if(cancelHandler != null) {
				
				execEnv.getCancelManager().removeCancelHandler(cancelHandler);
				// Nulling the handler makes a repeated release skip the removal.
				cancelHandler= null;
			}
		} finally {
			super.releaseImpl();
		}
	}

	public boolean isCanceled() {
		return bCanceled ;
	}

	public void setCanceled(boolean cancelled) {
		bCanceled = cancelled;
	}

	/**
	 * Hands the pooled connection over to the caller.
	 *
	 * The pooledConnection is gone, so releaseImpl will no longer
	 * return it.
	 *
	 */
	public IPooledConnection delegatePooledConnection() {
	
		IPooledConnection result = pooledConnection ;
		pooledConnection = null ;
		return result ;
	}

	
/**
 * Fills one reusable row from queryTable on each nextImpl call; the row's layout comes from the
 * outer rowsetInfo.
 */
protected class ERPTabularResultIterator extends XTabularIterator implements ICaching {
private RowValue row;
private SAPMetadataHelper helper;

		protected ERPTabularResultIterator(XDataContext dataContext, Integer  nodeId) {

			super(dataContext, nodeId);
			// The single row object is created once and overwritten on every call, so callers see
			// the same instance each time.
			row  = DataValueFactory.createRowValue(context.getLocalCollator(), SAPTabularResultSet.this.rowsetInfo);
			helper=new SAPMetadataHelper(sapClient);
		}

		@Override
		public Object nextImpl() {
			
			// Returns null once queryTable has no more rows, which ends the iteration.
			if(queryTable.hasNext()) {
				
				int nofColumns = SAPTabularResultSet.this.rowsetInfo.getNumColumns();
				List<String> colNames = queryParser.getColumns();
				// Column i of the row is filled from the parser's i-th column name, so the
				// parser's column order must match the column order in rowsetInfo.
				for(int colIndex =0; colIndex < nofColumns ; colIndex++) {

					Value outColumnValue = (Value) row.getColumn(colIndex);
					String colName = colNames.get(colIndex);
					setValue(outColumnValue,colName);
					row.setColumn(colIndex, outColumnValue);
				}

				return row;
			}
			
			if(logger.isDebug()){
				logger.debug("DATA_REQUEST_COMPLETED");
			}

			return null;
		}
		
		/**
		 * Reads the field in the Java class matching the column's type code. String-like codes use
		 * String, all three integer sizes use Long, and the float, double, date and time codes use
		 * their own classes. Only decimals pass a real scale, taken from the column type; the
		 * others pass -1. Any other type code sets the value to null.
		 */
		private void setValue(Value outColumnValue,String colName){
			BigDecimal decVal = null;
			IDataType dataType = outColumnValue.getDataType();
			int scale = -1;
			switch(dataType.getCCLTypeCode()){
			case DataTypeCode.CCLDTYPESTRING:
			case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
			case DataTypeCode.CCLDTYPENCHAR:
			case DataTypeCode.CCLDTYPENVARCHAR:
				outColumnValue.set(queryTable.getFieldValue(colName, String.class,scale));
				break;
				
			case DataTypeCode.CCLDTYPEINT16:
			case DataTypeCode.CCLDTYPEINT32:
			case DataTypeCode.CCLDTYPEINT64:
				outColumnValue.set(queryTable.getFieldValue(colName, Long.class,scale));
				break;
        		
			case DataTypeCode.CCLDTYPEFLOAT:
				outColumnValue.set(queryTable.getFieldValue(colName,Float.class,scale));
				break;	
        		
			case DataTypeCode.CCLDTYPEDOUBLE:
				outColumnValue.set(queryTable.getFieldValue(colName,Double.class,scale));
				break;
        		
			case DataTypeCode.CCLDTYPEDECIMAL:
				scale = dataType.getScale();
				outColumnValue.set(queryTable.getFieldValue(colName, BigDecimal.class,scale));
				break;
        		
			case DataTypeCode.CCLDTYPEDATE2:
				outColumnValue.set(queryTable.getFieldValue(colName, Date.class,scale));
				break;
         		
			case DataTypeCode.CCLDTYPETIME2:
				outColumnValue.set(queryTable.getFieldValue(colName, Time.class,scale));
				break;
        		
			default:
				outColumnValue.setNull();
				break;
        	}
		}

		/**
		 * Returns false, so this iterator always reports that it does not cache rows.
		 */
		public boolean isCaching() {
			return false;
		}
	}
}
