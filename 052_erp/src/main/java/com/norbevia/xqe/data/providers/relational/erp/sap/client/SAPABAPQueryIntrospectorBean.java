/*
 * Lists the query areas, functional areas and ABAP Queries of an SAP system over JCo, describes a
 * query's basic and selection fields, and generates or deletes infoset queries. getABAPQueryFields
 * runs the selection-fields function and passes its FIELDS table to
 * retrieveABAPQueryBasicFieldsDetails. That method resolves labels from DD03L/DD04T while a
 * QueryInvoker fetches run-time descriptions on the client's executor. The description maps it
 * builds are then reused and extended by getABAPQuerySelFields, so the basic step must run first.
 * getInfosetQuery and generateQuery turn selected field metadata back into technical names for the
 * query-generation function.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*This class  supports retrieving the list of ABAP Queries and introspection of 
 * their basic fields as well as their selection fields.
 * 
 * There are two steps to this process.
 * 1. Get metadata for the basic fields of the query (FIELDS parameter)
 * 2. Get metadata for the selection fields of the query (SEL_FIELDS parameter)
 * 
 * Field labels are resolved from the data dictionary tables (DD03L, DD04T) and,
 * where those give no description, from the query run-time field descriptions.
 */
@SuppressWarnings( { "nls" } )
public class SAPABAPQueryIntrospectorBean implements SAPConstants
{


	// Any run-time or selection text containing this exact string is not stored as a field
	// description.
	private static final String UNEXPECTED_STRING = "D       ";
	
	// Prepended to descriptions of TEXT-prefixed fields, so a text field whose description is
	// "Amount" is labelled "Text:Amount".
	private static final String TEXT_FIELD_PREFIX  =  "Text:";

	private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPABAPQueryIntrospectorBean.class);

	// Shared connection used for every remote function call, for table reads and for the executor
	// that runs the run-time description lookup.
	private final SAPClient sapclient;
	
	public SAPABAPQueryIntrospectorBean(SAPClient sapclient)
	{
		this.sapclient = sapclient;
	}
	
	
	/** The two query areas supported are Global Area and Standard Area
	 * 
	 * **/
	public List<String> getQueryAreas()
	{
		// A new list is built on each call, so callers may change it; the order is always Global
		// Area, then Standard Area.
		List<String> queryAreas = new ArrayList<String> ();
		queryAreas.add("Global Area");
		queryAreas.add("Standard Area");
		return queryAreas;
	}
	
	/**
	 * 
	 * Fetch all the ABAP Query fields - both the basic fields and the selection fields
	 * 
	 * Steps done here.
	 * 1. Fetch SAPFieldMetadata for every basic field in the ABAP query definiton
	 * 2. Add SAPFieldMetadata for the selection fields
	 * 
	 * The field names are replaced by their descriptions where these can be resolved.
	 *    
	 * @param queryArea
	 * @param usrGrp
	 * @param queryName
	 * @param varient
	 */
	public List<SAPFieldMetadata> getABAPQueryFields(String queryArea, String usrGrp, String queryName, String varient)
	{
		if(logger.isDebug())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("getABAPQueryFields()");
			sb.append("queryArea ");
			sb.append(queryArea);
			sb.append("queryName ");
			sb.append(queryName);
			sb.append("usrGrp "); 
			sb.append(usrGrp);
			sb.append("varient "); 
			sb.append(varient);
			logger.debug(sb.toString());
		}
		
		List<SAPFieldMetadata> abapQueryFields = new ArrayList<SAPFieldMetadata> ();;
		// The same workplace character goes both into the remote call below and into the
		// ABAPQueryInfo used by the background run-time lookup.
		char workplace = SAPUtil.getWorkPlace(queryArea);
		
		ABAPQueryInfo queryInfo = new ABAPQueryInfo(workplace, usrGrp, queryName);
		
		//Need to handle variants
		JCoFunctionTemplate remoteQueryFieldsTempl = sapclient.getFunctionTemplate(FunctTempl.SAP_ABAP_QUERY_SEL_FIELDS_TEMPL);
		// One call of this function fills both the FIELDS and the SEL_FIELDS tables, so both field
		// kinds come from a single round trip.
		JCoFunction remQurFun = remoteQueryFieldsTempl.getFunction();
		
		JCoParameterList paramsList = remQurFun.getImportParameterList();
		
		paramsList.setValue("WORKSPACE",workplace);
		paramsList.setValue("QUERY",queryName);
		paramsList.setValue("USERGROUP", usrGrp);
		
		sapclient.executeRemoteFunction(remQurFun);
			
		JCoParameterList selTableParams = remQurFun.getTableParameterList();
		
		//Basic fields of the ABAP query
		JCoTable basicFieldsTable = selTableParams.getTable("FIELDS");
		
		//Selection fields of the ABAP query
		JCoTable selFieldsTable =  selTableParams.getTable("SEL_FIELDS");
		
		// The basic step has to run first: it produces the dictionary map and the run-time map
		// that the selection step reads and then adds to.
		BasicFieldDetailsWrapper fieldWrapper = retrieveABAPQueryBasicFieldsDetails(basicFieldsTable, queryInfo);
		
		List<SAPFieldMetadata> basicFields = fieldWrapper.getFieldList();
		Map<String, String> fieldDescMap = fieldWrapper.getFieldDescMap();
		Map<String, String> runtimeFieldDescMap = fieldWrapper.getRuntimeFieldDescMap();
		
		// The selection step puts new entries into fieldDescMap and runtimeFieldDescMap, so these
		// maps are changed after the basic fields have been named.
		List<SAPFieldMetadata> selFields = getABAPQuerySelFields(selFieldsTable, fieldDescMap, runtimeFieldDescMap);
		
		// Basic fields come first in the result and selection fields follow; selection field names
		// carry a leading '_' that getInfosetQuery uses to tell them apart.
		abapQueryFields.addAll(basicFields);
		abapQueryFields.addAll(selFields);
		
		return abapQueryFields;
	}
	
	/*
	 * Query info object
	 */
	private static class ABAPQueryInfo{
		/**
		 * Workplace character from SAPUtil.getWorkPlace, sent as the WORKSPACE import of the
		 * run-time query call.
		 */
		private char workPlace;
		private String userGroup;
		private String queryName;

		protected ABAPQueryInfo(char workplace, String userGroup, String queryName)
		{
			workPlace = workplace;
			this.userGroup = userGroup;
			this.queryName = queryName;
		}

		protected  char getWorkPlace() 
		{
			return workPlace;
		}

		protected String getUserGroup()
		{
			return userGroup;
		}

		protected String getQueryName()
		{
			return queryName;
		}
	}
	
	/*
	 * Two stage wrapper for ABAP  introspection
	 * Contains the field meta-data wrapper and related maps
	 */
	private static class BasicFieldDetailsWrapper
	{		
		/**
		 * Keys are TABNAME-FIELDNAME strings built in fetchFieldDescriptions, and values are
		 * dictionary texts, which may be null when no text was found.
		 */
		private Map<String, String> fieldDescMap; 
		private Map<String, String> runTimeDescMap;
		private List<SAPFieldMetadata> fieldList;

		protected Map<String, String> getFieldDescMap()
		{
			return fieldDescMap;
		}
		
		protected void setFieldDescMap(Map<String, String> fieldDescMap)
		{
			this.fieldDescMap = fieldDescMap;
		}

		protected List<SAPFieldMetadata> getFieldList()
		{
			return fieldList;
		}
		
		protected void setFieldList(List<SAPFieldMetadata> fieldList){
			this.fieldList = fieldList;
		}
		
		protected Map<String, String> getRuntimeFieldDescMap()
		{
			return runTimeDescMap;
		}
		
		protected void setRunTimeDescMap(Map<String, String> runTimeDescMap){
			this.runTimeDescMap = runTimeDescMap;
		}

	}
	
	/*
	 * Step 1 - Fetch the basic field descriptions
	 */
	protected BasicFieldDetailsWrapper retrieveABAPQueryBasicFieldsDetails(JCoTable table, ABAPQueryInfo queryInfo){
		
		
		// Builds the basic field list, resolves a label for each field and returns the list
		// together with both description maps for the selection step.
		BasicFieldDetailsWrapper basicFieldsWraper = new BasicFieldDetailsWrapper();
		
		List<SAPFieldMetadata> basicFieldList = new ArrayList<SAPFieldMetadata>();
		
		List<String> fetchFieldDescList = new ArrayList<String>();
		 
		// A null or empty FIELDS table still runs the lookups below with an empty name list, so
		// the result holds an empty field list and no table reads are made.
		if(table != null && !table.isEmpty())
		{
			table.firstRow();
			
			do
			{
				// Basic meta data for the field
				String fieldname = table.getString(4);
				// Columns are read by position here (name 4, type 5, output length 6, decimals 7),
				// unlike getABAPQueryBasicFields, which reads them by column name.
				char fieldtype = table.getChar(5);
				int outputLength = table.getInt(6);
				int decimal = table.getInt(7); 
				
				// Fields with zero output length are logged at info level and left out of both the
				// result and the description lookup.
				if(outputLength == 0){
					StringBuilder sb  = new StringBuilder();
					sb.append("retrieveABAPQueryBasicFieldsDetails");
					sb.append("Ignoring field having zero output length ");
					sb.append(fieldname);
					logger.info(sb.toString());
				}
				else{
				
					//Initialize the field with label same as field name
					SAPFieldMetadata field = SAPFieldMetadata.getSAPFieldMetadata(fieldname, fieldname, fieldtype, 0, outputLength, decimal);
				
				
					basicFieldList.add(field);
					fetchFieldDescList.add(fieldname);
				}	
			}
			while(table.nextRow());
		}
		
		
		// Sorts the raw field names into per-table lookup lists and into names whose table/field
		// split had to be guessed.
		FetchFieldDescMapsWrapper ffwrapper = processFetchFieldDescList(fetchFieldDescList);
		
		Map<String, String> unresolvedFieldsMap = ffwrapper.getUnresolvedFieldsMap(); 
		Map<String, List<String>> fetchFieldDescMap = ffwrapper.getFetchFieldDescMap();
		
		Map<String, String> runtimeDesc = null;
		
		//Fetch the run-time descriptions in a separate thread while the dictionary descriptions are fetched
		QueryInvoker queryInvoker = new QueryInvoker(queryInfo);
		ExecutorService exeServ = sapclient.getExecutorService();
				
		// The run-time lookup starts before the dictionary lookup so that both remote round trips
		// overlap.
		Future<Map<String,String>> future = exeServ.submit(queryInvoker);
		
		// Runs on the calling thread while the submitted task is still working.
		Map<String, String> fieldDescMap = fetchFieldDescriptions(fetchFieldDescMap);
		
		try {
			// Waits at most 60 seconds in all for the run-time descriptions; this wait starts only
			// after the dictionary lookup has returned.
			runtimeDesc = future.get(60, TimeUnit.SECONDS);
			
		} catch (InterruptedException interruptedException) {
			// On interruption, task failure or timeout, an empty mutable map takes its place, so
			// the selection step can still add entries to it.
			runtimeDesc = new HashMap<String, String> (0);
		} catch (ExecutionException executionException) {
			runtimeDesc =  new HashMap<String, String> (0);
		} catch (TimeoutException timeoutException) {
			logger.debug("Query is taking too long, skipping runtime descriptions");
			runtimeDesc =  new HashMap<String, String> (0);
		}
		
		// Tracks labels already given out, so a second field with the same description keeps its
		// technical name as a suffix.
		Set<String> uniqueFieldDescs = new HashSet<String> ();
		for(SAPFieldMetadata field : basicFieldList)
		{
			String fieldname = field.getName();
			
			String fieldDesc = null;
			
			// A TEXT field such as TEXT_TAB_FLD splits into three parts, giving a lookup key built
			// from TAB and FLD; other TEXT names use the key guessed in processFetchFieldDescList,
			// which may be null.
			if(fieldname.startsWith("TEXT")){

				String array[] = fieldname.split("_");
				String key = null;
				if(array.length == 3)
					key = SAPUtil.concateNateUsingDelimiter(array[1], array[2]);
				else{
					// Returns null both for names that were never guessed and for names whose
					// guess failed, and in either case no dictionary label is used.
					key = unresolvedFieldsMap.get(fieldname);
				}
				
				if(key != null)
				{
					String desc = fieldDescMap.get(key);
					
					if(desc != null){
						StringBuffer sb = new StringBuffer(TEXT_FIELD_PREFIX);
						sb.append(desc);
						
						fieldDesc = sb.toString();
					}
						
				}
			}
			else{
				// Non-TEXT names are looked up directly, so only names of the form TAB-FIELD can
				// match the TABNAME-FIELDNAME keys.
				String key = field.getName();
				
				String desc = fieldDescMap.get(key);
				
				if(desc != null)
				{
					fieldDesc = desc;
				}
			}
			
			// The run-time description is used only when the dictionary gave nothing that
			// SAPUtil.isValid accepts.
			if(!SAPUtil.isValid(fieldDesc)){
				
				if(runtimeDesc.containsKey(fieldname)){
				
					String fdesc = runtimeDesc.get(fieldname);
					
					if(SAPUtil.isValid(fdesc))
					{
						fieldDesc = fdesc;
					}
				}
			}
			//Set the description of a field as the new name
			if(fieldDesc != null)
			{
				
				// The first field with a given label takes the bare label.
				if(!uniqueFieldDescs.contains(fieldDesc)){
						field.setName(fieldDesc);
					
						uniqueFieldDescs.add(fieldDesc);
				}else{
					// Later fields with the same label become "label originalName";
					// field.getName() is still the technical name here, so "Amount" repeated for
					// TAB-FLD gives "Amount TAB-FLD".
					StringBuilder sb = new StringBuilder();
				
					sb.append(fieldDesc);
					sb.append(" ");
					sb.append(field.getName());
					
					field.setName(sb.toString());
				}
			}
		}
		
		basicFieldsWraper.setFieldList(basicFieldList);
		basicFieldsWraper.setFieldDescMap(fieldDescMap);
		basicFieldsWraper.setRunTimeDescMap(runtimeDesc);
		
		return basicFieldsWraper;
	}
	
	/*
	 * Wrapper for the result of fetch field description query
	 */
	private static class FetchFieldDescMapsWrapper{
		/**
		 * Maps each field name whose table could not be taken from a plain split to its guessed
		 * lookup key, or to null when no guess was made.
		 */
		private final Map<String, String> unresolvedFieldsMap;
		
		/**
		 * Table name to the distinct field names to read from DD03L for that table.
		 */
		private final Map<String, List<String>> fetchFieldDescMap;

		FetchFieldDescMapsWrapper(Map<String, String> unresolvedFieldsMap, Map<String, List<String>> fetchFieldDescMap)
		{
			this.unresolvedFieldsMap = unresolvedFieldsMap;
			this.fetchFieldDescMap = fetchFieldDescMap;
		}
		
		protected Map<String, String> getUnresolvedFieldsMap(){
			return this.unresolvedFieldsMap;
		}
		
		protected Map<String, List<String>> getFetchFieldDescMap(){
			return this.fetchFieldDescMap;
		}
	}
	
	/*
	 * Groups the field names by table for the description lookup
	 */
	private FetchFieldDescMapsWrapper processFetchFieldDescList(List<String> fetchFieldDescList)
	{
		// Names with a TEXT prefix and an underscore, or with a hyphen, whose split does not give
		// exactly three or two parts respectively.
		List<String> unresolvedFields = new ArrayList<String> (); 
		
		Map<String, List<String>> fetchFieldDescMap = new HashMap<String, List<String>>();
		
		for(String fieldname : fetchFieldDescList)
		{
			
			String tablename = null;
			String fname = null;
			
			//TEXT Fields 
			if( fieldname.startsWith("TEXT") && fieldname.indexOf('_') != -1)
			{
				// TEXT_TAB_FLD gives table TAB and field FLD; TEXT_TAB_NET_VAL has four parts and
				// is kept for the guess below.
				String array[] = fieldname.split("_");
				
				if(array.length == 3){
					tablename = array[1];
					fname = array[2];
				}
				else{
					unresolvedFields.add(fieldname);
				}
			}
			//Look up field descriptions for all other  fields
			else if(fieldname.indexOf("-") != -1)
			{
				// TAB-FLD gives table TAB and field FLD; a name without "-" or "_" is never looked
				// up in the dictionary.
				String array[] = fieldname.split("-");
				
				if(array.length == 2){
				
					tablename = array[0];
					fname = array[1];
				}
				else{
					unresolvedFields.add(fieldname);
				}
				
			}
			
			// addField skips a field name that is already in its table's list, so repeated names
			// give only one lookup entry.
			if(tablename != null && fname != null){
				addField(fetchFieldDescMap,tablename,fname ); 
			}
		}
		
		//Some field names contain a known table name followed by a field name
		//without a distinguishable separator. These are resolved against the
		//table names already collected.
		
		Set<String> tabNames = fetchFieldDescMap.keySet();
		
		// Each unresolved name is matched against the table names already found from the cleanly
		// split names.
		Map<String, String> unresolvedFieldsMap = new HashMap<String, String>(unresolvedFields.size());
		
		for(String usfname : unresolvedFields)
		{
			// The first table name found inside the name wins; tables are visited in HashMap
			// order, so when several could match, which one is used is not fixed.
			for(String tabname : tabNames)
			{
				// For TEXT_TAB_NET_VAL with table TAB: i is 5 and len is 3, the name is 16
				// characters long and 16 is greater than 9, so the table is TAB and the field is
				// substring(9), which is NET_VAL.
				int i = usfname.indexOf(tabname);
				if(i > -1)
				{
					int len = tabname.length();
					//intertable join resolve
					if(usfname.length() > i+len+1)
					{
						// One separator character after the table name is skipped, and everything
						// after it, underscores included, becomes the field name.
						String tablename = usfname.substring(i, i+len);
						String fieldname = usfname.substring(i+len+1);
						
						String key = SAPUtil.concateNateUsingDelimiter(tablename, fieldname);
						
						unresolvedFieldsMap.put(usfname, key);
						
						addField(fetchFieldDescMap,tablename,fieldname ); 
						
						break;
					}
				}
				//fill the map and forget
				else{
					// Records that this table gave no match; a later matching table in the same
					// loop replaces the null entry.
					unresolvedFieldsMap.put(usfname, null);
				}
			}
		}
				
		return new FetchFieldDescMapsWrapper(unresolvedFieldsMap, fetchFieldDescMap);
	}
	
	// Adds a field name to its table's list, creating the list for a new table and ignoring a name
	// that is already present.
	private void addField(Map<String, List<String>> fieldsmap, String tablename, String fname )
	{
		if( fieldsmap.containsKey(tablename)){
			
			List<String> list = fieldsmap.get(tablename);
			
			if(!list.contains(fname))
							list.add(fname);
			
		}else{
			List<String> list = new ArrayList<String> ();
			
			list.add(fname);
			
			fieldsmap.put(tablename, list);
		}
	}
	
	/*
	 * Retrieves the field descriptions from the SAP data dictionary tables
	 */
	private Map<String, String> fetchFieldDescriptions(Map<String, List<String>> fieldsmap)
	{
		// Two passes: DD03L gives the data element (ROLLNAME) of each TABNAME-FIELDNAME, then
		// DD04T gives the text of each data element in the client's ISO language.
		Set<Map.Entry<String, List<String>>> entset = fieldsmap.entrySet();

		List<String> cols = new ArrayList<String>();
		
		cols.add("FIELDNAME");
		cols.add("ROLLNAME");
		
		Map<String, String> fieldDetailsMap = new HashMap<String, String>();
		for(Map.Entry<String, List<String>> entry : entset)
		{
			String tabname = entry.getKey();
			
			List<String> fields = entry.getValue();					
			
			if(fields.size() > 0)
			{
				// The quoted names go into a FIELDNAME IN (...) condition together with TABNAME =
				// table, so there is one DD03L read for each table.
				fields = SAPUtil.getQuotedList(fields);
						
				SAPOptionBuilder ob = new SAPOptionBuilder();
				
				ob.buildWhereClause("TABNAME", "=", SAPUtil.getQuotedValue(tabname));
				ob.addANDOperator();
				ob.buildOption("FIELDNAME");ob.buildOption(" ");;
				ob.buildOption("IN"); ob.buildOption(" ");
				ob.buildInClauseValues(fields);
			
				List<String> optionslist = ob.getOptions();
				// The two zero arguments are passed through to sapclient.getTableData without
				// change.
				JCoParameterList plist = sapclient.getTableData("DD03L", cols, optionslist,0,0);
						
				SAPTable stable = new SAPTable(plist,sapclient);
				
				//Builds the TABNAME-FIELDNAME key
				StringBuilder sb = new StringBuilder();
				
				// A table name with two fields FLD1 and FLD2 adds the keys TAB-FLD1 and TAB-FLD2,
				// each mapped to its data element.
				while(stable.next())
				{
					String fieldname = stable.getFieldValue("FIELDNAME");
					sb.append(tabname);
					sb.append("-");
					sb.append(fieldname);

					String rollname = stable.getFieldValue("ROLLNAME");
					
					fieldDetailsMap.put(sb.toString(), rollname);
					
					// The builder is cleared after each row so keys do not run into one another.
					sb.setLength(0);
				}
			}
		}
		
		Collection<String> values = fieldDetailsMap.values();
		
		// The data elements of every table are gathered into one list, so all descriptions come
		// from a single DD04T read.
		List<String> rollnames = SAPUtil.getQuotedList(values);
			
		if(rollnames.size() > 0)
		{
			SAPOptionBuilder ob = new SAPOptionBuilder();
			// Only texts in the client's ISO language are read, so data elements with no text in
			// that language end up with a null description.
			ob.buildWhereClause("DDLANGUAGE", "=", SAPUtil.getQuotedValue(sapclient.getIsoLanguage()));
			ob.addANDOperator();
			ob.buildOption("ROLLNAME");ob.buildOption(" ");;
			ob.buildOption("IN"); ob.buildOption(" ");
			ob.buildInClauseValues(rollnames);
			
			List<String> options = ob.getOptions();
			
			cols = new ArrayList<String>();
			 
			cols.add("ROLLNAME");
			cols.add("DDTEXT");
			
			// Reads ROLLNAME and DDTEXT for the collected data elements.
			JCoParameterList plist = sapclient.getTableData("DD04T", cols, options, 0, 0);
			
			SAPTable stable = new SAPTable(plist,sapclient);
			
			Map<String, String> descMap = new HashMap<String, String>(); 
			
			while(stable.next())
			{
				String rollname = stable.getFieldValue("ROLLNAME");
				
				String desc = stable.getFieldValue("DDTEXT");
				
				descMap.put(rollname, desc);
				
			}
			
			// Replaces each data element value with its text, or with null when DD04T returned
			// none; only existing keys are updated, so changing them inside the loop is allowed.
			for(Map.Entry<String, String> entry : fieldDetailsMap.entrySet())
			{
				String name = entry.getKey();
				String rollname = entry.getValue();
				String desc = descMap.get(rollname);
			
				fieldDetailsMap.put(name, desc);
			}
		}
		
		return fieldDetailsMap;
	}
	
	/*
	 * Invokes the callable to SAP
	 */
	private class QueryInvoker implements Callable<Map<String,String>> 
	{
		/**
		 * Sent unchanged as the DBACC import of the run-time query call.
		 */
		private static final String ABAP_INTROSPECTION_DBACCESS = "100";
		private final ABAPQueryInfo _queryInfo;
		
		QueryInvoker(ABAPQueryInfo queryInfo)
		{
			_queryInfo = queryInfo;
		}
		
		/**
		 * Runs the query function with DATA_TO_MEMORY set and reads the LISTDESC table into a map
		 * from FNAME to FDESC.
		 */
		private Map<String, String> fetchABAPFieldsFromRunTime(ABAPQueryInfo queryInfo){
			
			Map<String, String> fieldDescMap = new HashMap<String, String>();
			
			try
			{
				JCoFunctionTemplate queryTempl =
					sapclient.getFunctionTemplate(FunctTempl.SAP_ABAP_QUERY_FUN_TEMPL);
	
				JCoFunction function = queryTempl.getFunction();
				
				JCoParameterList iparams = function.getImportParameterList();
	
				iparams.setValue("WORKSPACE", queryInfo.getWorkPlace());
				iparams.setValue("USERGROUP", queryInfo.getUserGroup());
				iparams.setValue("QUERY", queryInfo.getQueryName());
				iparams.setValue("DBACC", ABAP_INTROSPECTION_DBACCESS);
				iparams.setValue("DATA_TO_MEMORY", "X");
	
				if(logger.isDebug()){
					logger.debug("fetchABAPFieldsFromRunTime");
				}
								
				sapclient.executeRemoteFunction(function);
	
				JCoParameterList tableParams = function.getTableParameterList();
				
				// Descriptions are keyed by the raw FNAME, which is the same key
				// retrieveABAPQueryBasicFieldsDetails uses when it looks them up.
				JCoTable table = tableParams.getTable("LISTDESC");
				
				if (table != null && !table.isEmpty())
				{
					table.firstRow();
					
					do{
						String fieldName = table.getString("FNAME");
						String fieldDesc = table.getString("FDESC");
						
						// Rows with a null name or description, or with a description containing
						// UNEXPECTED_STRING, are skipped.
						if(fieldName != null && fieldDesc != null && fieldDesc.indexOf(UNEXPECTED_STRING) == -1 )
								fieldDescMap.put(fieldName, fieldDesc);
					}
					while(table.nextRow());
				}
			}
			catch(ERPException ex){
				//Ignore the inability to fetch extended descriptions. This does not affect the basic function.
				if(logger.isDebug()){
					// Only ERPException is caught here; any other exception ends the task, and
					// future.get then gives an ExecutionException.
					logger.debug("Fetching field descriptions - runtime failed!! ", ex);
				}
			}
			return fieldDescMap;
		}
		
		
		@Override
		public Map<String, String> call() throws Exception {
			
			// Runs on the client's executor thread, so it uses the shared sapclient at the same
			// time as the dictionary reads on the calling thread.
			return fetchABAPFieldsFromRunTime(_queryInfo);
		}

	}
	
	/*
	 * Gets the basic table fields retrieved from the FIELDS TABLE parameter.
	 */
	protected List<SAPFieldMetadata> getABAPQueryBasicFields(JCoTable table)
	{
		
		// Unlike the positional reads in retrieveABAPQueryBasicFieldsDetails, this uses FDESC from
		// the table as the field text and keeps every row, including those with zero output
		// length.
		List<SAPFieldMetadata> queryFields = new ArrayList<SAPFieldMetadata> ();
		
		if(!table.isEmpty())
		{
			table.firstRow();
			
			do
			{
				String fieldName = table.getString("FNAME");
				
				String fieldDesc = table.getString("FDESC");
				
				// Only the type column is read by position; the other columns are read by name.
				char fieldType = table.getChar(5);
				
				int decimal = table.getInt("FDEC");
								
				int outputLength = table.getInt("FOLEN");
				
				SAPFieldMetadata field = SAPFieldMetadata.getSAPFieldMetadata(fieldName, fieldDesc, fieldType, 0, outputLength, decimal);
				
				queryFields.add(field);
			}while(table.nextRow());
		}
		
		return queryFields;
	}
	
	/*
	 * Processes the selection fields from SEL_FIELDS
	 */
	private List<SAPFieldMetadata> getABAPQuerySelFields(JCoTable selFieldsTable, 
																												Map<String, String> fieldDescMap, 
																												Map<String, String> runtimeFieldDescMap){
		
		// Builds selection field metadata, stores selection texts as run-time descriptions, looks
		// up any missing dictionary texts and names each field with a leading '_'.
		List<SAPFieldMetadata> selFields = new ArrayList<SAPFieldMetadata> ();
		
		List<String> fetchFieldDescList = new ArrayList<String>();
		
		if(selFieldsTable != null && !selFieldsTable.isEmpty())
		{
			selFieldsTable.firstRow();
			
			do
			{
				char type = selFieldsTable.getChar("TYPE");
				int len = selFieldsTable.getInt("LENGTH");
				char radioButton = selFieldsTable.getChar("CHE_RAD");
				char nodispay = selFieldsTable.getChar("NODISPLAY");
				// FNAME, SPNAME and FTEXT are trimmed here, unlike in getSelectionFields, which
				// keeps the raw values.
				String fieldName = selFieldsTable.getString("FNAME").trim();
				String spname = selFieldsTable.getString("SPNAME").trim();
				String fieldText = selFieldsTable.getString("FTEXT").trim();
				
				// Selection texts are added only for names that have no run-time description yet,
				// so descriptions from the run-time call take precedence.
				if(SAPUtil.isValid(fieldText) && fieldText.indexOf(UNEXPECTED_STRING) == -1 && !runtimeFieldDescMap.containsKey(fieldName)){
					runtimeFieldDescMap.put(fieldName, fieldText);
				}
				
				//skip radio buttons, hidden fields, parameters starting with % and fields without a name
				if(radioButton == 'R' || nodispay == 'X'
							|| spname.startsWith("%")
							|| !SAPUtil.isValid(fieldName)
						)
				{
					// This check comes after the text has been stored, so radio buttons and hidden
					// fields still add to the run-time map.
					continue;
				}
				
				// The name temporarily holds SPNAME and the text holds FNAME; the loop below swaps
				// them into their final roles.
				SAPFieldMetadata field = SAPFieldMetadata.getSAPFieldMetadata(spname, fieldName, type, 0, len, 0);
									
				selFields.add(field);
				
				// Only names that the basic step did not already resolve are sent to the
				// dictionary again.
				if(!fieldDescMap.containsKey(fieldName))
				{
					fetchFieldDescList.add(fieldName);
				}
			}while(selFieldsTable.nextRow());
		}
		
		// Runs the same grouping and dictionary reads as the basic step, but without a parallel
		// run-time lookup, and adds the results to the shared fieldDescMap.
		FetchFieldDescMapsWrapper ffwrapper = processFetchFieldDescList(fetchFieldDescList);
		Map<String, String> unresolvedFieldsMap = ffwrapper.getUnresolvedFieldsMap(); 
		Map<String, List<String>> fetchFieldDescMap = ffwrapper.getFetchFieldDescMap();
		Map<String, String> fdescmap = fetchFieldDescriptions(fetchFieldDescMap);
		fieldDescMap.putAll(fdescmap);
		
		fdescmap = null;
		
		StringBuilder sb = new StringBuilder();
		Set<String> uniqueDescs = new HashSet<String> ();
		
		for(SAPFieldMetadata field : selFields)
		{
			String desc = null;
			
			String spname = field.getName();
			
			// Reads the FNAME stored in the text slot before the next line overwrites it with
			// SPNAME.
			String fieldname = field.getText();
			
			// The text now holds SPNAME, which is also the suffix used when two selection fields
			// share a description.
			field.setText(spname);
			
			boolean isTextField = fieldname.startsWith("TEXT")?true:false;
			
			// A name guessed in processFetchFieldDescList is swapped for its lookup key; a null
			// guess leaves the name unchanged.
			if(unresolvedFieldsMap.containsKey(fieldname))
			{
				String temp = unresolvedFieldsMap.get(fieldname); 
				if(temp != null)
					fieldname = temp;
			}
			
			if(fieldDescMap.containsKey(fieldname))
			{
				desc = fieldDescMap.get(fieldname);
			}
			else{
				if(runtimeFieldDescMap.containsKey(fieldname))
				{
					desc = runtimeFieldDescMap.get(fieldname);
				}
				else{
					// With no description anywhere, SPNAME becomes the label, and the Text: prefix
					// is dropped even when the field name starts with TEXT.
					desc = spname;
					isTextField = false;
				}
			}
		
			if(SAPUtil.isValid(desc))
			{
				//Selection field names are prefixed with '_'
				sb.append('_');
				// A TEXT field with description "Amount" becomes "_Text:Amount".
				if(isTextField)
				{
					sb.append(TEXT_FIELD_PREFIX);
				}
				sb.append(desc);
				
				String tmpdesc = sb.toString(); 
				// A repeated label gets the SPNAME appended, such as "_Amount SP_AMT"; only the
				// first use of each label is recorded.
				if(uniqueDescs.contains(tmpdesc))
				{
					sb.append(" ");
					sb.append(field.getText());
				}
				else{
					uniqueDescs.add(tmpdesc);
				}
				
				field.setName(sb.toString());
				
				sb.setLength(0);
			}
		}
		
		return selFields;
	}
	
	/*
	 * Uses a list of queried fields and filters to generate a query
	 */
	public String getInfosetQuery(String queryArea, String infoset, List<SAPFieldMetadata> queriedFields, List<SAPSelectionField> filters)
	{
		// Basic field labels are turned back into technical names for FIELDS, and filters become
		// SELECT_FIELDS names.
		List<String> fields = new ArrayList<String> ();
		List<String> selfields = new ArrayList<String> ();
		
		for(SAPFieldMetadata field : queriedFields)
		{
			String desc = field.getName();
			
			//The technical name is enclosed in the last pair of parentheses
			int i = desc.lastIndexOf("(");
			int j = desc.lastIndexOf(")");
			
			// For a label "Amount (TAB-FLD)" this gives TAB-FLD.
			String techname = desc.substring(i+1, j);
			
			// Names starting with '_' are selection fields from getABAPQuerySelFields and are left
			// out of the output field list.
			if(desc.charAt(0) != '_' )
			{
				fields.add(techname);
			}
		}
		
		for(SAPSelectionField field : filters)
		{
			String desc = field.getSelectDesc();
					
			// Only filters whose selection description does not start with '_' are passed on, each
			// by its selection name.
			if(desc.charAt(0) != '_' )
			{
				selfields.add(field.getSelectName());
			}
		}
		
		return generateQuery(queryArea, infoset, fields, selfields); 
		
	}
	
	
	/*
	 * Generates a query containing all the infoset fields
	 * 
	 */
	public String getInfosetQuery(String queryArea, String infoset)
	{
		
		// Asks for every field of the infoset and passes all of them to generateQuery with no
		// selection fields.
		char workplace = SAPUtil.getWorkPlace(queryArea);
		
		List<String> fields = new ArrayList<String> ();
		
		JCoFunctionTemplate funAreaTempl = sapclient.getFunctionTemplate(FunctTempl.ABAP_QUERY_FIELDS_FUN_TEMPL);
		JCoFunction function = funAreaTempl.getFunction();
			
		JCoParameterList importParams = function.getImportParameterList();
				
		importParams.setValue("WORKSPACE",workplace);
			
		importParams.setValue("FUNCAREA",infoset);
		
		if(logger.isDebug())
		{
			logger.debug("getInfosetQuery Query area "+queryArea+" infoset "+infoset);
		}
		
		sapclient.executeRemoteFunction(function);
		
		JCoParameterList tableParams = function.getTableParameterList();
		
		JCoTable	fieldlist = tableParams.getTable("FIELDLIST");
		
		if(fieldlist != null && !fieldlist.isEmpty())
		{
			fieldlist.firstRow();
			
			do
			{
				// Fields are added in the order the FIELDLIST rows come back.
				String techName = fieldlist.getString("NAME");
				fields.add(techName);
			}while(fieldlist.nextRow());
		}
		
		// A null selection list makes generateQuery leave the SELECT_FIELDS table empty.
		return generateQuery(queryArea, infoset, fields, null); 
	}
	
	/* 
	 * Calls the helper function to generate a list of fields to be included in the query
	 * fields - field names that need to be included
	 * selFields - fields that need be filtered on
	 */
	private String generateQuery(String queryArea, String infoset, List<String> fields, List<String> selFields)
	{
		// The workplace is worked out again from queryArea, so both getInfosetQuery overloads only
		// have to pass the area name.
		char workplace = SAPUtil.getWorkPlace(queryArea);
		
		StringBuilder sb = new StringBuilder();
		
		// The title is built as Norbevia_<infoset>_QUERY. For example, infoset ZSD gives
		// "Norbevia_ZSD_QUERY".
		sb.append("Norbevia");
		sb.append('_');
		sb.append(infoset);
		sb.append('_');
		sb.append("QUERY");
				
		// Every query generated for the same infoset gets the same title.
		String queryTitle = sb.toString();
		
		JCoFunctionTemplate remoteQueryGenTempl = sapclient.getFunctionTemplate(FunctTempl.ABAP_QUERY_GEN_FUN_TEMPL);
				
		JCoFunction queryGenFunc = remoteQueryGenTempl.getFunction();
		
		JCoParameterList qimportParams = queryGenFunc.getImportParameterList();
		
		qimportParams.setValue("WORKSPACE",workplace);
	
        qimportParams.setValue("FUNCAREA",infoset);
	
		qimportParams.setValue("QU_TITLE", queryTitle);
		qimportParams.setValue("WITH_SYSTEM_OBJECTS", "X");
		
		JCoParameterList tableParameters = queryGenFunc.getTableParameterList();
		
		JCoTable fieldsTable =  tableParameters.getTable("FIELDS");
		
		// Each technical name goes into the first column of a new FIELDS row, in list order.
		for(String field : fields){
			fieldsTable.appendRow();
			fieldsTable.setValue(0, field);
		}
		
		// An empty but non-null list also leaves SELECT_FIELDS empty; only null skips reading the
		// table.
		if(selFields != null ){
			JCoTable selFieldsTable =  tableParameters.getTable("SELECT_FIELDS");
			
			for(String selfield : selFields){
				selFieldsTable.appendRow();
				selFieldsTable.setValue(0, selfield);
			}
		}
		
		sapclient.executeRemoteFunction(queryGenFunc);
		
		// The name of the generated query is read from the QUERY export parameter after execution.
		String query = queryGenFunc.getExportParameterList().getString("QUERY");
		
		return query;
	}
	
	/**
	 * 
	 * Fetch the selection fields of a generated ABAP Query with their short names
	 * 
	 * @param queryArea
	 * @param query
	 * @return Map<String, String> - key field name, value selection parameter name 
	 */
	public Map<String, String> getSelectionFields(String queryArea, String query)
	{
		// Uses the same function as getABAPQueryFields, but only the SEL_FIELDS table is read.
		JCoFunctionTemplate remoteQueryFieldsTempl = sapclient.getFunctionTemplate(FunctTempl.SAP_ABAP_QUERY_SEL_FIELDS_TEMPL);
		
		JCoFunction remQurFun = remoteQueryFieldsTempl.getFunction();
		
		JCoParameterList paramsList = remQurFun.getImportParameterList();
		
		char workplace = SAPUtil.getWorkPlace(queryArea);
		
		paramsList.setValue("WORKSPACE",workplace);
		paramsList.setValue("QUERY",query);
		// The user group is fixed here rather than passed in, so this method only looks up queries
		// in that group.
		paramsList.setValue("USERGROUP", "SYSTGENERATE");
		
		sapclient.executeRemoteFunction(remQurFun);
			
		JCoParameterList selTableParams = remQurFun.getTableParameterList();
		
		//Selection fields of the query
		JCoTable selFieldsTable =  selTableParams.getTable("SEL_FIELDS");
		
		Map<String, String> selfields = new HashMap<String, String> ();
		
		if(selFieldsTable != null && !selFieldsTable.isEmpty())
		{
			selFieldsTable.firstRow();
			
			do
			{
				String fieldName = selFieldsTable.getString("FNAME");
				String spname = selFieldsTable.getString("SPNAME");
				
				// Rows with a blank FNAME are skipped; keys and values are stored untrimmed, and a
				// repeated FNAME keeps the last SPNAME.
				if(fieldName != null && fieldName.trim().length() > 0 ){
					
					selfields.put(fieldName, spname);
				}
			}while(selFieldsTable.nextRow());
		}
		return selfields;
	}
	
	/**
	 * Fetches the functional areas of a query area, skipping duplicate descriptions
	 * 
	 * @param queryAreaName
	 * @return
	 */
	public List<SAPFunctionalArea> getFunctionalAreas(String queryAreaName)
	{

		
		// Column 0 is the area name and column 1 its description; only the first area with each
		// description is kept and any later area with that description is dropped.
		List<SAPFunctionalArea> funAreas = new ArrayList<SAPFunctionalArea> (); 
		
		JCoFunctionTemplate funAreaTempl = sapclient.getFunctionTemplate(FunctTempl.SAP_ABAP_FUN_AREA_INFO_TMPL);
		JCoFunction function = funAreaTempl.getFunction();
		char workplace = SAPUtil.getWorkPlace(queryAreaName);
		
		JCoParameterList importParams = function.getImportParameterList();
		
		importParams.setValue("WORKSPACE",workplace);
		
		if(logger.isDebug())
		{
			logger.debug("getFunctionalAreas Query area "+queryAreaName);
		}
		
		sapclient.executeRemoteFunction(function);
		
		JCoParameterList tableParams = function.getTableParameterList();
		
		JCoTable	funcatalogtable = tableParams.getTable("FUNCAREACATALOG");
		
		// Descriptions already seen; a null text is treated like any other value.
		Set<String>	funAreaDescs = new HashSet<String> ();
		
		if(funcatalogtable != null && !funcatalogtable.isEmpty())
		{
			do
			{
				
				String area = funcatalogtable.getString(0);
				String text = funcatalogtable.getString(1);
				
				if(!funAreaDescs.contains(text))
				{
					funAreaDescs.add(text);
				
					SAPFunctionalArea funarea = new SAPFunctionalArea(area, text);
					funAreas.add(funarea);
				}
			}
			while(funcatalogtable.nextRow());
		}
		
		return funAreas;
	}
	
	/**
	 * Retrieves list of ABAP Query names for an input ABAP query sub-area on basis of
	 * query name pattern filtering.
	 * 
	 * @param funArea - Functional area
	 * @param queryArea - Query Area Global or Standard
	 * @param queryNameFilter - ABAP Query Name filter, like 'CO%' or '%FI' or '%SAP%' etc.
	 * 
	 * @return List of ABAP Query Info objects
	 */
	public List<SAPABAPQueryInfo> getABAPQueries(String funArea, String queryArea, String queryNameFilter)
	{
		List<SAPABAPQueryInfo> abapQueries = new ArrayList<SAPABAPQueryInfo> ();
		
		// The functional area and query name filter are sent unchanged as the generic-pattern
		// imports, so any wildcard handling is done by the remote function.
		JCoFunctionTemplate funAreaTempl = sapclient.getFunctionTemplate(FunctTempl.SAP_ABAP_QUERYLIST_FUN_TMPL);
		JCoFunction function = funAreaTempl.getFunction();
		char workplace = SAPUtil.getWorkPlace(queryArea);
	
		JCoParameterList importParams = function.getImportParameterList();
		
		importParams.setValue("GENERIC_FUNCAREA",funArea);
		importParams.setValue("WORKSPACE",workplace);
		importParams.setValue("GENERIC_QUERYNAME", queryNameFilter);

		if(logger.isDebug())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Fetching abap query list");
			sb.append(" Infoset ");
			sb.append(funArea);
			sb.append(" Query area ");
			sb.append(queryArea);
			sb.append(" Filter ");
			sb.append(queryNameFilter);
		
			logger.debug(sb.toString());
		}
		
		sapclient.executeRemoteFunction(function);
		
		JCoParameterList tableParams = function.getTableParameterList();
		
		JCoTable	queryCatalogtable = tableParams.getTable("QUERYCATALOG");
		
		// Makes query labels unique without dropping queries, unlike getFunctionalAreas.
		Set<String>	uniqueDescriptions = new HashSet<String> ();
		
		if(!queryCatalogtable.isEmpty())
		{
			do
			{
				String user_group = queryCatalogtable.getString(0);
				String queryname = queryCatalogtable.getString(1);
				String varient = queryCatalogtable.getString(2);
				String querytext = queryCatalogtable.getString(4);
				String varientText = queryCatalogtable.getString(5);

				// Each row is kept; columns 0, 1, 2, 4 and 5 are read by position and column 3 is
				// not used.
				if(!uniqueDescriptions.contains(querytext))
				{
					uniqueDescriptions.add(querytext);
				}
				else{
					// Only later repeats are renamed: two queries Q1 and Q2 both titled "Sales"
					// become "Sales" and "Sales-Q2".
					querytext = querytext +"-"+queryname;
				}
				
				SAPABAPQueryInfo query = new SAPABAPQueryInfo(queryname, user_group, querytext, varient, varientText, queryArea);
				
				abapQueries.add(query);
			}while(queryCatalogtable.nextRow());

		}
			
		return abapQueries;
	}
	
	/**
	 * 
	 * Deletes a generated ABAP query that is no longer valid
	 * 
	 * @param queryArea
	 * @param usrGroup
	 * @param oldQuery
	 * @return
	 */
	public boolean deleteGeneratedQuery(String queryArea, String usrGroup, String oldQuery)
	{
		// Stays true unless executing the remote function throws; any other outcome counts as a
		// successful deletion.
		boolean  isDeleted = true;
		
		JCoFunctionTemplate funAreaTempl = sapclient.getFunctionTemplate(FunctTempl.SAP_ABAP_QUERY_DELETE_FUN);
		
		JCoFunction function = funAreaTempl.getFunction();
		
		JCoParameterList importParams = function.getImportParameterList();
		
		char workplace = SAPUtil.getWorkPlace(queryArea);
		
		importParams.setValue("WORKSPACE",workplace);
		importParams.setValue("QUERY",oldQuery);
		importParams.setValue("USERGROUP", usrGroup);

		// A single blank is sent as the QUESTION import.
		importParams.setValue("QUESTION", " ");
		

		try
		{
			if(logger.isDebug())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("Deleting generated query ");
				sb.append("Query Area ");
				sb.append(queryArea);
				sb.append("User group ");
				sb.append(usrGroup);
			
				logger.debug(sb.toString());
			}
		
			sapclient.executeRemoteFunction(function);
		}
		catch(Exception e)
		{
			// Failures are logged and reported only through the false return value, so callers
			// must check it.
			logger.error("Error in deleting generated ABAP Query", e);
			isDeleted = false;
		}
		
		return isDeleted;
	}
}
