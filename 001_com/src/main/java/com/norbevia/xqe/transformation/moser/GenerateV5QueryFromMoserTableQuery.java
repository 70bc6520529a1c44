/*
 * Turns a Moser table-values request, given as XML name/value pairs, into a V5 query set over one
 * query subject, then turns that query's tabular result into an XML response that carries JSON
 * text. generateV5QuerySet parses the request, binds a metadata connection, and builds the query,
 * its selection of data items and a result definition whose single edge group references each data
 * item, with optional sort items. generateResponse later builds the response element and picks a
 * row handler by function type and output type, and passes it to
 * RelationalCrosstabCube.loadFromTabularQuery. Both handlers write column names, labels and cell
 * values into one shared JSONObject. They skip the first offset rows, because the query's topNRows
 * also counts those rows.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.Nag;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.V5Constants;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Moser command:
 * 
 * Parameter:
 * module (required) - module path of package or namespace
 * querySubject (required) - query path of query Subject
 * resultCount (required) - number of rows in the result
 * offset (optional) - offset into the result set.
 * projections (optional) - specifies the list of dataitems returned
 */
public final class GenerateV5QueryFromMoserTableQuery {
	/**
	 * Slot names recognised in the request's nameAndValue pairs; the optional "offset" slot is
	 * matched by its literal string instead.
	 */
	final private static String MODULE = "module";
	final private static String QUERYSUBJECT = "querySubject";
	final private static String RESULTCOUNT = "resultCount";
	final private static String NAME = "name";
	final private static String VALUE = "value";
	private static final String ITEM = "item";
	private static final String NAGS = "nags";
	private static final String QUERY_NAME = "QueryMoserValues";
	private static final String QRD_NAME = "QueryMoserValuesQRD";
	private static final String EDGE_NAME = "QueryMoserValuesEdge";
	private static final String VALUESET_NAME = "QueryMoserValuesValueSet";
	private static final String GROUPBODY_NAME = "QueryMoserValuesGroupBody";
	/**
	 * Outer element names of the response; addJsonStringValueToResponse finds the item through
	 * RESULT.
	 */
	public final static String RESPONSE = "getTableValuesResponse";
	public final static String RESULT = "getTableValuesResult";
	private static final String COLUMN_NAMES = "columnNames";
	private static final String COLUMN_LABELS = "columnLabels";
	private static final String ROWS = "rows";
	private static final String COLUMNS = "columns";
	private static final String TABULAR = "tabular";
	private static final String OUPUT_TYPE = "outputType";
	/**
	 * Request slot holding a JSON array of objects, each with an identifier and an optional
	 * aggregate and sort.
	 */
	private static final String QUERYITEMS = "projections";
	private static final String IDENTIFIER = "identifier";
	private static final String AUTOSUMMARIZE = "autoSummary";
	
	/**
	 * Builds the query set and makes it the planning root. It throws MSR_InvalidMoserCommandSpec
	 * when module, querySubject or resultCount is missing, and the error reports how many of the
	 * three were found.
	 */
	public static V5QuerySet generateV5QuerySet(final PlanningEnvironment env, final Element elem) {
		// create the query
		XQENodeFactory nf = env.getNodeFactory();
		
		// create a V5QuerySet object
		V5QuerySet querySet = (V5QuerySet)nf.createNode(V5NodeTypeEnum.QUERYSET);
		// The set is indexed and made the root before any child is attached.
		env.getNodeIndex().addNode(querySet);
		env.setRoot((IXQEQueryNode)querySet);
		
		// create a V5Query object
		V5Query query = (V5Query)nf.createNode(V5NodeTypeEnum.QUERY);
		querySet.addChild(query);
		query.setPropertyValue(NAME, QUERY_NAME);
		query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(), "true");
		
		// create a V5Source object
		V5Source source = (V5Source)nf.createNode(V5NodeTypeEnum.SOURCE);
		query.addChild(source);
		
		String modulePath = null;
		String querySubjectPath = null;
		String resultCount = null;
		// Defaults to "0" so the topNRows sum below still works when no offset slot is sent.
		String offset = "0";
		String queryItemSpecs = null;
		String autoSummarize = null;
		
		List lst = elem.elements();
		// Each child is read as a nameAndValue pair. If two pairs carry the same slot name, the
		// later one wins.
		for(int i=0, size=lst.size(); i < size; i++) {
			Element nameAndValue = (Element)lst.get(i);
			List lst2 = nameAndValue.elements();
			//  tabQuery Sample: 
			//  <tabQuery>  
			// 				<nameAndValue><name>module</name><value>url</value></nameAndValue> 
			//          	<nameAndValue><name>querySubject</name><value>xxx</value></nameAndValue>
			//          	<nameAndValue><name>resultCount</name><value>xxx</value></nameAndValue>
			//			</tabQuery>
			HashMap<String, String> hash = new HashMap<String, String>();  // store all the children elements <name> and <value> in <nameAndValue>
			// Children other than name and value are stored but never read; a repeated name or
			// value child overwrites the earlier one.
			for(int j=0; j < lst2.size(); j++) {
				Element elementChild = (Element)lst2.get(j);
				String qname = elementChild.getName();  // <name> or <value>
				hash.put(qname, elementChild.getText()); 
			}
			
			// Pairs that lack a name or a value, or whose name is not recognised, are ignored.
			String slotName = hash.get(NAME);
			if(slotName != null) {
				String slotValue = hash.get(VALUE);
				if(slotValue != null) {
					if(MODULE.equals(slotName)) {
						modulePath = slotValue;
					}
					else if(QUERYSUBJECT.equals(slotName)) {
						querySubjectPath = slotValue;
					}
					else if(RESULTCOUNT.equals(slotName)) {
						resultCount = slotValue;
					} else if("offset".equals(slotName)) {
						offset = slotValue;
					} else if(QUERYITEMS.equals(slotName)) {
						queryItemSpecs = slotValue;
					} else if(AUTOSUMMARIZE.equals(slotName)) {
						autoSummarize = slotValue;
					}
				}
			}
		}
		
		if(modulePath != null && querySubjectPath != null && resultCount != null) {
			querySet.setPropertyValue("modelPath", modulePath);
			
			MetadataConnection connection =  env.getMetadataConnection();
			// With no connection yet, the source names the module path directly; otherwise it
			// takes the existing connection's model path and type.
			if (connection == null){
				source.setModel(modulePath);
				source.setModelType(MODULE);
			} else {
				source.setModel(connection.getModelPath());
				source.setModelType(connection.getModelType());
			}
			
			RequestEnvironment reqEnvironment = env.getRequestEnvironment();
			ExecutionEnvironment execEnvironment = reqEnvironment.getExecutionEnvironment();
			// Opens a Moser connection for the module path and times the lookup under the
			// "mfwRequest" metric.
			if (connection == null) {
				MetricsService.startCollectingMetric(reqEnvironment, "mfwRequest");
				connection = MetadataService.getInstance().getConnection("MOSER", modulePath, execEnvironment, true);
				MetricsService.endCollectingMetric(reqEnvironment, "mfwRequest");
			}
			
			// register the model's data sources with the execution environment
			List<IModelDataSource> modelDSList = connection.getModelDataSources();
			if (modelDSList != null) {
				for(int i=0; i < modelDSList.size(); i++) {
					IModelDataSource dataSource = modelDSList.get(i);
					execEnvironment.getOrAddDataSource(dataSource);
				}
			}
			// The connection is stored so later planning steps use the same one.
			env.setMetdataConnection(connection);
			source.setIsBound();

			IXQEQueryNode selection = nf.createNode(V5NodeTypeEnum.SELECTION);
			query.addChild(selection);
			// Auto summary is turned off only when the slot is absent or exactly "false"; any
			// other value leaves the selection's default.
			if(autoSummarize == null || autoSummarize.equals("false")) {
				((V5Selection)selection).setAutoSummary(false);
			}
			
			// The cast assumes a MoserMetadataConnection; a connection of any other type throws
			// ClassCastException here.
			MoserMetadataConnection mfwConnection = (MoserMetadataConnection)connection;
			IMetadata md = mfwConnection.bindQuerySubjectReference(querySubjectPath);
			JSONArray queryItems = null;
			if(queryItemSpecs != null) {
				try {
					// A malformed projections string becomes EXE_InvalidJSONFormat instead of an
					// IOException.
					queryItems = JSONArray.parse(queryItemSpecs);
				} catch (IOException e) {
					throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat);
				}
			}
			// if md is a shortcut, get the target
			List<IMetadata> md_children = null;
			// The shortcut is resolved once. If its target is a query subject, the target expands
			// into its items; any other target becomes a single column.
			if(md instanceof IShortcut) {
				md = ((IShortcut)md).getTarget();
			}
			// A query subject with no items or measures is rejected, because it would give a query
			// with no columns.
			if (md instanceof IQuerySubject) {
				IQuerySubject qs = (IQuerySubject) md;
				md_children = qs.getQueryItemsAndMeasures();
				if ((md_children == null) || md_children.isEmpty()) {
					throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidQuerySubject, qs.getName());
				}
				
			} else {
				// Other metadata, such as a single item, becomes the only column.
				md_children = new ArrayList<IMetadata>();
				md_children.add(md);
			}

			V5QueryResultDefinition qrd = (V5QueryResultDefinition)nf.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
			querySet.addChild(qrd);
			// A resultCount of "-1" means no row limit. Otherwise the limit includes the offset
			// rows that the handlers skip later. For example, resultCount 10 and offset 20 give
			// topNRows 30, and rows 21 to 30 are returned. A non-numeric value throws
			// NumberFormatException.
			if (!resultCount.equals("-1")) {
				String sTopNRows = Long.toString(Long.valueOf(resultCount).longValue() + Long.valueOf(offset).longValue());
				qrd.setPropertyValue("topNRows", sTopNRows);
			}
			qrd.setPropertyValue("name", QRD_NAME);
			qrd.setRefQueryProperty(QUERY_NAME);
			
			// create a V5Edge, V5EdgeGroup, V5ValueSet and GroupBody nodes
			IXQEQueryNode edge = nf.createNode(V5NodeTypeEnum.EDGE);
			qrd.addChild(edge);
			edge.setPropertyValue("name", EDGE_NAME);
			
			V5EdgeGroup edgeGroup = (V5EdgeGroup) nf.createNode(V5NodeTypeEnum.EDGEGROUP);
			edge.addChild(edgeGroup);
			
			V5ValueSet valueSet = (V5ValueSet)nf.createNode(V5NodeTypeEnum.VALUESET);
			edgeGroup.addChild(valueSet);
			valueSet.setNameProperty(VALUESET_NAME);
			
			IXQEQueryNode groupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY);
			valueSet.addChild(groupBody);
			groupBody.setPropertyValue("name", GROUPBODY_NAME);

			// Counter for the data item names c0, c1 and so on. It advances only when a data item
			// is created, so the names stay contiguous.
			int ci = 0;
			if(queryItems != null) {
				Object[] queryItemArray = queryItems.toArray();
				for(Object o : queryItemArray) {
					JSONObject qi = (JSONObject)o;
					String identifier = (String)qi.get(IDENTIFIER);
					// Only the last dot-separated segment is compared with child names; for
					// example "a.b.Revenue" is matched as "Revenue".
					String[] split = identifier.split("\\.");
					identifier = split[split.length - 1];
					
					// Every child with a matching name yields a data item. An identifier that
					// matches none is dropped silently, and one that matches several yields
					// several. Column order follows projection order.
					for (IMetadata child : md_children) {
						if(child.getName().equals(identifier)) {
							String name = createDataItemName(Integer.toString(ci++));
							createDataItem(connection, child, nf, 
									selection, name, (String)qi.get("aggregate"));
							
							// The sort value is passed through unchanged as sortOrder, and sort
							// items are added to the value set in projection order.
							String sort = (String)qi.get("sort");
							if(sort != null) {
								// create a sort node
								V5SortItem sort_item = (V5SortItem)nf.createNode(V5NodeTypeEnum.SORTITEM);
								sort_item.setPropertyValue("refDataItem", name);
								sort_item.setPropertyValue("sortOrder", sort);
								valueSet.addChild(sort_item);
							}
							
							IXQEQueryNode refDataItem = nf.createNode(V5NodeTypeEnum.DATAITEMREF);
							refDataItem.setPropertyValue("refDataItem", name);
							groupBody.addChild(refDataItem);
						}
					}
				}
			} else {
				// Without projections, every child becomes a column in metadata order, with no
				// aggregate or sort.
				for (IMetadata child : md_children) {
					String name = createDataItemName(Integer.toString(ci++));
					createDataItem(connection, child, nf, selection, name, null);
					
					IXQEQueryNode refDataItem = nf.createNode(V5NodeTypeEnum.DATAITEMREF);
					refDataItem.setPropertyValue("refDataItem", name);
					groupBody.addChild(refDataItem);
				}
			}

			return querySet;
		} else {
			// Counts the required slots that were present, for the error message.
			int numParam = 0;
			if(modulePath != null)
				numParam++;
			if(querySubjectPath != null)
				numParam++;
			if(resultCount != null)
				numParam++;
			throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserCommandSpec, "getTableValues", "3", numParam);
		}
	}
	
	/**
	 * Prefixes the counter, so "3" becomes "c3"; the row handlers match columns by position, not
	 * by these names.
	 */
	public static String createDataItemName(String name) {
		return "c" + name;
	}
	
	/**
	 * Appends a data item named name under the selection and binds md to it through a bound model
	 * identifier child.
	 */
	private static void createDataItem(MetadataConnection connection, IMetadata md, XQENodeFactory nf,
			IXQEQueryNode selection, String name, String aggregate) {
		V5DataItem dl = (V5DataItem)nf.createNode(V5NodeTypeEnum.DATAITEM);
		selection.addChild((IXQEQueryNode)dl);
		dl.setPropertyValue("name", name);
		if(aggregate != null) {
			// A "count" aggregate is mapped to countDistinct; any other aggregate string is passed
			// through unchanged.
			if(aggregate.equals("count")) {
				dl.setAggregateProperty("countDistinct");
			} else {
				dl.setAggregateProperty(aggregate);
			}
		}
		
		// create a V5BoundModelIdentifier object
		V5BoundModelIdentifier bound = (V5BoundModelIdentifier)nf.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		bound.setMetadata(md);
		dl.addChild(bound);
	}
	
	public static Element generateResponse(ExecutionEnvironment execEnv, RSAPIDataset rsapiDataset, Element moserTreeXML) {
		// An instance is needed because both row handlers are inner classes that require an
		// enclosing object.
		GenerateV5QueryFromMoserTableQuery instance = new GenerateV5QueryFromMoserTableQuery();
		return instance.generateResponseLoadDataSet(execEnv, rsapiDataset, moserTreeXML);
	}
	
	/**
	 * Parses the item text as JSON, adds key and writes the result back. If the text is not valid
	 * JSON, the response stays unchanged.
	 */
	public static void addJsonStringValueToResponse(Element responseXML, String key, String value) {
		Element result = responseXML.element(RESULT);
		Element item = result.element("item");
		String jsonResult = item.getText();
		try {
			JSONObject jsonRes = JSONObject.parse(jsonResult);
			jsonRes.put(key, value);
			item.setText(jsonRes.toString());
		} catch (IOException e) {
			// do nothing
		}
	}

	/**
	 * Builds getTableValuesResponse, then getTableValuesResult, then item. The item text is the
	 * JSON object that the handler fills.
	 */
	protected Element generateResponseLoadDataSet(ExecutionEnvironment execEnv, RSAPIDataset rsapiDataset, Element specXML) {
		Element elemResponse = DocumentHelper.createElement(RESPONSE);
		Element elemResult = DocumentHelper.createElement(RESULT);
		elemResponse.add(elemResult);
		Element elemItem = DocumentHelper.createElement(ITEM);
		elemResult.add(elemItem);

		JSONObject result = new JSONObject();
		
		// store also Nags in the item
		JSONArray nagMessages = new JSONArray();
		// Nag messages are included for every handler type, and are collected before any row is
		// loaded.
		List<Nag> nagsList = execEnv.getNagCollector().getNagMessages();
		for(Nag nag : nagsList) {
			nagMessages.add(nag.getMessage());
		}
		result.put(NAGS, nagMessages);
		  
		// output type
		String outputType = MoserCommandUtil.getNamedValue(specXML, OUPUT_TYPE);
		
		// get offset if the offset exists
		String offset = MoserCommandUtil.getNamedValue(specXML, "offset");
		// Offset defaults to 0; a non-numeric offset throws NumberFormatException.
		long off = 0L;
		if(offset != null) {
			off = Long.valueOf(offset).longValue();
		}
		
		JSONArray joinSpec = null;
		String moserFunctionType = MoserCommandUtil.getNamedValue(specXML, "moserFunctionType");
		// For join values, the join spec's projections supply the column names by position in
		// place of model references.
		if (V5Constants.GETJOINVALUES.equals(moserFunctionType)) {		
			// get items from join spec
			String sJoin = MoserCommandUtil.getNamedValue(specXML, "joinSpec");
			JSONObject joinJSON = null;
			try {
				joinJSON = JSONObject.parse(sJoin);
			} catch (IOException e) {
				throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat);
			}
			// These entries are read by column index in the handlers, so they need at least as
			// many entries as the rowset has columns.
			joinSpec = (JSONArray)joinJSON.get(QUERYITEMS);
		}
		
		// create a handle to process the result
		RSAPIRowCallback handler = null;
	
		// process the result
		if ("getTableStatistics".equals(moserFunctionType)){
			GenerateV5QueryForTableStatistics tabStats = new GenerateV5QueryForTableStatistics();
			handler = tabStats.new RowHandler(result, rsapiDataset);
		}
		else if(TABULAR.equals(outputType)) {
			handler = new TabularRowHandler(result, joinSpec, rsapiDataset, off);
		} else {
			handler = new ColumnarRowHandler(result, joinSpec, rsapiDataset, off);
		}
		
		RelationalCrosstabCube.loadFromTabularQuery(rsapiDataset, handler);
	
		// The JSON is written only after all rows have been handled.
		elemItem.setText(result.toString());
		return elemResponse;
	}
	
	/**
	 * Row-major output: a rows array in which each consumed row becomes an array of cells in
	 * column order.
	 */
	private final class TabularRowHandler implements RSAPIRowCallback {
		private JSONObject root;
		private JSONArray rows;
		private long offset;
		
		/**
		 * create the row handler
		 *  
		 * 
		 * @param r
		 */
		TabularRowHandler(JSONObject r, JSONArray joinSpec, RSAPIDataset dataset, long off) {
			this.root = r;
			this.offset = off;
			
			// create columnNames and columnLabels JSONArray
			JSONArray colNames = new JSONArray();
			JSONArray colLabels = new JSONArray();
			// Column metadata is read from the first rowset of edge 0, and labels follow the same
			// column order as names.
			RSAPIColumn[] columns = dataset.getEdge(0).getRowset(0).getColumns();
			for(int i = 0; i < columns.length; i++) {
				RSAPIColumn column = columns[i];
				if(joinSpec == null) {
					colNames.add(MoserCommandUtil.generateColumnNameForRespones(column.getBaseRefDataItem().getModelReference()));
				} else {
					JSONObject joinDataItem = (JSONObject)joinSpec.get(i);
					colNames.add(joinDataItem.get(IDENTIFIER));
				}
				colLabels.add(column.getLabel());
			}
			root.put(COLUMN_NAMES, colNames);
			root.put(COLUMN_LABELS, colLabels);
			
			rows = new JSONArray();
			root.put(ROWS, rows);
		}

		public void consumeRow(RSAPIRow aRow, RSAPIColumn[] columns, FormatId[] formatIDs) {
			// The offset field counts down across calls, so exactly the first offset rows are
			// skipped; for example, an offset of 2 drops two rows before any row is output.
			if(offset > 0) {
				offset--;
				return;  //skip the row
			}
			
			JSONArray row = new JSONArray();
			for(int i = 0; i < columns.length; i++) {
				Value v = (Value)(aRow.getColumn(i));
				// A null cell becomes an object keyed by the NULL state with "true", which keeps
				// later cells under the right column name.
				if(v == null) {
					// keep the cell so the row stays aligned with the column names
					JSONObject jObj = new JSONObject();
					jObj.put(ValueState.NULL.toString(), "true");
					row.add(jObj);
				} else {
					// A value that is not OK is recorded as an object keyed by its state, in place
					// of a formatted string.
					if (!v.isOK()) {
						JSONObject jObj = new JSONObject();
						
						jObj.put(v.getState().toString(), "true");
						row.add(jObj);
					} else {
						// The column's format ID is applied before formatting, so the string
						// reflects that column's format.
						v.setFormatId(formatIDs[i]);
						String value = v.getV5formattedString();
						row.add(value);
					}
				}
			}
			rows.add(row);
		}
		
		/**
		 * Both flags are false, so rows are read in a single pass.
		 */
		public boolean reRun() {
			return false;
		}

		public boolean needReIterateRows() { //tabular result does not need iterate rows agagin
			return false;
		}
	}	
	
	/**
	 * Column-major output: a columns array holding one array per column, each listing that
	 * column's cells in row order.
	 */
	private final class ColumnarRowHandler implements RSAPIRowCallback {
		private JSONObject root;
		private JSONArray columns;
		private long offset;
		
		/**
		 * create the row handler
		 * 
		 * @param r
		 */
		ColumnarRowHandler(JSONObject r, JSONArray joinSpec, RSAPIDataset dataset, long off) {
			this.root = r;
			this.offset = off;
			
			columns = new JSONArray();
			
			// create columnNames and columnLabels JSONArray
			JSONArray colNames = new JSONArray();
			JSONArray colLabels = new JSONArray();
			RSAPIColumn[] rsColumns = dataset.getEdge(0).getRowset(0).getColumns();
			for(int i = 0; i < rsColumns.length; i++) {
				RSAPIColumn column = rsColumns[i];
				if(joinSpec == null) {
					// Falls back to the data item name when the base item has no model reference.
					if(column.getBaseRefDataItem().getModelReference() != null) {
						colNames.add(MoserCommandUtil.generateColumnNameForRespones(column.getBaseRefDataItem().getModelReference()));
					} else {
						colNames.add(column.getBaseRefDataItem().getName());
					}
				} else {
					JSONObject joinDataItem = (JSONObject)joinSpec.get(i);
					colNames.add(joinDataItem.get(IDENTIFIER));
				}
				colLabels.add(column.getLabel());
				// One empty array per column; consumeRow appends to the array at the same index.
				columns.add(new JSONArray());
			}
			
			root.put(COLUMN_NAMES, colNames);
			root.put(COLUMN_LABELS, colLabels);
			root.put(COLUMNS, columns);
		}

		public void consumeRow(RSAPIRow aRow, RSAPIColumn[] rsColumns, FormatId[] formatIDs) {
			// Same countdown as the tabular handler: the first offset rows are dropped.
			if(offset > 0) {
				offset--;
				return;  //skip the row
			}
			
			// Each consumed row appends exactly one entry to every column array, so all columns
			// stay the same length.
			for(int i = 0; i < rsColumns.length; i++) {
				Value v = (Value)(aRow.getColumn(i));
				if(v == null) {
					JSONObject jObj = new JSONObject();
					jObj.put(ValueState.NULL.toString(), "true");
					((JSONArray)columns.get(i)).add(jObj);
				} else if (!v.isOK()) {
					JSONObject jObj = new JSONObject();
					jObj.put(v.getState().toString(), "true");
					((JSONArray)columns.get(i)).add(jObj);
				} else {
					v.setFormatId(formatIDs[i]);
					// A formatting failure is recorded as an ERROR-state object with the exception
					// message, so one bad cell does not stop the rest of the rows.
					try {
						String value = v.getV5formattedString();
						((JSONArray)columns.get(i)).add(value);
					} catch(Exception ex) {
						JSONObject jObj = new JSONObject();
						jObj.put(ValueState.ERROR.toString(), ex.getMessage());
						((JSONArray)columns.get(i)).add(jObj);
					}
				}
			}
		}

		/**
		 * Both flags are false, so rows are read in a single pass.
		 */
		public boolean reRun() {
			return false;
		}

		public boolean needReIterateRows() { //columnar result does not need iterate rows agagin
			return false;
		}
	}
}
