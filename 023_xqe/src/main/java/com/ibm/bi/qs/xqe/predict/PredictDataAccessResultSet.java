/*
 * Loads a query result set fully into memory as rows of doubles and serves them through the
 * predict data access interfaces. The constructor first builds one field entry per executor input
 * id. It then walks the dataset's first edge, turning categorical values into per-column indexes
 * in first-seen order and numeric values into doubles, with NaN for anything unusable. Finally it
 * releases the result set. The metadata, category sets and row list are kept in the outer class
 * and read later by the inner metadata and iterator classes, so none of them may be used after
 * release().
 */
package com.ibm.bi.qs.xqe.predict;

import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XIterator;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.ColumnMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictDataAccessResultSet implements DataAccessProvider{
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(PredictDataAccessResultSet.class);

	private RSAPIDataset rsapiDataset;
	private IV5ResultSet v5ResultSet;
	private PredictExecutor predictExecutor;
	
	private PredictDataAccessMetadata metadata = new PredictDataAccessMetadata();
	private Map<String, CategoricalSet> categoricalMap = new HashMap<String, CategoricalSet>();
	private List<PredictRow> predictRows = new ArrayList<PredictRow>();
	/**
	 * Read once at construction, so changing the log level later does not switch per-row debug
	 * output on or off.
	 */
	private boolean debugEnabled = LOGGER.isDebugEnabled();
	/**
	 * Incremented only when debug is enabled, so it is meaningful only in the row log messages.
	 */
	private int rowsRead = 0;
	private final boolean throwOnSmallSample;

	PredictDataAccessResultSet(RSAPIDataset rsapiDataset,
			IV5ResultSet v5ResultSet, PredictExecutor predictExecutor, boolean throwOnSmallSample) {
		this.rsapiDataset = rsapiDataset;
		this.v5ResultSet = v5ResultSet;
		this.predictExecutor = predictExecutor;
		this.throwOnSmallSample = throwOnSmallSample;
		// Processing can throw because there is too much data or the sample is too small; the
		// finally still releases the result set in those cases.
		try{
			processV5ResultSet();
		}
		finally{
			v5ResultSet.release(); //Don't need the v5ResultSet our rows are entirely in memory now.
		}
	}
	
	private void processV5ResultSet(){
		// Field entries follow the order of getInputIds, and processRow maps result set column i
		// to fieldInfoList entry i, so the two orders must match.
		for (String input : predictExecutor.getInputIds()) {
			processColumn(input);
		}
		// Fixed before any row is read because every PredictRow array is sized from this count.
		metadata.fieldCount = metadata.fieldInfoList.size();
		RSAPIEdge edge = rsapiDataset.getEdge(0);
		XIterator edgeIterator = v5ResultSet.getV5EdgeIterator(edge);
		// With a sample row count of 500 the limit is 1000, so the exception fires as the 1001st
		// row is added.
		int maxSampleRows = predictExecutor.getSampleRowCount() * 2;
		try{
			RowValue row = (RowValue)edgeIterator.next();
			while(row != null){
				processRow(row);
				//Cancel out really large sample runs.
				if(predictRows.size() > maxSampleRows){
					throw new QueryServiceException(QueryServiceMessageKeys.REST_ERROR_SAMPLING_TOO_MUCH_DATA);
				}
				row = (RowValue)edgeIterator.next();
			}
			this.metadata.rowCount = this.predictRows.size();
			// With 1000 requested sample rows, 900 rows gives 990 < 1000 and throws, while 910
			// rows gives 1001 and passes. Only sampled data is checked, and only when the caller
			// asked for it.
			if(this.throwOnSmallSample && this.rsapiDataset.hasSampledData() && metadata.rowCount * 1.1 < this.predictExecutor.getSampleRowCount()){
				throw new SampleTooSmallException(metadata.rowCount);
			}
		}
		finally{
			edgeIterator.release(); //Don't need the v5EdgeIterator our rows are entirely in memory now.
		}

		if(debugEnabled){
			LOGGER.debug("    rowSize (bytes)=" + this.predictExecutor.getSampleRowSize());
			LOGGER.debug("    rowCount=" + this.metadata.rowCount);
			LOGGER.debug("    fieldCount=" + this.metadata.fieldCount);
			LOGGER.debug("    fieldInfo");
			FieldInfo fieldInfo;
			for(int i = 0; i < this.metadata.fieldInfoList.size(); i++){
				fieldInfo = this.metadata.fieldInfoList.get(i);
				LOGGER.debug("      " + i +": identifier=" + fieldInfo.identifier);
				LOGGER.debug("         categories=" + fieldInfo.categories);

			}
		}
		
	}
	
	private void processColumn(String columnName){
		FieldInfo fieldInfo = new FieldInfo();
		this.metadata.fieldInfoList.add(fieldInfo);
		// Every field starts at -1. Numerical fields keep it, and a categorical field keeps it if
		// none of its values is OK.
		fieldInfo.categories = -1;
		fieldInfo.identifier = columnName;
		ColumnMetadata columnMetadata = this.predictExecutor.getColumnMetadata(columnName);
		fieldInfo.label = columnMetadata.getLabel();
		// Only ATTRIBUTE columns become categorical; every other column type is treated as
		// numerical.
		if(columnMetadata.getType() == ColumnMetadata.Type.ATTRIBUTE){
			fieldInfo.type = FieldType.CATEGORICAL;
		}
		else{
			fieldInfo.type = FieldType.NUMERICAL;
		}
	}
	
	private void processRow(RowValue row){
		if(debugEnabled){
			rowsRead++;
			LOGGER.debug("Processing row # " + rowsRead);
		}
		PredictRow predictRow = new PredictRow(this.metadata.fieldCount);
		this.predictRows.add(predictRow);
		for(int i=0; i < row.getNumColumns(); i++){
			ContextValue contextValue =(ContextValue)row.getColumn(i);
			//Disable the collator of text values.
			Value value = (Value)contextValue.getValue();
			if(value.isOK() && (value instanceof TextValue)){
				((TextValue)value).setCollator(null);
			}
			if(debugEnabled){
				LOGGER.debug("  column=" + i + ", value=" + value.toString());
			}
			FieldInfo fieldInfo = this.metadata.fieldInfoList.get(i);
			// NaN is the default, so a non-OK value, or a non-numeric value in a numerical column,
			// is stored as NaN.
			predictRow.values[i] = Double.NaN;
			if(fieldInfo.type == FieldType.CATEGORICAL){
				if(value.isOK()){
					// For values A, B, A the indexes are 0, 1, 0 and categories ends at 2, one
					// past the highest index seen.
					int catIndex = getCategoricalIndex(fieldInfo.identifier, value);
					if(catIndex+1 > fieldInfo.categories){
						fieldInfo.categories = catIndex+1;
					}
					predictRow.values[i] = catIndex;
				}
			}
			else{
				if(value.isNumeric() && value.isOK()){
					predictRow.values[i] = value.getDouble();
				}
				if(debugEnabled){
					LOGGER.debug("Metric value:" + predictRow.values[i]);
				}
			}
		}
	}

	/**
	 * The value is added before its index is looked up, so the result here is never -1.
	 */
	private int getCategoricalIndex(String identifier, Value value){
		CategoricalSet catSet = this.getCategoricalSet(identifier);
		catSet.addValue(value);
		return catSet.getValueIdx(value);
	}
	private CategoricalSet getCategoricalSet(String identifier){
		CategoricalSet catSet = this.categoricalMap.get(identifier);
		if(catSet == null){
			catSet = new CategoricalSet();
			this.categoricalMap.put(identifier, catSet);
		}
		return catSet;
	}

	/**
	 * Each call returns a fresh iterator at row 0 over the same shared row list.
	 */
	@Override
	public DataIterator getDataIterator() {
		return new PredictDataIterator();
	}
	
	@Override
	public Decorator getDecorator() {
		// Not implemented
		return null;
	}

	@Override
	public MetaData getMetaData() {
		return metadata;
	}

	@Override
	public void release() {
		this.rsapiDataset = null;
		this.v5ResultSet = null;
		this.predictExecutor = null;
		this.metadata = null;
		this.categoricalMap = null;
		this.predictRows = null;
	}

	private static class FieldInfo{
		private String identifier;
		private String label;
		private FieldType type;
		private int categories;
	}

	private class PredictDataAccessMetadata implements MetaData{

		private int fieldCount;
		private List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();
		private int rowCount = 0;

		/**
		 * Uses the list size rather than the stored fieldCount field; both match once loading is
		 * done.
		 */
		@Override
		public int fieldCount() {
			return fieldInfoList.size();
		}

		@Override
		public String getFieldDisplayLabel(int columnIndex) {
			validateColumnIndex(columnIndex);
			return this.fieldInfoList.get(columnIndex).label;
		}

		@Override
		public String getFieldCategoryLabel(int columnIndex, int categoryIndex) {
			// The column index is validated inside getFieldIdentifier. A column with no
			// categorical values gets an empty set registered here, so any category index then
			// throws.
			CategoricalSet catSet = PredictDataAccessResultSet.this.getCategoricalSet(this.getFieldIdentifier(columnIndex));
			return catSet.getCategoricalStringValue(categoryIndex);
		}

		@Override
		public int getFieldCategories(int columnIndex) {
			validateColumnIndex(columnIndex);
			return this.fieldInfoList.get(columnIndex).categories;
		}

		@Override
		public String getFieldIdentifier(int columnIndex) {
			validateColumnIndex(columnIndex);
			return this.fieldInfoList.get(columnIndex).identifier;
		}

		@Override
		public FieldType getFieldType(int columnIndex) {
			validateColumnIndex(columnIndex);
			return this.fieldInfoList.get(columnIndex).type;
		}

		/**
		 * Valid indexes run from 0 to the number of fields minus one.
		 */
		private void validateColumnIndex(int columnIndex) {
			if (columnIndex < 0 || columnIndex >= fieldInfoList.size()) {
				throw new IllegalDataAccessRequest();
			}
		}

		@Override
		public StatisticStatus getStatisticStatus(String statisticName,
				int columnIndex) {
			//Not implemented
			return StatisticStatus.UNAVAILABLE;
		}

		@Override
		public int rowCount() {
			return this.rowCount;
		}
	}
	
	private static class PredictRow implements DataRow{
		
		/**
		 * One entry per field, holding a category index, a numeric value or NaN.
		 */
		private double[] values;

		PredictRow(int columnCount){
			this.values = new double[columnCount];
		}
		
		@Override
		public double getValue(int columnIndex) {
			if (columnIndex < 0 || columnIndex >= values.length) {
				throw new IllegalDataAccessRequest();
			}
			return this.values[columnIndex];
		}

		@Override
		public double getStatistic(String statisticName, int columnIndex) {
			//Not implemented
			throw new IllegalDataAccessRequest();
		}

		@Override
		public int getColumnCount() {
			return this.values.length;
		}
	}
	
	/**
	 * Shared by every iterator of this result set, so together they trace only 30 rows in total.
	 * Each pass also traces rows within four of the end; with 100 rows that is rows 96 to 99.
	 */
	private int rowTraceCount = 0; 

	private class PredictDataIterator implements DataIterator{

		private int rowIndex = 0;

		@Override
		public boolean hasNext() {
			return rowIndex < predictRows.size();
		}

		@Override
		public DataRow next() {
			// Once all rows have been returned this throws NoSuchElementException instead of
			// returning null.
			if(hasNext()){
				PredictRow dataRow = predictRows.get(rowIndex);
				
				// The trace string is built whenever this condition holds, even if debug logging
				// is disabled.
				if(rowTraceCount < 30 || ((rowIndex + 5) > predictRows.size())){
					rowTraceCount++;
					StringBuilder rowTrace = new StringBuilder("Row ").append(rowIndex).append(": values -> ");
					for(int i=0;i<dataRow.getColumnCount();i++){
						if (i>0) {
							rowTrace.append(", ");
						}
						rowTrace.append(dataRow.getValue(i));
					}
					LOGGER.debug(rowTrace.toString());
				}
				rowIndex++;
				return dataRow;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void reset() {
			// Lets a caller read the same in-memory rows again from the start.
			rowIndex = 0;
		}
	}
	
	private class CategoricalSet{
		/**
		 * Indexes are handed out in insertion order as the map size, so they stay dense from 0 to
		 * n-1.
		 */
		Map<Value, Integer> valueMap = new HashMap<Value, Integer>();
		/**
		 * Inverse of valueMap, built lazily on the first label lookup. All values are added during
		 * construction, so the cache covers the full set.
		 */
		Value[] valueArray = null;
		public void addValue(Value value){
			if(!this.valueMap.containsKey(value)){
				int index = this.valueMap.size();
				this.valueMap.put(value, index);
			}
		}
		public int getValueIdx(Value value){
			Integer index = this.valueMap.get(value);
			if(index == null){
				return -1;
			}
			return index.intValue();
		}

		public String getCategoricalStringValue(int valueIndex){
			if(this.valueArray == null){
				this.valueArray = new Value[this.valueMap.size()];
				for(Map.Entry<Value,Integer> entry:this.valueMap.entrySet()){
					Value value = entry.getKey();
					Integer entryIndex = entry.getValue();
					this.valueArray[entryIndex] = value;
				}				
			}
			// A valueIndex of -1 or past the last category throws instead of returning a label.
			if(valueIndex < 0 || valueIndex >= this.valueArray.length){
				throw new ArrayIndexOutOfBoundsException();
			}
			return this.valueArray[valueIndex].toString();
		}
	}

	/**
	 * Delegates to the dataset, which is null after release().
	 */
	public boolean hasSampledData(){
		return this.rsapiDataset.hasSampledData();
	}
}
