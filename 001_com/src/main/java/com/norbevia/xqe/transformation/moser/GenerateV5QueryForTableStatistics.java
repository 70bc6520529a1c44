/*
 * Builds a V5 query set that counts the rows of one table, plus a row callback that writes that
 * count into JSON. generateV5QuerySet reads module and identifier pairs from the function spec and
 * makes sure a metadata connection exists, opening a MOSER connection if the environment has none.
 * It registers the model's data sources, binds the table as a query subject and builds a query
 * whose single data item counts the rows of the table's first item. It also builds a result
 * definition (edge, edge group, value set, group body) that refers to that data item. After
 * execution, RowHandler stores the first column's name under "identifier" and its formatted value,
 * or a state object, under "rows".
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public final class GenerateV5QueryForTableStatistics
{
    /**
     * These keys are matched against the spec's "name" values. MODULE doubles as the source model
     * type, and IDENTIFIER as the JSON key for the column name.
     */
    private static final String MODULE = "module";
    private static final String IDENTIFIER = "identifier";
    private static final String ROWS = "rows";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    
    /**
     * The query and the result definition are linked through this name via setRefQueryProperty, so
     * both must use the same constant.
     */
    private static final String QUERY_NAME = "QueryMoserTableStatistics";
    private static final String QRD_NAME = "QueryMoserTableStatisticsQRD";
    private static final String EDGE_NAME = "QueryMoserTableStatisticsEdge";
    private static final String VALUESET_NAME = "QueryMoserTableStatisticsSet";
    private static final String GROUPBODY_NAME = "QueryMoserTableStatisticsGroupBody";
    
    public static final String RESPONSE = "getTableValuesResponse";
    
    /**
     * The query set is registered in the node index and set as the environment root before its
     * children are created.
     */
    public static V5QuerySet generateV5QuerySet(PlanningEnvironment environment, Element functionSpec)
    {
        XQENodeFactory factory = environment.getNodeFactory();
        
        V5QuerySet querySet = (V5QuerySet)factory.createNode(V5NodeTypeEnum.QUERYSET);
        environment.getNodeIndex().addNode(querySet);
        environment.setRoot((IXQEQueryNode)querySet);
        
        V5Query v5Query = (V5Query)factory.createNode(V5NodeTypeEnum.QUERY);
        querySet.addChild(v5Query);
        v5Query.setPropertyValue("name", QUERY_NAME);
        v5Query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(), "true" );
        
        V5Source source = (V5Source)factory.createNode(V5NodeTypeEnum.SOURCE);
        v5Query.addChild(source);
        
        String module = null;
        String table = null;
        
        // Each child holds its own elements, whose element names map to their texts, for example a
        // "name" element with text "module" and a "value" element with the module path.
        @SuppressWarnings("unchecked")
		List<Element> children = (List<Element>)functionSpec.elements();
        int size =  children.size();
        for(int i=0; i<size; i++)
        {
        	Element child = children.get(i);
        	
        	@SuppressWarnings("unchecked")
			List<Element> nameValue = (List<Element>)child.elements();
        	
        	// A fresh map per child keeps values from leaking between children. Within one child,
        	// a repeated element name keeps the last text.
        	HashMap<String, String> valuesByName = new HashMap<String, String>();
        	for(int j=0; j<nameValue.size(); j++)
        	{
        		Element element = nameValue.get(j);
        		String eName = element.getName();
        		valuesByName.put(eName, element.getText());
        	}
        	
        	String key = valuesByName.get(NAME);
        	if (key != null)
        	{
				String value = valuesByName.get(VALUE);
				if (value != null)
				{
					// A pair is used only when both name and value elements exist, and only the
					// module and identifier keys matter.
					if (MODULE.equals(key))
					{
						module = value;
					}
					else if (IDENTIFIER.equals(key))
					{
						table = value;
					}
				}
        	}
        }
        
        if (module != null && table != null)
        {
        	querySet.setPropertyValue("modelPath", module);
            
            MetadataConnection metadataConnection = environment.getMetadataConnection();
            // Without an existing connection, the source points at the module itself with model
            // type "module". Otherwise it takes the connection's path and type.
            if (metadataConnection == null) {
                source.setModel(module);
                source.setModelType(MODULE);
            }
            else {
                source.setModel(metadataConnection.getModelPath());
                source.setModelType(metadataConnection.getModelType());
            }
            
            RequestEnvironment requestEnv = environment.getRequestEnvironment();
            ExecutionEnvironment execEnv  = requestEnv.getExecutionEnvironment();
            // Opening the connection is timed under the "mfwRequest" metric.
            if (metadataConnection == null)
            {
                MetricsService.startCollectingMetric(requestEnv, "mfwRequest");
                metadataConnection = MetadataService.getInstance().getConnection("MOSER", module, execEnv, true);
                MetricsService.endCollectingMetric(requestEnv, "mfwRequest");
            }
            @SuppressWarnings("unchecked")
			List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
            if(dataSources != null)
            {
            	 // Every data source of the model is added to the execution environment before the
            	 // table is bound.
            	 for (int i = 0; i < dataSources.size(); i++)
                 {
                         IModelDataSource modelDS = dataSources.get(i);
                         execEnv.getOrAddDataSource(modelDS);
                 }
            }

            // The connection is stored on the environment so that later planning uses the same
            // one.
            environment.setMetdataConnection(metadataConnection);
            
            source.setIsBound();
    
            IXQEQueryNode selection = factory.createNode(V5NodeTypeEnum.SELECTION);
            v5Query.addChild(selection);
            
            // The connection must be a MoserMetadataConnection for the table identifier to be
            // bound as a query subject reference.
            MoserMetadataConnection moserConn = (MoserMetadataConnection)metadataConnection;
            IMetadata metadata = moserConn.bindQuerySubjectReference(table);
            
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)factory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
            querySet.addChild(qrd);
            qrd.setPropertyValue("name", QRD_NAME);
            qrd.setRefQueryProperty(QUERY_NAME);
            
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
            
            // The data item is named after the query subject, and the group body's dataItemRef
            // points at it by that name.
            IQuerySubject qs = (IQuerySubject)metadata;
            String diName = qs.getName();
            @SuppressWarnings("unchecked")
			List<IMetadata> dataItems = qs.getQueryItemsAndMeasures();

            // single data item counting the rows of the table's first item
            V5DataItem dataItem = (V5DataItem)factory.createNode(V5NodeTypeEnum.DATAITEM);
            selection.addChild(dataItem);
            dataItem.setPropertyValue("name", diName);
            
            V5Expression vExpression = (V5Expression)factory.createNode(V5NodeTypeEnum.EXPRESSION);
            // The table needs at least one query item or measure, since the count expression uses
            // the first one's unique name.
            vExpression.setExpression("count(ROWS " + dataItems.get(0).getV5UniqueName() + ")");
            dataItem.addChild(vExpression);
            
            IXQEQueryNode dataItemRef = factory.createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", diName);
            groupBody.addChild(dataItemRef);
            
            return querySet;
        }
        else
        {
        	// Counts how many of the two required values were found. For example, module without
        	// identifier gives 1 against the expected 2.
        	int numParam = 0;
        	if( module != null )
        	{
        		numParam++;
        	}
        	if( table != null )
        	{
        		numParam++;
        	}
                throw new XQERuntimeException(
                        XQEMessageKeys.MSR_InvalidMoserCommandSpec,
                        "getTableStatistics",
                        "2",
                        Integer.valueOf(numParam));
        }
        
    }
    
    /**
     * As a non-static inner class, a RowHandler can only be created with an enclosing
     * GenerateV5QueryForTableStatistics instance.
     */
    public final class RowHandler implements RSAPIRowCallback
    {
       private JSONObject root;
       
       RowHandler( JSONObject rootObject, RSAPIDataset dataset )
        {
            root = rootObject;
            
            // Only the first column of rowset 0 on edge 0 is read, which matches the query's
            // single count data item.
            RSAPIColumn rsColumns[] = dataset.getEdge(0).getRowset(0).getColumns();
            RSAPIColumn column = rsColumns[0];
            
            root.put(IDENTIFIER, column.getName());
        }

        public void consumeRow(RSAPIRow aRow, RSAPIColumn columns[], FormatId formatIDs[])
        {
            JSONObject jObj;
            
            Value v = (Value)aRow.getColumn(0);
            
            // A missing value is written as an object keyed by ValueState.NULL's string, and a
            // non-OK value as an object keyed by its own state.
            if( v == null )
            {
                jObj = new JSONObject();
                jObj.put(ValueState.NULL.toString(), "true");
                root.put(ROWS,  jObj );
                return;
            }
            else if( !v.isOK() )
            {
                jObj = new JSONObject();
                jObj.put(v.getState().toString(), "true");
                root.put(ROWS,  jObj );
                return;
            }
            
            try
            {
                // The first format id is applied before formatting. Any exception is recorded as
                // an object keyed by ValueState.ERROR's string, holding the exception message.
                v.setFormatId(formatIDs[0]);
                String value = v.getV5formattedString();
                root.put(ROWS,  value);
            }
            catch (Exception e)
            {
                jObj = new JSONObject();
                jObj.put(ValueState.ERROR.toString(), e.getMessage());
                root.put(ROWS,  jObj );
            }

        }

        /**
         * Both methods return false, so the callback asks neither for a rerun nor for another pass
         * over the rows.
         */
        public boolean reRun()
        {
            return false;
        }

        public boolean needReIterateRows()
        {
            return false;
        }

    };

}
