/*
 * Builds a V5 query set that lists the values of one model attribute for a facet request, and
 * turns the tabular result of that query back into an XML response. generateV5QuerySet reads
 * name/value parameters from the function spec and binds the module through a metadata connection.
 * It then adds a data item for the attribute, with a case-insensitive contains filter when a
 * search is given, plus an optional report-wide row count, sort data items, and a result
 * definition capped at limit plus offset rows. generateResponse feeds each result row to a
 * RowHandler. The handler skips the first offset rows and emits each value as an "item" element,
 * or, when a limit is given, gathers the values and the total count into one JSON item.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.modquery.ModFilterStringCompare;
import com.norbevia.xqe.ast.v5.modquery.ModQueryUtil;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralSpecial;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.transformation.moser.util.ConvertModQueryToV5QueryUtil;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.MoserQueryItem;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds no state of its own; an instance exists only because RowHandler is an inner class and
 * needs an enclosing object.
 */
public final class GenerateV5QueryFromMoserFacetQuery {
    
    // moser command parameter names
    private static final String MOSER_MODULE = "module";
    /**
     * Values of a spec child's name element that pick the parameter it carries; offset and limit
     * are matched by literal strings in the parsing loop.
     */
    private static final String MOSER_ATTRIBUTE_ID = "attributeId";
    private static final String MOSER_RESULTCOUNT = "resultCount";
    private static final String MOSER_SEARCH = "search";
    
    /**
     * Element names inside each spec child; "item" is also the element name of every value written
     * to the response.
     */
    private static final String MOSER_NAME = "name";
    private static final String MOSER_VALUE = "value";
    private static final String MOSER_FACETVALUE = "item";
    
    // query/query items names
    private static final String QUERY_NAME = "QueryMoserFacets"; 
    /**
     * Names of the result definition parts; the result definition points back to the query through
     * QUERY_NAME.
     */
    private static final String QRD_NAME = "QueryMoserFacetsQRD"; 
    private static final String EDGE_NAME = "QueryMoserFacetsEdge";
    private static final String VALUESET_NAME = "QueryMoserFacetsValueSet";
    private static final String GROUPBODY_NAME = "QueryMoserFacetsGroupBody";
    
    /**
     * c1 always holds the faceted attribute and c2 the row count; a sort on another attribute gets
     * c1 plus its sort index, so index 0 gives "c10" and index 2 gives "c12".
     */
    private static final String DATAITEM_NAME = "c1";
    private static final String TOTAL_COUNT_DATAITEM_NAME = "c2";
    
    // response xml names
    public static final String RESPONSE = "getFacetValuesResponse";
    private static final String RESULT = "getFacetValuesResult";
    
    /**
     * JSON key for the total row count, taken from the second column of the first row that has a
     * usable count.
     */
    private static final String X_TOTAL_COUNT = "X-Total-Count";
    private static final String FACET_VALUES = "facetValues";
    
    /**
     * Null placement values written to a sort item's nullPlace property.
     */
    private static final String LAST = "last";
    private static final String FIRST = "first";
    
    /**
     * Builds the query set, makes it the planning root and binds it to the model. Throws
     * XQERuntimeException when module, attributeId or a row limit is missing, or when the
     * attribute is not facet enabled. A non-numeric limit or offset makes Long.valueOf throw
     * NumberFormatException when the row cap is computed.
     */
    public static V5QuerySet generateV5QuerySet( PlanningEnvironment environment, Element functionSpec )
    {
        XQENodeFactory factory = environment.getNodeFactory();
        V5QuerySet querySet = (V5QuerySet)factory.createNode(V5NodeTypeEnum.QUERYSET);
        // The query set is indexed and set as root before any children are attached.
        environment.getNodeIndex().addNode(querySet);
        environment.setRoot( (IXQEQueryNode)querySet );
        
        
        // add the V5Query
        V5Query v5Query = (V5Query)factory.createNode(V5NodeTypeEnum.QUERY);
        querySet.addChild(v5Query);
        v5Query.setPropertyValue("name", QUERY_NAME);
        v5Query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(), "true");
        
        V5Source source = (V5Source)factory.createNode(V5NodeTypeEnum.SOURCE);
        v5Query.addChild(source);
        
        // parse/validate the query parameters
        String attrId = null;
        String modelPath = null;
        String resultCount = null;
        String limit = null;
        String offset = null;
        String search = null;
        List<Element> children = functionSpec.elements();
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Element child = children.get( i );
            // Each spec child is expected to hold a name element and a value element; other child
            // elements land in the map but are never read.
            List<Element> nameValue = child.elements();
            HashMap<String, String> nameValues = new HashMap<String, String>();
            for (int j = 0; j < nameValue.size(); j++) {
                Element e = nameValue.get( j );
                String eName = e.getName();
                nameValues.put( eName, e.getText() );
            }
            // Children lacking a name or value, and unknown names, are ignored; a later child with
            // the same name overwrites the earlier value.
            String key = nameValues.get( MOSER_NAME );
            if (key != null) {
                String value = nameValues.get( MOSER_VALUE );
                if (value != null) {
                    if (MOSER_MODULE.equals( key )) {
                        modelPath = value;
                    } else if (MOSER_ATTRIBUTE_ID.equals( key )) {
                        attrId = value;
                    } else if (MOSER_RESULTCOUNT.equals( key )) {
                        resultCount = value;
                    } else if ("offset".equals( key )) {
                        offset = value;
                    } else if ("limit".equals( key )) {
                        limit = value;
                    } else if (MOSER_SEARCH.equals( key )) {
                        search = value;
                    }
                }
            }
        }
        
        // resultCount only stands in for a missing limit; for example resultCount=10 with no limit
        // gives limit 10, while the total-count item below is still skipped because resultCount is
        // set.
        if (limit == null && resultCount != null) {
            limit = resultCount;
        }
        
        // need to have all 3 parameters
        if ( modelPath == null || attrId == null || limit == null) {
            // Counts how many of the three required values were found for the error message; for
            // example, only a module gives arguments "getFacetValues", "3", 1.
            int numParam = 0;
            if ( modelPath != null ) {
                numParam++;
            }
            if ( attrId != null ) {
                numParam++;
            }
            if ( limit != null ) {
                numParam++;
            }
            throw new XQERuntimeException( XQEMessageKeys.MSR_InvalidMoserCommandSpec, "getFacetValues", "3",
                    Integer.valueOf( numParam ) );
        }

        querySet.setPropertyValue("modelPath", modelPath);
       
        // create connection to the model
        MetadataConnection metadataConnection = environment.getMetadataConnection();
        // Without a connection in the environment the source is bound to the requested module
        // path, with "module" as its model type.
        if ( metadataConnection == null ) {
            // no connection in the environment, set the source to the module path
            source.setModel( modelPath );
            source.setModelType( MOSER_MODULE );
        } else {
            source.setModel( metadataConnection.getModelPath() );
            source.setModelType( metadataConnection.getModelType() );
        }
        
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
        // A connection is opened through the metadata service only when the environment had none,
        // and the lookup is timed as the "mfwRequest" metric.
        if ( metadataConnection == null ) {
            // use default metadata service
            MetricsService.startCollectingMetric(requestEnv, "mfwRequest");
            metadataConnection = MetadataService.getInstance().getConnection( "MOSER",
                    modelPath, execEnv, true );
            MetricsService.endCollectingMetric(requestEnv, "mfwRequest");
        }

        // Register the data sources of the model.
        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
        if ( dataSources != null ) {
            for ( int i = 0; i < dataSources.size(); i++ ) {
                IModelDataSource modelDS = dataSources.get( i );
                execEnv.getOrAddDataSource( modelDS );
            }
        }
        // The connection in use is stored on the environment, including one opened just above.
        environment.setMetdataConnection(metadataConnection); 
        source.setIsBound();
         
        IXQEQueryNode selection = factory.createNode(V5NodeTypeEnum.SELECTION);
        v5Query.addChild(selection);
        
        // get the data item for the selected attribute
        IMetadata md = null;
        // An empty search string is treated like no search, so no filter is added.
        if (search != null && !search.isEmpty()) {
            md = createDataItemForSearch(environment, metadataConnection, search, factory, v5Query, DATAITEM_NAME, attrId);
        } else {
            md = createDataItem(metadataConnection, attrId, factory, selection, DATAITEM_NAME);
        }
        ArrayList<ISortItem> sortItems = new ArrayList<ISortItem>();
        // Also fills sortItems with the facet's modeler-defined sorts, which decide the value
        // set's sort order below.
        boolean bFacet = isFacetEnabled( md, sortItems );
        // User called facet on this item, must be enabled. Use reference name to publish error message.
        if (!bFacet ) {
            throw new XQERuntimeException( XQEMessageKeys.MSR_FacetDisabled, attrId );
        }
        
        // try to optimize query by returning total count when resultCount is not specified
        String totalCount = null;
        // The count item counts rows for the whole report, so every result row carries the same
        // total next to its facet value.
        if (resultCount == null) {
            totalCount = TOTAL_COUNT_DATAITEM_NAME;
            V5DataItem totalcountDataItem = (V5DataItem)factory.createNode(V5NodeTypeEnum.DATAITEM);
            selection.addChild(totalcountDataItem);
            totalcountDataItem.setPropertyValue("name", totalCount);
            V5ValueSummaryFunction countExp = (V5ValueSummaryFunction)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            countExp.setSubType(V5AggregateFunctionSubtype.SUBTYPE_COUNT);
            V5LiteralSpecial rowsExp = (V5LiteralSpecial)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL);
            rowsExp.setSubType(V5LiteralSpecial.SUBTYPE_ROWS);
            countExp.addChild(rowsExp);
            V5AggregateBreakClause forClause = (V5AggregateBreakClause)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
            countExp.addChild(forClause);
            totalcountDataItem.addChild(countExp);
        }
        
        // need to create data items for facet field sorts
        List<String> sorts = new ArrayList<String>();
        int i = 0;
        // A sort on the faceted attribute itself reuses c1; any other sorted attribute gets a new
        // data item so the value set can refer to it.
        for (i = 0; i < sortItems.size(); i++) {
            String ref = sortItems.get(i).getRefObject();
            if (attrId.equals(ref)) {
                sorts.add(DATAITEM_NAME);
            } else {
                String sName = DATAITEM_NAME + i;
                createDataItem(metadataConnection, ref, factory, selection, sName);   //create unique dataitem
                sorts.add(sName);
            }
        }
        
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        querySet.addChild(qrd);
        // find the largest number of rows to fetch
        String nCount = limit;
        if (offset != null) {
            nCount = Long.toString(Long.valueOf(limit).longValue() + Long.valueOf(offset).longValue());
        }
        qrd.setPropertyValue("topNRows", nCount);
        qrd.setPropertyValue("name", QRD_NAME);
        qrd.setRefQueryProperty(QUERY_NAME);
        
        // add edges
        IXQEQueryNode edge = factory.createNode(V5NodeTypeEnum.EDGE);
        qrd.addChild(edge);
        edge.setPropertyValue("name", EDGE_NAME);
        
        V5EdgeGroup edgeGroup = (V5EdgeGroup)factory.createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);
        
        V5ValueSet valueSet = (V5ValueSet)factory.createNode(V5NodeTypeEnum.VALUESET);
        edgeGroup.addChild(valueSet);
        valueSet.setNameProperty(VALUESET_NAME);
        
        IXQEQueryNode groupBody = factory.createNode(V5NodeTypeEnum.GROUPBODY);
        valueSet.addChild(groupBody);
        groupBody.setPropertyValue("name", GROUPBODY_NAME);        
        
        // The group body lists c1 first, then c2 when the count exists; the response handler reads
        // the value from column 0 and the count from column 1.
        IXQEQueryNode dataItemRef = factory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", DATAITEM_NAME);
        groupBody.addChild(dataItemRef);
        if (totalCount != null) {
            IXQEQueryNode totalCountDataItemRef = factory.createNode(V5NodeTypeEnum.DATAITEMREF);
            totalCountDataItemRef.setPropertyValue("refDataItem", totalCount);
            groupBody.addChild(totalCountDataItemRef);
        }
        
        // With no modeler sorts the values sort ascending on c1, with nulls last only when the
        // attribute is nullable; otherwise no null placement is set.
        if (sortItems.isEmpty()) {
            // add value set sort on data item ascending
            String sNullPlace = null;
            if ( ((IQueryItem)md).isNullable() ) {
                sNullPlace = LAST;
            }
            addGroupSort(factory, valueSet, DATAITEM_NAME, ISortItem.SortType.ASCENDING.toString(), sNullPlace);
        } else {
            for (i = 0; i < sortItems.size(); i++) {
                String sNullPlace = null;
                // A null placement other than NULL_LAST or NULL_FIRST, or none at all, leaves
                // nullPlace unset on the sort item.
                ISortItem.NullPlacementType nullPlace = sortItems.get(i).getNullPlacement();
                if (nullPlace != null) {
                    if (nullPlace == ISortItem.NullPlacementType.NULL_LAST) {
                        sNullPlace = LAST;
                    } else if (nullPlace == ISortItem.NullPlacementType.NULL_FIRST) {
                        sNullPlace = FIRST;
                    }
                }
                addGroupSort(factory, valueSet, sorts.get(i), sortItems.get(i).getSort().toString(), sNullPlace);
            }
        }
        
        return querySet;
    }
    
    /**
     * Appends one sort item to the value set; the value set's sort keys follow the order of these
     * calls.
     */
    private static void addGroupSort(XQENodeFactory factory, V5ValueSet valueSet, String dataItem, String direction, String nullPlace) {
        V5SortItem sortItemNode = (V5SortItem)factory.createNode(V5NodeTypeEnum.SORTITEM);
        sortItemNode.setPropertyValue("refDataItem", dataItem);
        sortItemNode.setPropertyValue("sortOrder", direction);
        if (nullPlace != null) {
            sortItemNode.setPropertyValue("nullPlace", nullPlace);
        }
        valueSet.addChild(sortItemNode);
    }
    
    /*
     * Return true if the data item is facet enabled and adds the sort(s) if any
     */
    private static boolean isFacetEnabled(IMetadata md, List<ISortItem> sortItems) {
        if (!(md instanceof IQueryItem)) {
            return false;
        }
        IQueryItem qi = (IQueryItem)md;
        if ( qi instanceof MoserQueryItem ) {
            // The attribute's Facet is checked first.
            IFacet facet = qi.getFacet();
            if ( facet != null && facet.isEnabled() ) {
                if ( facet.isExplicitlySetByModeler() ) {
                    sortItems.addAll( Arrays.asList( facet.getSortItems() ) );
                }
            } else {
                return false;
            }
            return true;
        }
        return MoserModuleUtil.resolveEnabled( qi );
    }
    
    /**
     * Adds a named data item to the selection and binds it to the model item found for ref. The
     * bound metadata is returned so callers can check facet settings and nullability.
     */
    private static IMetadata createDataItem(MetadataConnection metadataConnection, String ref, XQENodeFactory factory, IXQEQueryNode selection, String name) {
        // create a data item for the MoserQueryItem
        V5DataItem dataItem = (V5DataItem)factory.createNode(V5NodeTypeEnum.DATAITEM);
        selection.addChild(dataItem);
        dataItem.setPropertyValue("name", name); 
        
        // set the query path for this data item
        IMetadata md = metadataConnection.bindMetadataReference(ref);
        V5BoundModelIdentifier boundNode = (V5BoundModelIdentifier)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        boundNode.setMetadata(md);
        dataItem.addChild(boundNode);
        
        return md;
    }
    
    /**
     * Adds the attribute's data item to the query's selection, then a detail filter keeping only
     * rows whose value contains the search text, ignoring case.
     */
    private static IMetadata createDataItemForSearch(PlanningEnvironment environment, MetadataConnection metadataConnection, String search, XQENodeFactory factory, V5Query v5Query, String name, String attrId) {
    	// generate the filter in the V5 expression layer
    	IMetadata md = createDataItem(metadataConnection, attrId, factory, v5Query.getV5Selection(), name);
    	
    	// create select expression in filter
    	IXQEQueryNode v5ExprSecond = createV5StringCompareExpr(environment, v5Query, factory, metadataConnection, name, ModQueryUtil.OPERATOR_CONTAINS, search);

    	// create filter object
    	V5DetailFilter detailFilter = (V5DetailFilter)factory.createNode(V5NodeTypeEnum.DETAILFILTER);
        v5Query.addChild(detailFilter);
        
        // attach filter to expression
        detailFilter.addChild(v5ExprSecond);

    	return md;
	}

	/**
	 * Describes the filter as a string comparison on the named data item and converts it to a V5
	 * binary expression; refs limits the conversion to that one data item name.
	 */
	private static IXQEQueryNode createV5StringCompareExpr(PlanningEnvironment environment, V5Query v5Query, XQENodeFactory factory, MetadataConnection mc, String name, Object op, String search) {
		// create V5Select expression
		HashSet<String> refs = new HashSet<String>();
		refs.add(name);
		ModFilterStringCompare cmp = new ModFilterStringCompare();
		cmp.setStringPropertyValue("refDataItem", name);
		cmp.setStringPropertyValue("operator", (String) op);
		cmp.setStringPropertyValue("caseInsensitive", "yes");
		cmp.setStringPropertyValue("filterValue", search);

		return ConvertModQueryToV5QueryUtil.convertFilterStringCompareToV5BinaryExpression(environment, v5Query, cmp, factory, mc,
				refs);
	}

	/**
	 * Uses an instance because RowHandler is a non-static inner class.
	 */
	public static Element generateResponse(RSAPIDataset dataset, Element functionSpec)
    {
        GenerateV5QueryFromMoserFacetQuery q = new GenerateV5QueryFromMoserFacetQuery();
        return q.generateResponseLoadDataSet(dataset, functionSpec);
    }
    
    /**
     * Builds a getFacetValuesResponse element wrapping one getFacetValuesResult element that
     * receives the values.
     */
    protected Element generateResponseLoadDataSet(RSAPIDataset dataset, Element functionSpec)
    {

        // offset defaults to 0; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String offset = MoserCommandUtil.getNamedValue(functionSpec, "offset");
        long off = 0;
        if (offset != null) {
            off = Long.valueOf(offset);
        }

        Element elemResponse = DocumentHelper.createElement(RESPONSE);       
        Element elemResult = DocumentHelper.createElement(RESULT);
        
        elemResponse.add(elemResult);
        
        // with a limit the values and the total count are returned as JSON in a single item
        JSONObject jResult = null;
        // JSON mode depends on a "limit" parameter in the spec, not on resultCount.
        if (MoserCommandUtil.getNamedValue(functionSpec, "limit") != null) {
            jResult = new JSONObject();
        }
        RSAPIRowCallback callback = new RowHandler(elemResult, off, jResult);
        // Rows are pushed into the callback while the dataset is read, so the result element is
        // filled once this call returns.
        RelationalCrosstabCube.loadFromTabularQuery(dataset, callback);
        // In JSON mode the handler writes no item elements, so the result holds exactly this
        // single item.
        if (jResult != null) {
            Element e = DocumentHelper.createElement(MOSER_FACETVALUE);
            e.setText(jResult.toString());
            elemResult.add(e);
        }
        return elemResponse;
    }
    
    /**
     * Receives result rows one at a time and writes facet values either as XML elements under root
     * or into a JSON object; offset counts down as rows are skipped.
     */
    private final class RowHandler implements RSAPIRowCallback {
    	private Element root;
        private long offset;
        private JSONObject jsonResult;
        /**
         * Set once a usable count is stored, so later rows do not overwrite X-Total-Count.
         */
        private boolean bTotalCountAdded = false;
        private JSONArray jsonValues = null;
        
        
    	RowHandler(Element rootElement, long startOffset, JSONObject result)
    	{
    		root = rootElement;
            offset = startOffset;
            jsonResult = result;
    	}

		@Override
		public void consumeRow(RSAPIRow aRow, RSAPIColumn[] columns, FormatId[] formatIDs) {
		    if (jsonResult != null) {
		        addTotalCount(aRow);
		    }
		    if (offset > 0) {
                --offset;
                return;
            }
		    if (jsonResult == null) {
		        addValueInResultLegacy(aRow, formatIDs);
		    } else {
		        addValueInJSONResult(aRow, formatIDs);
		    }
		}

        private void addTotalCount(RSAPIRow aRow) {
            if (bTotalCountAdded) {
                return;
            }
            // A missing or unusable count leaves the flag unset, so the next row is tried.
            Value countValue = (Value) aRow.getColumn(1);
            if ((countValue == null) || !countValue.isOK() ) {
                return;
            }
            String n = countValue.toString();
            jsonResult.put(X_TOTAL_COUNT, n);
            bTotalCountAdded = true;
        }
        
        /**
         * Null values become JSON nulls and other unusable values are dropped. The facetValues
         * array is created lazily, so it is absent when no row reaches this method.
         */
        private void addValueInJSONResult(RSAPIRow aRow, FormatId[] formatIDs) {
            Value keyValue = (Value) aRow.getColumn(0);
            if (keyValue == null) {
                return;
            }
            if ( !keyValue.isOK()) {
                if ( keyValue.isNull() ) {
                    if (jsonValues == null) {
                        jsonValues = new JSONArray();
                        jsonResult.put(FACET_VALUES, jsonValues);
                    }
                    jsonValues.add(null);
                }
                return;
            }
            
            // Format the value.
            keyValue.setFormatId(formatIDs[0]);
            String factValue = keyValue.getV5formattedString();
            if (jsonValues == null) {
                jsonValues = new JSONArray();
                jsonResult.put(FACET_VALUES, jsonValues);
            }
            jsonValues.add(factValue);
        }
        
        /**
         * A null value is written as an empty item with nil="true"; other unusable values produce
         * nothing.
         */
        private void addValueInResultLegacy(RSAPIRow aRow, FormatId[] formatIDs) {
            Value value = (Value) aRow.getColumn(0);
            if (value == null) {
                return;
            }
            if (!value.isOK()) {
                if (value.isNull()) {
                    Element elemNull = DocumentHelper.createElement(MOSER_FACETVALUE);
                    elemNull.addAttribute("nil", "true");
                    root.add(elemNull);
                }
                return;
            }

            // Format the value.
            value.setFormatId(formatIDs[0]);
            String factValue = value.getV5formattedString();
            Element e = DocumentHelper.createElement(MOSER_FACETVALUE);
            e.setText(factValue);
            root.add(e);
        }

        /**
         * Both callback hooks return false, so the rows are read in a single pass with no rerun.
         */
        @Override
        public boolean reRun()
    	{
    		return false;
    	}


        @Override
        public boolean needReIterateRows() {
            return false;
        }

    }

}
