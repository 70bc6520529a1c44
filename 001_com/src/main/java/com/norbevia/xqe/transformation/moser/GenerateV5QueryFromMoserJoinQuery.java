/*
 * Builds a V5 query set from an XML function spec that supplies a module, a JSON join spec, a
 * result count and an optional offset. Each parameter comes from a child element whose own
 * children carry name and value text. With the three required values present, the method binds the
 * query source to a metadata connection, either the planning environment's or a newly opened one,
 * and registers that connection's data sources. It then builds a selection plus a result
 * definition (edge, edgeGroup, valueSet, groupBody) with one data item per join-spec projection,
 * and sets the spec's relationship as the preferred join. If any required value is missing it
 * throws, reporting how many were found.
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
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.V5Constants;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.MoserRelationship;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class GenerateV5QueryFromMoserJoinQuery
{
	private static final String MODULE = "module"; //$NON-NLS-1$
	public static final String JOINSPEC = "joinSpec"; //$NON-NLS-1$
	private static final String RESULTCOUNT = "resultCount"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String VALUE = "value"; //$NON-NLS-1$
	/**
	 * These names link nodes: the result definition points at the query through QUERY_NAME, and
	 * each dataItemRef and sortItem points at its data item through a generated name.
	 */
	private static final String QUERY_NAME = "QueryMoserValues"; //$NON-NLS-1$
	private static final String QRD_NAME = "QueryMoserValuesQRD"; //$NON-NLS-1$
	private static final String EDGE_NAME = "QueryMoserValuesEdge"; //$NON-NLS-1$
	private static final String VALUESET_NAME = "QueryMoserValuesValueSet"; //$NON-NLS-1$
	private static final String GROUPBODY_NAME = "QueryMoserValuesGroupBody"; //$NON-NLS-1$
	
	public static final String RESPONSE = "getTableValuesResponse"; //$NON-NLS-1$
	public static final String TABULAR = "tabular"; //$NON-NLS-1$
	public static final String OFFSET = "offset"; //$NON-NLS-1$
	
	private static final String RELATIONSHIP = "relationship"; //$NON-NLS-1$
	private static final String DOT = "."; //$NON-NLS-1$
	private static final String IDENTIFIER = "identifier"; //$NON-NLS-1$

	/**
	 * Replaces the environment's root with the new query set, and also stores the metadata
	 * connection it used back into the environment.
	 */
	public static V5QuerySet generateV5QuerySet(PlanningEnvironment environment, Element functionSpec)
	{

		XQENodeFactory factory = environment.getNodeFactory();

		V5QuerySet querySet = (V5QuerySet) factory.createNode(V5NodeTypeEnum.QUERYSET);

		// The query set is indexed and made root before any children are built, so the whole tree
		// hangs under the environment's root.
		environment.getNodeIndex().addNode(querySet);
		environment.setRoot(querySet);

		V5Query v5Query = (V5Query) factory.createNode(V5NodeTypeEnum.QUERY);
		querySet.addChild(v5Query);
		v5Query.setPropertyValue(NAME, QUERY_NAME);

		v5Query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(),"true");  //$NON-NLS-1$

		V5Source source = (V5Source) factory.createNode(V5NodeTypeEnum.SOURCE);
		v5Query.addChild(source);

		String module = null;
		String joinSpecStr = null;
		String resultCount = null;
		// Offset defaults to "0", so without an offset parameter topNRows equals resultCount.
		String offset = "0"; //$NON-NLS-1$ 

		@SuppressWarnings("unchecked")
		List<Element> children = functionSpec.elements();

		int size = children.size();
		for (int i = 0; i < size; i++)
		{
			Element child = children.get(i);
			@SuppressWarnings("unchecked")
			List<Element> attributeElements = child.elements();
			// One map per child element; if a child holds two elements with the same name, the
			// later text wins, and a later child with the same key overwrites an earlier value.
			HashMap<String, String> attributes = new HashMap<String, String>();

			for (int j = 0; j < attributeElements.size(); j++)
			{
				Element e = attributeElements.get(j);
				String eName = e.getName();
				attributes.put(eName, e.getText());
			}

			String key = attributes.get(NAME);
			if (key != null)
			{
				String value = attributes.get(VALUE);
				if (value != null)
				{
					// Unknown keys are ignored, and children lacking a name or value element are
					// skipped.
					if (MODULE.equals(key))
						module = value;
					else if (JOINSPEC.equals(key))
						joinSpecStr = value;
					else if (RESULTCOUNT.equals(key))
						resultCount = value;
					else if (OFFSET.equals(key))
						offset = value;
				}
			}
		}

		// Counts the required parameters that were found; it is only incremented on the failure
		// path after the success block.
		int numParam = 0;
		if ((module != null) && (joinSpecStr != null) && (resultCount != null)) {
			
			// First, set the modelpath on the queryset.
			querySet.setPropertyValue("modelPath", module); //$NON-NLS-1$
			
			// Second, set the model on the query source.
			
			MetadataConnection metadataConnection = environment.getMetadataConnection();
			
			// With no existing connection the module string itself is used as the model with type
			// "module"; otherwise the connection's own model path and type are used.
			if (metadataConnection == null) {
				source.setModel(module);
				source.setModelType(MODULE);
			}
			else {
				source.setModel(metadataConnection.getModelPath());
				source.setModelType(metadataConnection.getModelType());
			}

			RequestEnvironment requestEnv = environment.getRequestEnvironment();
			ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
			if (metadataConnection == null) {
				MetricsService.startCollectingMetric(requestEnv, "mfwRequest"); //$NON-NLS-1$
				// Opens a "MOSER" connection for the module, timed under the "mfwRequest" metric.
				metadataConnection = MetadataService.getInstance().getConnection("MOSER", module, execEnv, true); //$NON-NLS-1$
				MetricsService.endCollectingMetric(requestEnv, "mfwRequest"); //$NON-NLS-1$
			}
			
			// The connection must be a MoserMetadataConnection; any other kind fails this cast
			// with a ClassCastException.
			MoserModule moserModule = ((MoserMetadataConnection) metadataConnection).getModule();
			
			List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
			if (dataSources != null) {
				for (int i =0; i <dataSources.size();i++) {
					IModelDataSource modelDS = dataSources.get(i);
					// Each model data source is registered with the execution environment so it is
					// available when the query runs.
					execEnv.getOrAddDataSource(modelDS);
				}
			}
			// Add this connection to the env
			environment.setMetdataConnection(metadataConnection);

			source.setIsBound();
			
			V5Selection selection = (V5Selection) factory.createNode(V5NodeTypeEnum.SELECTION);
			selection.setAutoSummary(false);
			v5Query.addChild(selection);
			
			JSONObject joinSpec = null;
			try {
				joinSpec = JSONObject.parse(joinSpecStr);
			} catch (IOException e) {
				throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserCommandSpec, V5Constants.GETJOINVALUES,
						"3", numParam); //$NON-NLS-1$
			}
			// Set Query Result Definition: <qrd name="QueryMoserValuesQRD" refQuery="QueryMoserValues" topNRows="resultCount + offset">
			V5QueryResultDefinition qrd = (V5QueryResultDefinition) factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
			querySet.addChild(qrd);
			// Rows needed are the page size plus the rows skipped, e.g. resultCount "50" and
			// offset "10" give "60"; non-numeric text throws NumberFormatException.
			String topNRows = Long.toString(   Long.valueOf(resultCount).longValue() +  Long.valueOf(offset).longValue() );
			qrd.setPropertyValue("topNRows", topNRows); //$NON-NLS-1$
			qrd.setPropertyValue(NAME, QRD_NAME);
			qrd.setRefQueryProperty(QUERY_NAME);
			
			
			// edge: <edge name="QueryMoserValuesEdge">
			IXQEQueryNode edge = factory.createNode(V5NodeTypeEnum.EDGE);
			qrd.addChild(edge);
			edge.setPropertyValue(NAME, EDGE_NAME);
			
			// edge: <edgeGroup>
			V5EdgeGroup edgeGroup = (V5EdgeGroup) factory.createNode(V5NodeTypeEnum.EDGEGROUP);
			edge.addChild(edgeGroup);  
			
			// valueSet: <valueSet name="QueryMoserValuesValueSet">
			V5ValueSet valueSet = (V5ValueSet) factory.createNode(V5NodeTypeEnum.VALUESET);
			edgeGroup.addChild(valueSet);
			valueSet.setNameProperty(VALUESET_NAME);

			// groupBody: <groupBody  name="QueryMoserValuesGroupBody">
			IXQEQueryNode groupBody = factory.createNode(V5NodeTypeEnum.GROUPBODY);
			valueSet.addChild(groupBody);
			groupBody.setPropertyValue(NAME, GROUPBODY_NAME);
			
			// The join spec must contain a "projections" array; its order fixes the data item
			// order.
			JSONArray projections = (JSONArray) joinSpec.get("projections"); //$NON-NLS-1$
			
			// Create dataItems, dataItemRefs, and sortItems
			int dataItemIndex = 0;
			for (Object projectionValue : projections.toArray()) {
				JSONObject projection = (JSONObject) projectionValue;
				
				String id = (String) projection.get(IDENTIFIER);
				
				// Identifiers not recognized as package ids are qualified with the module's unique
				// name, e.g. "Sales" becomes the unique name plus ".Sales".
				if (!MetadataUtil.isIdForPackage(id)) {
					id = moserModule.getUniqueName() + DOT + id;
				}
				IMetadata metadata = metadataConnection.bindMetadataReference(id);
				
				// Use this dataItemName in dataItem and dataItemRef.
				String diName = "c" + Integer.toString(dataItemIndex++); //$NON-NLS-1$ 
				
				createDataItem(metadataConnection, metadata, factory, selection, diName);
				
				IXQEQueryNode dataItemRef = factory.createNode(V5NodeTypeEnum.DATAITEMREF);
				dataItemRef.setPropertyValue("refDataItem", diName); //$NON-NLS-1$
				groupBody.addChild(dataItemRef);

				String sort = (String) projection.get("sort"); //$NON-NLS-1$
				
				// The sort text is copied as-is into sortOrder; projections without "sort" get no
				// sort item, and sort items are added to the valueSet after the group body in
				// projection order.
				if (sort != null) {
					// Add a sortItem
					V5SortItem sortItem = (V5SortItem) factory.createNode(V5NodeTypeEnum.SORTITEM);
					sortItem.setPropertyValue("refDataItem", diName); //$NON-NLS-1$
					sortItem.setPropertyValue("sortOrder", sort); //$NON-NLS-1$
					valueSet.addChild(sortItem);
				}
			}
			JSONObject relationship = (JSONObject) joinSpec.get(RELATIONSHIP);
			// The join spec's "relationship" object is turned into a relationship on the module,
			// which becomes the query's only preferred join.
			MoserRelationship moserRelationship = MoserModuleUtil.createRelationship(moserModule, relationship);
			List<IMetadata> joins = new ArrayList<IMetadata>();
			joins.add(moserRelationship);
			v5Query.setPreferredJoins(joins);
			// Marks the query as a join test, alongside the dashboard hint set at the start.
			v5Query.setPropertyValue("queryForTestJoin", true); //$NON-NLS-1$
			return querySet;
		}

		if (module != null) {
			numParam++;
		}
		
		if (joinSpecStr != null) {
			numParam++;
		}
		
		if (resultCount != null) {
			numParam++;
		}

		// Reports how many of the three required parameters were present, e.g. module and
		// resultCount given but no joinSpec gives 2.
		throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserCommandSpec, V5Constants.GETJOINVALUES,
				"3", numParam); //$NON-NLS-1$
	}
	
	/**
	 * Adds to the selection a data item with the given name whose only child is a bound model
	 * identifier carrying the already-bound metadata, so the item refers directly to that
	 * metadata.
	 */
	private static void createDataItem(MetadataConnection metadataConnection, IMetadata md, XQENodeFactory factory, IXQEQueryNode selection, String name) {
		
		// Create a dataItem node
		V5DataItem dataItem = (V5DataItem)factory.createNode(V5NodeTypeEnum.DATAITEM);
		selection.addChild(dataItem);
		dataItem.setPropertyValue(NAME, name);
		
		// Bind the metadata with a BoundModelIdentifier child node
		V5BoundModelIdentifier boundNode = (V5BoundModelIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		boundNode.setMetadata(md);
		dataItem.addChild(boundNode);
	
	}
	
}
