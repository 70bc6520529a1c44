package com.ibm.cognos.aurora.qls.query.execution.relational;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.datatype.StringType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.model.value.ValueStatus;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;
import com.ibm.cognos.aurora.api.query.data.IAxis;
import com.ibm.cognos.aurora.api.query.data.IAxisValue;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularDataProvider;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularResultSet;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.model.MetadataHelper;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.core.util.Pair;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.QueryLogicalStorageImpl;
import com.ibm.cognos.aurora.qls.query.data.AttributeValue;
import com.ibm.cognos.aurora.qls.query.data.Axis;
import com.ibm.cognos.aurora.qls.query.data.AxisValue;
import com.ibm.cognos.aurora.qls.query.data.DataPoint;
import com.ibm.cognos.aurora.qls.query.data.NodeDecorator;
import com.ibm.norbevia.aurora.qls.query.data.ResultSet;
import com.ibm.norbevia.aurora.qls.query.execution.IQueryEmitter;
import com.ibm.norbevia.aurora.qls.query.execution.ViewExecutor;
import com.ibm.cognos.aurora.qls.query.planner.QueryPlanner;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisNodeMap;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Runs a view as SQL on the "monetdb" tabular provider and pivots the flat rows into axes of
 * distinct tuples plus coordinate-addressed data points.
 */
public class PivotViewExecutor extends ViewExecutor {
	/**
	 * Metric label values are kept per data item name, and the map lives across calls, so one
	 * StringValue instance is shared per metric name. This matters because tuples are deduplicated
	 * through AxisValue equality.
	 */
	Map<String, StringValue> metricNameMap = new HashMap<String, StringValue>();
	
	public PivotViewExecutor(IQueryLogicalStorage qls, QueryPlanner planner, IQuerySpecification querySpec, IQueryContext queryContext) {
		super(qls, planner, querySpec, queryContext);
	}
	
	/**
	 * Create a node decorator for an attribute node.
	 */
	private NodeDecorator decorateAttribute(INode attribute, Map<INode, NodeDecorator> decoratorMap) {
		INode category = NavigationHelper.getCategoryFromAttribute(attribute);
		NodeDecorator decorator = decoratorMap.get(attribute);
		if(decorator != null)
			return decorator;
		
		boolean canDrillUp = !NavigationHelper.getIsPartOfNodes(category).isEmpty();
		boolean canDrillDown = !NavigationHelper.getPartNodes(category).isEmpty();
		decorator = new NodeDecorator(attribute);
		
		decorator.setCanDrillUp(canDrillUp);
		decorator.setCanDrillDown(canDrillDown);
		decoratorMap.put(attribute, decorator);
		
		return decorator;
	}


	@Override
	public IResultset execute(IView view) {
		
		IAssociativeModel model = mQuery.getReferencedModels().iterator().next(); 
		
		// Get the query node
		QuerySpecification querySpecNode = null;
		
		try {
			PerfLogEvent planEvent = null;
			if(logger.isPerfDebugEnabled())
			{
				planEvent = logger.startPerfDebug(getClass().getName(), "execute", "Start planning a query");
			}
			
			querySpecNode = (QuerySpecification)mPlanner.plan(model, mQuery);
			if(planEvent != null)
			{
				logger.stopPerfDebug(planEvent, "Finished planning a query");
			}
		}
		catch(Exception e) {
			throw QLSRuntimeException.wrap(e);
		}
		 
			
		if (logger.isDebugEnabled()) {
			String sqlAst = querySpecNode.dumpToString();
			logger.debug("QuerySpec: \n" + sqlAst, getClass().getName() + "::execute()");
		}
		
		// Generate SQL
		SQLEmitter emitter = new SQLEmitter(querySpecNode, (QueryLogicalStorageImpl)mQLS);
		// The column mapping from this emit is used below to find each metric's column in a row.
		IQueryEmitter.QueryInfo mainQueryInfo = emitter.emit(0);
		if (logger.isDebugEnabled()) {
			logger.debug("Generated SQL: \n " + emitter.getSql(), getClass().getName() + "::execute()");
		}

		Map<Integer, List<AxisNodeMap>> map = querySpecNode.getAxisNodesMap();
		// The number of axes is taken from the axis-node map size, so the axis indices are assumed
		// to run 0..n-1 with no gaps.
		int numAxes = map.size();
		
		IPhysicalModel physModel = view.findPhysicalModel();
		IDataSource dataSource = physModel.getDataSource();

		PerfLogEvent queryEvent = null;
		if(logger.isPerfDebugEnabled())
		{
			queryEvent = logger.startPerfDebug(getClass().getName(), "execute", "Start querying");
		}
		IProviderManager providerManager = mQLS.getProviderManager();
		ITabularDataProvider dataProvider = (ITabularDataProvider)providerManager.getDataProvider("monetdb");
		ITabularResultSet tabularResult = dataProvider.query(dataSource, emitter.getSql(), mQueryContext);
		if(queryEvent != null)
		{
			logger.stopPerfDebug(queryEvent, "Finished querying");
		}
		
		List<List<IAxisValue>> axisValues = new ArrayList<List<IAxisValue>>();
		List<Map<AxisValue, Integer>> axisValuesReverseLookupList = new ArrayList<Map<AxisValue, Integer>>();
		List<Pair<DataPoint, long[]>> dataPointCoordinates = new LinkedList<Pair<DataPoint, long[]>>();

		PerfLogEvent pivotEvent= null;
		if(logger.isPerfDebugEnabled())
		{
			pivotEvent = logger.startPerfDebug(getClass().getName(), "execute", "Starting processing result set");
		}

		try
		{
			// Save the axis nodes and initialize the axis
			AxisNodeMap axisNodes[][] = new AxisNodeMap[numAxes][]; 
			// Holds the current row's tuple offset on each axis. It is reused for every row and
			// copied when a coordinate is recorded.
			long[] axisPositions = new long[numAxes];

			// In this algorithm, we assume that only one metric at most can be present in one axis.  
			int metricAxis = -1;
			for(int i=0; i<numAxes; ++i) {
				axisValues.add(new ArrayList<IAxisValue>());
				List<AxisNodeMap> nodes = querySpecNode.getAxisNodes(i); 
				axisNodes[i] = new AxisNodeMap[nodes.size()];
				nodes.toArray(axisNodes[i]);
				axisValuesReverseLookupList.add(new HashMap<AxisValue, Integer>());
			}
	
			Map<IDataItem, Integer> columnMapping = mainQueryInfo.getColumnMapping();
			
			// The Query Specification is represented as a List<AxisNodeMap>
			// We have to go through the specification and for each node in a axis we set the labels as the axis name
			// In the process, we copy the values from the resultset for each attribute/metric in the qs
			
			// This point will temporarily store the datapoint and then resolve the coordinates once the offsets
			// to the axis tuples are known.
			List<Pair<DataPoint, Integer>> dataPointToAxisPosition = new LinkedList<Pair<DataPoint, Integer>>();
			
			// While there are rows, loop and add the metadata and datapoints
			Map<INode, NodeDecorator> nodeDecoratorMap = new HashMap<INode, NodeDecorator>();
			while(tabularResult.hasMore()) {
				// Get the next row
				IValue[] row = tabularResult.nextRow();
				
				// Get the value as per every axis tuple
				for(int i=0; i<numAxes; ++i) {
					// Create an axis value: it holds an IAttributeValue for each category in the axis
					// Each Attribute value will hold a value that is displayed in the tuple and a decorator
					AxisValue axisValue = new AxisValue(axisNodes[i].length); 
					
					int metricPosition = -1;	
					for(int j=0; j<axisNodes[i].length; ++j) {
						// Categories and attributes take their value from the row; any other node is the metric
						INode node = axisNodes[i][j].getNode();
						if (node.isCategory() || node.isAttribute()) {
	
							int column = axisNodes[i][j].getColumnNo();
							
							// Get the attribute and then create the decorator 
							INode attribute;
							if(node.isAttribute())
								attribute = node;
							else
								attribute = NavigationHelper.getDefaultAttributeNode(node);
							NodeDecorator decorator = decorateAttribute(attribute, nodeDecoratorMap);
							
							AttributeValue attributeValue = new AttributeValue(decorator, row[column]); 
							// The slot index matches the node's position in the axis, so equal
							// rows build equal AxisValues and collapse to one tuple.
							axisValue.setValue(attributeValue, j); 
						}
						else
						{
							metricPosition = j;
							// With more than one metric axis, the last one seen wins.
							metricAxis = i;
						}
					}
					
					// Now add the tuple (axis value: collection of category attributes) if it does not exist
					// Note that this is true if and only if there is no metric nodes in this axis
					List<IAxisValue> currentAxisValues = axisValues.get(i);
					Map<AxisValue, Integer> axisValuesReverseLookup = axisValuesReverseLookupList.get(i);
					// An axis without a metric contributes one tuple per row. Repeated tuples
					// reuse their first offset, so offsets follow first-seen order: rows A, B, A
					// give offsets 0, 1, 0.
					if (metricPosition == -1)
					{
						Integer posObj = axisValuesReverseLookup.get(axisValue);
						if (posObj == null)
						{
							currentAxisValues.add(axisValue);
							int pos = currentAxisValues.size() - 1;
							axisValuesReverseLookup.put(axisValue, Integer.valueOf(pos));
							axisPositions[i] = pos;
						}
						else
						{
							axisPositions[i] = posObj;
						}
					}
					else
					{
						// Every metric in the query is expanded into its own tuple on the metric
						// axis. For example, two category values and two metrics give up to four
						// tuples.
						List<INode> metrics = querySpecNode.getMetrics();
						IAttributeValue[] currentValues = axisValue.getAttributeValues();
						for(int j=0; j<metrics.size(); ++j)
						{
							INode metric = metrics.get(j);
							IDataItem dataItem = MetadataHelper.getDefaultDataItem(metric);
							String dataItemName = dataItem.getName();
							int metricOffset = -1;
							
							// Depending on the position of the metric in the axis, we use the same or a new axis value object
							if ( j > 0) {
								// Tuples after the first get a new AxisValue, because the one
								// before is already stored as a map key and must not be changed.
								// The category values are copied into it.
								axisValue = new AxisValue(axisNodes[i].length);
							
								for(int k=0; k<currentValues.length; ++k) {
									axisValue.setValue(currentValues[k], k); 
								}
							}
							// Get the metric value from the cache, if it doesn't exist, create it and caches it. 
							// This guarantees that all the same metric reuse the same StringValue instance object
							StringValue value = metricNameMap.get(dataItemName);
							if (value == null) {
								String metricLabel = metric.getLabel();
								if(metricLabel == null)
									metricLabel = NavigationHelper.getDefaultAttributeNode(metric).getLabel();
								// The label comes from the metric, or from its default attribute
								// if the metric has none. A null label there would throw.
								value = new StringValue(new StringType(metricLabel.length()), metricLabel, ValueStatus.OK);
								metricNameMap.put(dataItemName, value);
							}
							
							// Get the metric node decorator to be used with the new attribute value
							NodeDecorator dec = nodeDecoratorMap.get(metric);
							if (dec == null)
							{
								dec = new NodeDecorator(metric);
								dec.setCanDrillDown(false);
								dec.setCanDrillUp(false);
								nodeDecoratorMap.put(metric, dec);
							}
							IAttributeValue attValue = new AttributeValue(dec, value);
							axisValue.setValue(attValue, metricPosition); 
							
							Integer posObj = axisValuesReverseLookup.get(axisValue);
							if (posObj == null)
							{
								currentAxisValues.add(axisValue);
								metricOffset = currentAxisValues.size() - 1;
								axisValuesReverseLookup.put(axisValue, Integer.valueOf(metricOffset));
							}
							else
							{
								metricOffset = posObj;
							}
							
							// Add the datapoint
							final DataPoint dataPoint = new DataPoint();
							// The value is read from the metric's own SQL column, not from the
							// axis node column.
							dataPoint.setValue(row[columnMapping.get(dataItem)]);
							dataPointToAxisPosition.add(new Pair<DataPoint, Integer>(dataPoint, metricOffset));
						}
					}
				}
				
				// Coordinates are resolved only after every axis of the row is processed, so
				// non-metric axes already hold their offsets. Each queued point then takes its own
				// metric-axis offset.
				for(Pair<DataPoint, Integer> pair : dataPointToAxisPosition)
				{
					axisPositions[metricAxis] = pair.getSecond();
					long[] coord = new long[axisPositions.length];
					// Copied because axisPositions is changed again for the next point and the
					// next row.
					System.arraycopy(axisPositions, 0, coord, 0, axisPositions.length);
					dataPointCoordinates.add(new Pair<DataPoint, long[]>(pair.getFirst(), coord));
				}
				dataPointToAxisPosition.clear();
			}
		}
		finally
		{
			// The provider result is closed even when pivoting throws.
			tabularResult.close();
		}
		// Create result set. First convert the axis to Axis[]		
		IAxis[] resultAxes = new IAxis[numAxes];
		// The result set is given the array before it is filled, so it sees the axes set in the
		// loop below.
		ResultSet resultSet = new ResultSet(mQueryContext, resultAxes);
		for(int i=0; i<numAxes; ++i) {
            List<IAxisValue> iv = axisValues.get(i);
            IAxisValue[] v =  new IAxisValue[iv.size()];
            v = iv.toArray(v);
            resultAxes[i] = new Axis(v, i); 
		}
		
		// Copy datapoints into results set
		for(Pair<DataPoint, long[]> pair : dataPointCoordinates)
		{
			resultSet.addDataPoint(pair.getFirst(), pair.getSecond());
		}
		// Called only after all data points are added.
		resultSet.optimize();
		
		if(pivotEvent!=null)
		{
			logger.stopPerfDebug(pivotEvent, "Finished processing result set");
		}

		return resultSet;
	}
	
}
