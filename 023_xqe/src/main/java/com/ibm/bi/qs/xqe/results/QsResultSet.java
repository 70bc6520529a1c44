package com.ibm.bi.qs.xqe.results;

import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberForOLAP;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabCube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.rowInfo.ColumnInfo;
import com.norbevia.xqe.util.rowInfo.RowInfo;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.MoserQueryItem;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;
import com.ibm.bi.qs.xqe.v5.QueryFeedbackWrapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class QsResultSet implements IQSResultSet {

	private static final String EDGE_ORDINAL = "ord";
	
	private static final String EDGE_NAME = "name";

	public static final String ITEM_CLASSES = "itemClasses";

	public static final String IDENTIFIERS = "identifiers";

	public static final String ITEMS = "items";

	private static final String HEADER = "h";

	private static final String ITEM_CLASS_ID = "icId";

	private static final String ITEM_CLASS_HEADER_ID = "ihId";

	private static final String TUPLE = "t";

	private static final String DATA_ITEM_NAME = "di";

	private static final String VALUE_SET_NAME = "vs";

	private static final String USE = "u";

	private static final String DISPLAY = "d";

	private static final String DESCRIPTION = "desc";

	private static final String BUSINESSKEY = "bk";

	private static final String DUN = "du";

	private static final String HUN = "hu";

	private static final String LUN = "lu";

	private static final String LEVEL_LABEL = "ll";

	private static final String LEVEL_NUM = "ln";

	private static final String PUN = "pu";

	private static final String PARENT_LEVEL_NUM = "pln";

    private static final String[] CANONICAL_ATTRIBUTE_KEYS = { USE, DESCRIPTION, BUSINESSKEY, DUN, HUN, LUN, LEVEL_NUM, LEVEL_LABEL, PUN, PARENT_LEVEL_NUM };

    private static final List<String> CANONICAL_ATTRIBUTE_KEYS_LIST = Arrays.asList(CANONICAL_ATTRIBUTE_KEYS);

	private static final String DECORATION = "deco";

	private static final String VALUE = "v";

	private static final String POINT = "pt";

	public static final String HASNEXT = "hasNext";
	
	private static final String NULLCHAR = "\0";
	
	private static final String UNICODENULL = "\\u0000";

	private static final String EXCEPTION_STR = "Exception: ";
	
	private static final String AGGREGATE = "aggregate";

	private static final String EMPTY_STRING = "";

    private static final String STATE = "state";

    private static final String STRING_NULL = "null";

	public static final int REF_DATA_ITEM_ORDINAL = -1;

	IV5ResultSet v5ResultSet = null;
	
	private V5DataItem[] selectionDataItems;
	
	private RSAPIEdge[] rsapiEdges;
	
	private long limit;
	
	private long offset;

	private boolean hasNextDataPoint = false;

	private Date lastModified;

	private final List<DataPoint> data;

	private boolean isListReport;

	private LinkedHashMap<Integer, RsEdge> rsEdges;
	
	private LinkedHashMap<Integer, List<RowInfo>> resultSetRowInfo;

	private long lastBaseCellOrdinal = -1;
	
	private QueryFeedbackWrapper qfbWrapper;
	
	private boolean needToSortRowcolumns = false;
	
	private boolean foundEmptyEdge = false;
	
	public class RsEdge {

		private String name = null;
		private int ordinal = -1;
		private List<ItemClass> itemClasses;
		private List<Item> items;
		private List<TupleValue> distinctIdentifiers;
		private boolean hasNextItem = false;
		long baseSize = -1;
		
		public int getOrdinal() {
			return ordinal;
		}
		
		public void setOrdinal(int ordinal) {
			this.ordinal = ordinal;
		}

		public String getName(){
			return this.name;
		}
		
		public void setName(String value){
			this.name = value;
		}

		public List<ItemClass> getItemClasses() {
			return itemClasses;
		}
		
		public void addItemClass(ItemClass itemClass) {
			if (itemClass == null) return;
			if (itemClasses == null) {
				itemClasses = new LinkedList<ItemClass>();
			}
			itemClasses.add(itemClass);
		}
		
		public List<Item> getItems() {
			return items;
		}

		public long getCurrentSize() {
		    if (getItems() == null) return -1;
		    return getItems().size();
		}
		
		public void addItem(Item item, ItemClass itemClass){
			if (itemClass == null || item == null) throw new IllegalStateException("itemClass == null || item == null");
			if (items == null) {
				items = new LinkedList<Item>();
			}
			if (items.contains(item)) {
				throw new IllegalStateException("duplicate row?");
			}
			item.setItemClassId(itemClass.getId());
			items.add(item);
			assingHeaderIds(item, itemClass);
			LinkedList<TupleValue> values = item.getTupleValues();
			for (TupleValue value : values) {
				if (value.getDistinctId() == -1) continue;
				if (distinctIdentifiers == null) {
					distinctIdentifiers = new ArrayList<TupleValue>();
					value.setDistinct(true);
					distinctIdentifiers.add(value);
					value.setvId(distinctIdentifiers.size());
				} else {
					boolean found = false;
					for (TupleValue dValue : distinctIdentifiers) {
						if (value.getDistinctId() == dValue.getDistinctId()) {
							value.setvId(dValue.getvId());
							found = true;
							break;
						}
					}
					if (!found) {
						value.setDistinct(true);
						distinctIdentifiers.add(value);
						value.setvId(distinctIdentifiers.size());
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		public Object toJSON() {
			JSONObject theEdge = new OrderedJSONObject();
			try {
				theEdge.put(EDGE_ORDINAL, ordinal);
				theEdge.put(EDGE_NAME, name);
				if (distinctIdentifiers != null && !distinctIdentifiers.isEmpty()) {
					JSONObject identifiersJSON = new OrderedJSONObject();
					for (TupleValue currIdent : distinctIdentifiers) {
						identifiersJSON.put(currIdent.getvId().toString(), currIdent.toJSON_AsIdentifier());
					}
					theEdge.put(IDENTIFIERS, identifiersJSON);
				}
				JSONArray itemClassesJSON = new JSONArray();
				for (ItemClass currItemClass : itemClasses) {
					itemClassesJSON.add(currItemClass.toJSON());
				}
				theEdge.put(ITEM_CLASSES, itemClassesJSON);
				if (items != null && !items.isEmpty()) {
					JSONArray itemsJSON = new JSONArray();
					for (Item currItem : items) {
						itemsJSON.add(currItem.toJSON());
					}
					if (hasNextItem) {
						JSONObject theHasNext = new JSONObject();
						theHasNext.put(HASNEXT, true);
						itemsJSON.add(theHasNext);
					}
					theEdge.put(ITEMS, itemsJSON);
				}
			} catch (JSONException e) {
				QueryServiceLogger.error(this, "Failed to convert RsEdge instance toJSON ordinal: .",
						ordinal);
				QueryServiceLogger.error(this, EXCEPTION_STR, e);
			}
			return theEdge;
		}

		public void assingHeaderIds(Item item, ItemClass itemClass) {
		    if (item.getTupleValues().size() != itemClass.getHeaderNumber()) throw new IllegalStateException("Number of tuple values in an item does not match the number of headers of is item class.");
		    for (int i = 0; i < itemClass.getHeaderNumber(); i++){
		        TupleValue tv = item.getTupleValues().get(i);
		        if(tv.getDistinctId() != -1){ // Metric values have no header to match
		            Header h = itemClass.getHeader(i);
		            int pairNumber = pairIntegers(tv.getRowSetId(),tv.getDataItemOrdinal());
		            if(pairNumber != h.getHeaderId()){
		                throw new IllegalStateException("Tuple value does not match the expected item class header.");
		            }
		            tv.setHeaderId(h.getHeaderId());
		        }
		    }
		}
		
		public void setHasNextItem(boolean value) {
			this.hasNextItem = value;
		}

		public long getBaseSize() {
			return baseSize;
		}

		public void setBaseSize(long value) {
			this.baseSize = value;
		}
		
	}

    public class ItemClass {

        private final int itemClassId;
        private Header[] headers;
        private int hashCode = 0;

        public ItemClass(int rowId, List<ColumnInfo> columnInfos, V5DataItem[] dataItems) {
            if(dataItems == null || dataItems.length == 0) throw new IllegalStateException("Invalid V5DataItem[]");
            if(columnInfos == null || columnInfos.isEmpty()) throw new IllegalStateException("Invalid List<ColumnInfo");
            if(columnInfos.size() != dataItems.length) throw new IllegalStateException("columnInfos.size() != dataItems.length");
            this.itemClassId = createItemClassId(rowId, columnInfos);
            this.headers = new Header[dataItems.length];
            for (int i = 0; i < dataItems.length; i++) {
                this.headers[i] = new Header(columnInfos.get(i).getRowSetId(), columnInfos.get(i).getDataItemOrdinal(), dataItems[i]);
                this.headers[i].setVsName(columnInfos.get(i).getName());
            }
        }

        public int getId() {
            return itemClassId;
        }

        @SuppressWarnings("unchecked")
        public Object toJSON() {
            JSONObject theItemClass = new JSONObject();
            try {
                JSONArray headerValues = new JSONArray();
                for (int i = 0; i < headers.length; i++) {
                    OrderedJSONObject value = (OrderedJSONObject) headers[i].toJSON();
                    headerValues.add(value);
                }
                theItemClass.put(ITEM_CLASS_ID, itemClassId);
                theItemClass.put(HEADER, headerValues);
            } catch (JSONException e) {
                QueryServiceLogger.error(this, "Failed to convert ItemClass instance toJSON itemClassId: {}.", itemClassId);
                QueryServiceLogger.error(this, "Exception: ", e);
            }
            return theItemClass;
        }

        public Header getHeader(int idx) {
            return headers[idx];
        }

        private QsResultSet getOuterType() {
            return QsResultSet.this;
        }

        public String toString() {
            return this.toJSON().toString();
        }

        @Override
        public int hashCode() {
            if (hashCode != 0) return hashCode;
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + Arrays.hashCode(headers);
            result = prime * result + itemClassId;
            hashCode = result;
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (!(obj instanceof ItemClass)) return false;
            ItemClass other = (ItemClass) obj;
            if (!getOuterType().equals(other.getOuterType())) return false;
            if (itemClassId != other.itemClassId) return false;
            if (!Arrays.equals(headers, other.headers)) return false;
            return true;
        }

        public int getHeaderNumber() {
            return headers.length;
        }

    }

	public class Header {

		public Header(int rowsetId, int dataItemOrdinal,
				V5DataItem dataItem) {
			headerId = pairIntegers(rowsetId, dataItemOrdinal);
			diName = dataItem.getName();
			this.aggregateValue = dataItem.getAggregate();
		}

		private int hashCode = 0;
		private int headerId = -1;
		private String diName;
		private String vsName;
		private String aggregateValue;
		
		public String getDiName(){
			return this.diName;
		}
		public String getVsName(){
			return this.vsName;
		}
		
		public void setVsName(String name){
			this.vsName = name;
		}
		
		public String getAggregateValue() {
			return aggregateValue;
		}

		public int getHeaderId(){
			return headerId;
		}
		
		private QsResultSet getOuterType() {
			return QsResultSet.this;
		}

		@Override
		public int hashCode() {
			if (this.hashCode == 0) {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result + this.headerId;
				this.hashCode = result;
			}
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Header other = (Header) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (this.hashCode() != other.hashCode())
				return false;
			if (this.headerId != other.headerId) return false;
			return true;
		}

		@SuppressWarnings("unchecked")
		public Object toJSON() {
			OrderedJSONObject value = new OrderedJSONObject();
			try {
				value.put(ITEM_CLASS_HEADER_ID, this.getHeaderId());
				value.put(DATA_ITEM_NAME, this.getDiName());
				value.put(VALUE_SET_NAME, this.getVsName());
				String agg = this.getAggregateValue();
				if (agg != null && !agg.isEmpty()) {
					value.put(AGGREGATE, agg);
				}
			} catch (JSONException e) {
				QueryServiceLogger.error(this, "Failed to convert ItemClass instance toJSON\ndiName: {}\nvsName: {}.",
						this.getDiName(), this.getVsName());
				QueryServiceLogger.error(this, EXCEPTION_STR, e);
			}
			return value;
		}

	}

	public class Item {

		private int hashCode = 0;
		private int itemClassId = -1;
		private LinkedList<TupleValue> tupleValues = new LinkedList<TupleValue>();
		private transient boolean immutable = false;

		public void AddTupleValue(TupleValue tupleValue) {
			if (immutable) throw new IllegalStateException("Cannot modify");
			tupleValues.add(tupleValue);
		}

		public void makeImmutable() {
			this.immutable = true;
		}

		@Override
		public int hashCode() {
			if (this.hashCode == 0) {
				Object[] objects = collectObjectsForHashCode();
				this.hashCode = new HashCodeBuilder(17, 37).append(objects).toHashCode();
			}
			return this.hashCode;
		}

		private Object[] collectObjectsForHashCode() {
			int size = tupleValues.size();
			size++;
			Object[] objects = new Object[size];
			int index = 0;
			objects[index++] = new Integer(itemClassId);
			for (int idx = 0; idx < this.tupleValues.size(); idx++, index++) {
				objects[index] = tupleValues.get(idx);
			}
			return objects;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Item)) return false;
			if (this == other) return true;
			if (this.hashCode() != other.hashCode()) return false;
			Item otherItem = (Item) other;
			EqualsBuilder equalsBuilder = new EqualsBuilder().append(this.itemClassId, otherItem.itemClassId)
					.append(this.tupleValues, otherItem.tupleValues);
			return equalsBuilder.isEquals();
		}

		@SuppressWarnings("unchecked")
		public Object toJSON() {
			OrderedJSONObject theItem = new OrderedJSONObject();
			try {
				JSONArray tupleValueArray = new JSONArray();
				for (TupleValue value : tupleValues) {
					tupleValueArray.add(value.toJSON());
				}
				theItem.put(ITEM_CLASS_ID, itemClassId);
				theItem.put(TUPLE, tupleValueArray);
			} catch (JSONException e) {
				QueryServiceLogger.error(this, "Failed to convert Item instance toJSON for item class.", itemClassId);
				QueryServiceLogger.error(this, EXCEPTION_STR, e);
			}
			return theItem;
		}

		public String toString() {
			return this.toJSON().toString();
		}

		public LinkedList<TupleValue> getTupleValues() {
			return tupleValues;
		}

		public TupleValue getLastTupleValue() {
			if (tupleValues.isEmpty()) return null;
			return tupleValues.getLast();
		}

		public int getItemClassId() {
			return itemClassId;
		}

		public void setItemClassId(int id) {
			this.itemClassId = id;
		}

	}

	public class TupleValue {

		private int distinctId = 0;
		private int hashCode = 0;
		private int headerId = -1;
		private int rowSetId = -1;
		private int dataItemOrdinal = -1;
		private int vId = -1;
		private boolean isDistinct = false;
		private Object useValue;
		private Object displayValue;
		private OrderedJSONObject metricValue = null;
		private LinkedHashMap<String, Object> optionalValues  = null;
		private LinkedHashMap<String, Object> optionalAttributes = null;
		private String diName;
		private String vsName;

		public TupleValue(ColumnInfo cInfo, Object useValue, Object displayValue) {
			super();
			if (cInfo != null) {
				this.rowSetId = cInfo.getRowSetId();
				this.dataItemOrdinal = cInfo.getDataItemOrdinal();
			}
			this.useValue = useValue;
			this.displayValue = displayValue;
		}

		public TupleValue(OrderedJSONObject value) {
			super();
			if (!isListReport) throw new IllegalStateException("Not a list report");
			metricValue = value;
		}

		public Integer getvId() {
			return vId;
		}
		
		public void setvId(int id) {
			this.vId = id;
		}

		public Object getUseValue() {
			return useValue;
		}

		public Object getDisplayValue() {
			if (displayValue instanceof Value) {
				return ((Value)displayValue).toJSON();
			}
			return displayValue;
		}

		public OrderedJSONObject getMetricValue() {
			return metricValue;
		}

		public void setMetricValue(OrderedJSONObject value){
			this.metricValue = value;
		}
		
		public Object getOptionalValue(String key) {
			return optionalValues.get(key);
		}

		public Set<String> getOptionalValueKeys() {
			return optionalValues.keySet();
		}

		public void addOptionalValue(String key, Object value) {
			if (key == null || value == null) return;
			if (value instanceof String && ((String) value).isEmpty()) {
				return;
			}
			if (optionalValues == null) {
				optionalValues = new LinkedHashMap<String, Object>();
			}
			if (optionalValues.containsKey(key)) throw new IllegalStateException("Duplicate optional value.");
			optionalValues.put(key, value);
		}
		
		public Object getOptionalAttribute(String key) {
			return optionalAttributes.get(key);
		}

		public Set<String> getOptionalAttributeKeys() {
		    if(null == optionalAttributes || optionalAttributes.isEmpty()) return null;
			return optionalAttributes.keySet();
		}

		public void addOptionalAttribute(String key, Object attribute) {
			if (key == null || attribute == null) return;
			if (attribute instanceof String && ((String) attribute).isEmpty()) {
				return;
			}
			if (optionalAttributes == null) {
				optionalAttributes = new LinkedHashMap<String, Object>();
			}
			if (optionalAttributes.containsKey(key)) throw new IllegalStateException("Duplicate optional attribute.");
			optionalAttributes.put(key, attribute);
			
		}

		@SuppressWarnings("unchecked")
		public Object toJSON_AsIdentifier() {
			OrderedJSONObject theValue = new OrderedJSONObject();
			if (!isDistinct()) throw new IllegalStateException("Not distinct.");
			if (getMetricValue() != null) throw new IllegalStateException("Is metric value.");
			try {
				theValue.put(ITEM_CLASS_HEADER_ID, this.getHeaderId());
				theValue.put(DISPLAY, getDisplayValue());
				if (null == optionalAttributes || optionalAttributes.isEmpty()) {
					// Do nothing...
				} else {
					Set<String> keys = getOptionalAttributeKeys();
					for (String key: keys){
						Object attribute = getOptionalAttribute(key);
						if (attribute instanceof Value) {
							attribute = ((Value)attribute).toJSON();
						}
						theValue.put(key, attribute);
					}
				}
			} catch (JSONException e) {
				QueryServiceLogger.error(this, "Failed to convert tupleValue.");
				QueryServiceLogger.error(this, EXCEPTION_STR, e);
			}
			return theValue;
		}

		@SuppressWarnings("unchecked")
		public Object toJSON() {
			OrderedJSONObject theValue = new OrderedJSONObject();
			try {
				if (getMetricValue() == null) {
					theValue.put("rId", this.getvId());
					if (null != optionalValues && !optionalValues.isEmpty()) {
						Set<String> keys = optionalValues.keySet();
						for (String key: keys){
							theValue.put(key, getOptionalValue(key));
						}
					}
				} else {
					theValue = getMetricValue();
				}
			} catch (JSONException e) {
				QueryServiceLogger.error(this, "Failed to convert tupleValue.");
				QueryServiceLogger.error(this, EXCEPTION_STR, e);
			}
			return theValue;
		}

		private QsResultSet getOuterType() {
			return QsResultSet.this;
		}

		public int getDistinctId() {
			// Note that distinctId generation ignore the optional values
			if(this.distinctId != 0) return this.distinctId;
			if (this.metricValue != null) {
				this.distinctId = -1; // Do not put metrics in to the identifiers
				return this.distinctId;
			}
			final int prime = 31;
			distinctId = 1;
			distinctId = prime * distinctId + getOuterType().hashCode();
			distinctId = prime * distinctId + pairIntegers(rowSetId, dataItemOrdinal);
			distinctId = prime * distinctId + ((displayValue == null) ? 0 : displayValue.hashCode());
			distinctId = prime * distinctId + ((useValue == null) ? 0 : useValue.hashCode());
			Set<String> optionalAttributeKeys = this.getOptionalAttributeKeys();
			if(optionalAttributeKeys != null && !optionalAttributeKeys.isEmpty()){
			    for (String currKey : optionalAttributeKeys) {
			        if(!CANONICAL_ATTRIBUTE_KEYS_LIST.contains(currKey)) {
	                    Object optAttribute = this.getOptionalAttribute(currKey);
	                    distinctId = prime * distinctId + ((optAttribute == null) ? 0 : optAttribute.hashCode());
		            }
			    }
			}
			
			return distinctId;
		}
		
		@Override
		public int hashCode() {
			// Note that hashCode will ignore the CANONICAL optional attributes
			if (this.hashCode != 0) return this.hashCode;
			final int prime = 31;
			int result = prime * ((getDistinctId() == -1) ? 0 : getDistinctId());
			result = prime * result + ((metricValue == null) ? 0 : metricValue.hashCode());
			result = prime * result + ((optionalValues == null) ? 0 : optionalValues.hashCode());
			hashCode = result;
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof TupleValue)) return false;
			TupleValue other = (TupleValue) obj;
			if (!getOuterType().equals(other.getOuterType())) return false;
			if (dataItemOrdinal != other.dataItemOrdinal) return false;
			if (displayValue == null) {
				if (other.displayValue != null) return false;
			} else if (!displayValue.equals(other.displayValue)) return false;
			if (metricValue == null) {
				if (other.metricValue != null) return false;
			} else if (!metricValue.equals(other.metricValue)) return false;
			if (optionalValues == null) {
				if (other.optionalValues != null) return false;
			} else if (!optionalValues.equals(other.optionalValues)) return false;
			if (rowSetId != other.rowSetId) return false;
			if (useValue == null) {
				if (other.useValue != null) return false;
			} else if (!useValue.equals(other.useValue)) return false;
			return true;
		}

		public boolean isDistinct() {
			return isDistinct;
		}

		public void setDistinct(boolean value) {
			this.isDistinct = value;
		}
		
		public String getDiName(){
			return this.diName;
		}
		
		public void setDiName(String diName){
			this.diName = diName;
		}
		
		public String getVsName(){
			return this.vsName;
		}
		
		public void setVsName(String vsName){
			this.vsName = vsName;
		}
		
		public int getRowSetId(){
			return this.rowSetId;
		}
		public int getDataItemOrdinal(){
			return this.dataItemOrdinal;
		}
		public int getHeaderId() {
			return headerId;
		}
		public void setHeaderId(int id){
			this.headerId = id;
		}
	}

	public class DataPoint {

		JSONArray point = new JSONArray();

		public void setValue(JSONArray v) {
			this.point = v;
		}

		@SuppressWarnings("unchecked")
		public Object toJSON() {
			JSONObject dataPoint = new JSONObject();
			try {
				dataPoint.put(POINT, point);
			} catch (JSONException e) {
				QueryServiceLogger.error(this, "Failed to convert DataPoint instance toJSON\npoint: {}.",
						point.toString());
				QueryServiceLogger.error(this, EXCEPTION_STR, e);
			}
			return dataPoint;
		}

		public String toString() {
			return this.toJSON().toString();
		}

		public JSONArray getPoint() {
			return point;
		}

	}

	/**
	 * 
	 * @param qs
	 * @param aV5ResultSet
	 * @param rsDataset
	 * @param maxRows
	 * @param qfb
	 */
    public QsResultSet(QuerySpec qs, IV5ResultSet aV5ResultSet, RSAPIDataset rsDataset, long maxRows, QueryFeedbackWrapper qfb) {

        if (null == aV5ResultSet) {
            throw new IllegalStateException("aV5ResultSet == null.");
        }

        // Start marshalling the results...
        if(null != qfb){
            qfb.startResultMarshalling();
        }
        this.qfbWrapper = qfb;
        this.lastModified = Date.from(Instant.now());
        this.rsEdges = new LinkedHashMap<Integer, RsEdge>();
        this.data = new LinkedList<DataPoint>();

        if(null == qfb || !qfb.isValidateMode()){

            // Validate mode does not read results
			v5ResultSet = aV5ResultSet; // Hold reference to the v5ResultSet
			this.selectionDataItems = extractSelectionDataItems(qs);
			this.rsapiEdges = rsDataset.getEdges();
			rsEdges = new LinkedHashMap<Integer, RsEdge>(this.rsapiEdges.length);
			this.limit = maxRows;
			this.lastModified = rsDataset.getLastModified();
			this.isListReport = rsDataset.isListReport();

			// Loop over the edges gathering the information we need for output
			offset = 0;
			for (RSAPIEdge currEdge : rsapiEdges) {
				RsEdge aRsEdge = new RsEdge();
				int edgeId = currEdge.getOrdinal();
				aRsEdge.setOrdinal(edgeId);
				
				// The base edge sizes are needed to compute the datapoints (x,y,z,...) of the result.
		        aRsEdge.setBaseSize(v5ResultSet.getV5EdgeSize(currEdge));
				if(aRsEdge.getBaseSize() == 0){
					foundEmptyEdge = true;
				}
				rsEdges.put(edgeId, aRsEdge);
			}
			
			// Now that we have a list of Headers (possible item classes), load the Headers values and compute the potential ItemClass objects.
			resultSetRowInfo = (LinkedHashMap<Integer, List<RowInfo>>)rsDataset.getRESTRowInfo();
			loadEdgeItemClasses();

			loadEdgeItems(aV5ResultSet);
			// ... grid reports also load the data points
			if (!this.isListReport){
				loadData(aV5ResultSet);
			}
		}

		// End marshalling the results...
		if(null != qfb){
			QueryFeedbackWrapper.retrieveColumnListFeedback(qfb, rsDataset);
			qfb.endResultMarshalling();
		}
	}

	public static V5DataItem[] extractSelectionDataItems(QuerySpec querySpec) {
		List<V5DataItem> extractedDataItems = new LinkedList<V5DataItem>();
		Object querySet = querySpec.getV5QuerySet();
		if (querySet instanceof Map) {
			Map<Object, Object> root = extractedMap(querySet);
			Object queriesValue = root.get("queries");
			if (queriesValue instanceof Map) {
				Map<Object, Object> queriesMap = extractedMap(queriesValue);
				Object queryValue = queriesMap.get("query");
				if (queryValue instanceof List) {
					List<Object> queryList = extractedList(queryValue);
					Iterator<Object> queryIterator = queryList.iterator();
					while (queryIterator.hasNext()) {
						Object query = queryIterator.next();
						if (query instanceof Map) {
							Map<Object, Object> queryObj = extractedMap(query);
							Object selectionValue = queryObj.get("selection");
							if (selectionValue instanceof Map) {
								Map<Object, Object> selection = extractedMap(selectionValue);
								Object dataItemValue = selection.get("dataItem");
								if (dataItemValue instanceof List) {
									List<Object> dataItemList = extractedList(dataItemValue);
									Iterator<Object> dataItemIterator = dataItemList.iterator();
									while (dataItemIterator.hasNext()) {
										Object dataItem = dataItemIterator.next();
										String attrName = null;
										String attrAggregate = null;
										String attrExpression = null;
										if (dataItem instanceof Map) {
											Map<Object, Object> dataItemObj = extractedMap(dataItem);
											Object attrNameValue = dataItemObj.get("attr:name");
											if (attrNameValue instanceof String) {
												attrName = (String)attrNameValue;
												Object attrAggregateValue = dataItemObj.get("attr:aggregate");
												if (attrAggregateValue != null && attrAggregateValue instanceof String && !((String)attrAggregateValue).isEmpty()) {
													attrAggregate = (String)attrAggregateValue;
												}
												Object attrExpressionValue = dataItemObj.get("expression");
												if (attrExpressionValue != null && attrExpressionValue instanceof String && !((String)attrExpressionValue).isEmpty()) {
													attrExpression = (String)attrExpressionValue;
												}
											}
										}
										if (attrName != null && attrExpression != null) {
											V5DataItem v5DataItem = new V5DataItem(attrName, attrAggregate, attrExpression);
											extractedDataItems.add(v5DataItem);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return extractedDataItems.toArray(new V5DataItem[0]);
	}

	private static Map<Object, Object> extractedMap(Object dataItem) {
		return (Map<Object, Object>)dataItem;
	}

	private static List<Object> extractedList(Object dataItemValue) {
		return (List<Object>)dataItemValue;
	}

	public long getCurrentEdgeSize(Integer edgeOrd){
		RsEdge aRsEdge = this.rsEdges.get(edgeOrd);
		if(aRsEdge == null) throw new IllegalStateException("Invalid edge ordinal.");

		return aRsEdge.getCurrentSize();
	}

	public RsEdge[] getRsEdges(){
		Set<Integer> keySet = this.rsEdges.keySet();
		RsEdge[] edges = new RsEdge[this.rsEdges.size()];
		int i = 0;
		for (Integer edgeId: keySet) {
			edges[i++] = this.rsEdges.get(edgeId);
		}

		return edges;
	}

	public List<DataPoint> getDataPoints() {
		return data;
	}

    public JSONObject getFirstResultValue() {

    	JSONObject firstObject = null;
		List<DataPoint> dataPoints = getDataPoints();
		firstObject = getFirstObject(dataPoints);
    	
    	return firstObject;
    	
    }
    
	private JSONObject getFirstObject(List<DataPoint> dataPoints) {
		JSONObject o = null;
		if (dataPoints != null && !dataPoints.isEmpty()) {
			JSONArray firstPoint = dataPoints.get(0).point;
			if (!firstPoint.isEmpty()) {
				Object firstObject = firstPoint.get(0);
				if (firstObject instanceof JSONObject) {
					o = (JSONObject)firstObject;
				}
			}
		}
		return o;
	}

	public Date getLastModified() {
		return lastModified;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.qs.service.IQSResultSet#dispose()
	 */
	@Override
	public void dispose() {
		if (this.v5ResultSet != null) {
			this.v5ResultSet.release();
		}
		this.rsapiEdges = null;
		this.selectionDataItems = null;
		this.rsEdges.clear();
		if (this.resultSetRowInfo != null) {
			this.resultSetRowInfo.clear();
		}
		this.qfbWrapper = null;
	}

	public IPlanningEnvironment getPlanningEnvironment() {
		IPlanningEnvironment pe = null;
		for (RSAPIEdge currEdge : this.rsapiEdges) {
			if (currEdge != null) {
				pe = currEdge.getDataset().getPlanningEnvironment();
				break;
			}
		}
		return pe;
	}

	public void loadEdgeItemClasses(){
		for(Integer edgeId : resultSetRowInfo.keySet()){
			List<RowInfo> edgeRows = resultSetRowInfo.get(edgeId);
			for(RowInfo currRowInfo : edgeRows){
				loadItemClassForRowInfo(edgeId, currRowInfo);
			}
		}
	}

	private void loadItemClassForRowInfo(Integer edgeId,
			RowInfo currRowInfo) {
		
		List<V5DataItem> dataItems = new ArrayList<V5DataItem>();
		List<ColumnInfo> columnInfos  = new ArrayList<ColumnInfo>();
		for(ColumnInfo currColumnInfo : currRowInfo.getColumnInfos()){
			if(currColumnInfo.isNonDetail())continue;
			for (V5DataItem currDataItem : this.selectionDataItems) {
				if(currDataItem.getName().equals(currColumnInfo.getDataItemId())){
					dataItems.add(currDataItem);
					columnInfos.add(currColumnInfo);
					break;
				}
			}
		}
		V5DataItem[] projDataItems = dataItems.toArray(new V5DataItem[dataItems.size()]);
		
		ItemClass itemClass = new ItemClass(currRowInfo.getRowId(), columnInfos, projDataItems);
		RsEdge aRsEdge = this.rsEdges.get(edgeId);
		if(aRsEdge == null) throw new IllegalStateException("aRsEdge == null");
		aRsEdge.addItemClass(itemClass);
	}

	public void loadEdgeItems(IV5ResultSet v5ResultSet) {
		// Loop over the set of axis and all the items for each axis, computing the data point ordinal.

		Set<Integer> ordinalSet = rsEdges.keySet();
		Integer[] edgeOrdinals = ordinalSet.toArray(new Integer[ordinalSet.size()]);
		long[] edgeCoordinates = new long[edgeOrdinals.length];
		for (int i = 0; i < edgeCoordinates.length; i++) { edgeCoordinates[i] = 0; } // Initialize the edge coordinates

		int eCordIdx = -1;
		for (RSAPIEdge currEdge : rsapiEdges) {
			Integer currOrdinal = currEdge.getOrdinal();
			eCordIdx++;
			XIterator edgeIterator = v5ResultSet.getV5EdgeIterator(currEdge); 
			RowValue currentRow = null;
			RsEdge currRsEdge = rsEdges.get(currOrdinal);
				try{
				currentRow = (RowValue) edgeIterator.next();

				ROLAPContext.queryEnter((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
				boolean needToRemoveCubeName = false;
				try {
					needToRemoveCubeName = ROLAPContext.setCurrentCubeName(this.getPlanningEnvironment());
					while (currentRow != null) { // Non-empty edge
						// Check to see if the datapoint ordinal is in the offset/limit range
						long dataPointOrdinal = -1;
						long expectedDatapointNum = getExpectedDataPointNumberForKnownItems();
						if (!foundEmptyEdge) {
							// Data point ordinals are only tracked when no edge is empty.
							dataPointOrdinal = computeDataPointOrdinal(edgeCoordinates, currOrdinal);
							if(!hasNextDataPoint && dataPointOrdinal > (offset + limit - 1)){ //case offset + limit + 1
								hasNextDataPoint = true;
								if (expectedDatapointNum >= limit) {
									if ((currRsEdge.getBaseSize() - 1) > currRsEdge.getCurrentSize()) {
										// With the current edge size we have not reached the bottom of the results.
										currRsEdge.setHasNextItem(true);
									}
									// This point cannot be processed
									break;
								}
							}
						} 

						// Save the current row of items into the results 
						if (dataPointOrdinal < offset && !foundEmptyEdge) {
							// This datapoint is not part of the result set.
						} else {
							processRowValue(currEdge, currRsEdge, currentRow);
						} 

						// Done if we have the max dataPoints for the result set 
						if (hasNextDataPoint) {
							if (currRsEdge.getBaseSize() > currRsEdge.getCurrentSize()) {
								// With the current edge size we have not reached the bottom of the results.
								currRsEdge.setHasNextItem(true);
							}
							break;
						}

						// Get the next row for this edge.
						currentRow = (RowValue) edgeIterator.next();
						if (currentRow != null) {
							edgeCoordinates[eCordIdx] = currRsEdge.getCurrentSize();
						}
					}
				} finally {
					ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
					ROLAPContext.queryExit((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
				}
			} finally {
				edgeIterator.release();
				edgeIterator = null;
			}
		}
	}

	public void loadData(IV5ResultSet v5ResultSet) {
		XScrollableCellIterator scrCellIterator = v5ResultSet.getScrollableV5CellIterator();
		try {
			for (long dataPointOrdinal = (0 + offset);
					dataPointOrdinal < (offset + limit) && dataPointOrdinal <= getLastBaseCellOrdinal();
					dataPointOrdinal++
				) {
				ICell cell = scrCellIterator.byOrdinal(dataPointOrdinal);

				if (cell != null) {
	
					// Break out if we have skipped over the hasNextSet values
					if (dataPointOrdinal == (offset + limit)) {
						hasNextDataPoint = true;
						break;
					}
					IValue value = NullValue.NULLVALUE;
					value = cell.getValue();
					if(value != null){
						// Do not write to the JSONArray if the value has a NULL state...
						DataPoint dataPoint = new DataPoint();
						JSONArray dataPointValues  = new JSONArray();
						
						try {
							Value aValue = NullValue.NULLVALUE;
							if(value instanceof ContextValue){
								ContextValue contextValue = (ContextValue)value;
								aValue = (Value)contextValue.getValue();
							} else if (value instanceof Value){
								aValue = (Value)value;
							}
							
							// Null value... continue
							if (aValue == NullValue.NULLVALUE) continue;
							if(aValue.getState() == ValueState.NULL) continue;
							
							Set<Integer> ordinalSet = rsEdges.keySet();
							long[] edgeCoordinates = new long[ordinalSet.size()];
							getEdgeCoordinates(dataPointOrdinal, edgeCoordinates);
							for (int i = 0; i < edgeCoordinates.length; i++) {
								dataPointValues.put(edgeCoordinates[i]);
							}
							
							OrderedJSONObject metricJSON = new OrderedJSONObject();
							Object aJSONValue = aValue.toJSON();
							putValueAndState(metricJSON, aJSONValue, aValue);
							
							dataPointValues.put(metricJSON);
						} catch (JSONException e) {
							QueryServiceLogger.error(this, EXCEPTION_STR, e);
						}
						if(!dataPointValues.isEmpty()){
							dataPoint.setValue(dataPointValues);
							data.add(dataPoint);
						}
					}
				}
			}
		} finally {
            scrCellIterator.reset();
            scrCellIterator.release();
            scrCellIterator = null;
		}
	}

	private long getExpectedDataPointNumberForKnownItems() {
		long eNDP = 1;
		Set<Integer> keySet = rsEdges.keySet();
		for (Integer edgeId: keySet) {
			RsEdge rsE = rsEdges.get(edgeId);
			long currEdgeSize = 1;
			if (rsE != null){
				long es = rsE.getCurrentSize();
				if (es > 0) currEdgeSize = es;
			}
			eNDP *= currEdgeSize;
		}
		return eNDP;
	}

	private RowInfo findRowInfo(int edgeId, RowValue currentRow) {
		if(resultSetRowInfo == null) return null;
		List<RowInfo> edgeRowInfos = resultSetRowInfo.get(edgeId);
		if(edgeRowInfos == null) throw new IllegalStateException("edgeRowInfos == null");
		RowInfo rowInfo = null, currRowInfo = new RowInfo(-1);
		List<IHierarchy> raggedUnbalancedHierarchies = new ArrayList<IHierarchy>();
		for(IValue colValue : currentRow.getColumns()){

			ContextBase cb = (ContextBase) colValue;
			int dataItemOrdinal = cb.getDataItemIndex();
			RSAPIEdgeRowset rowSet = (RSAPIEdgeRowset) cb.getRowset();

			if(cb instanceof ContextMember && ((ContextMember)cb).getHierarchy() != null){
				IHierarchy hier = ((ContextMember)cb).getHierarchy();
				if(hier.isRagged() || hier.isUnbalanced()){
					raggedUnbalancedHierarchies.add(hier);
				}
			}

			String dataItemId = null;
			if(REF_DATA_ITEM_ORDINAL == dataItemOrdinal){
				dataItemId = rowSet.getRefDataItem().getName();
			} else {
				dataItemId = rowSet.getDataItem(dataItemOrdinal).getName();
			}
			ColumnInfo currColumnInfo = new ColumnInfo(rowSet.getRowsetId(), dataItemOrdinal, dataItemId, rowSet.getName());
			currColumnInfo.setFooter(rowSet.isFooterRowset());
			currColumnInfo.setHeader(rowSet.isHeaderRowset());
			currRowInfo.addLastColumnInfo(currColumnInfo);
		}

		for(RowInfo aRowInfo : edgeRowInfos){
			if(aRowInfo.equals(currRowInfo)){
				rowInfo = aRowInfo;
				break;
			}
		}

		// Rows of ragged/unbalanced hierarchies may not match a known row info; register a new one for them.
		if(rowInfo == null && !raggedUnbalancedHierarchies.isEmpty()){
			int newId = edgeRowInfos.get(edgeRowInfos.size() - 1).getRowId();
			newId++;
			currRowInfo.setRowId(newId);
			loadItemClassForRowInfo(edgeId, currRowInfo);
			edgeRowInfos.add(currRowInfo);
			resultSetRowInfo.replace(edgeId, edgeRowInfos);
			rowInfo = currRowInfo;
		}
		return rowInfo;
	}

	/**
	 * 
	 * @param rsapiEdge
	 * @param aRsEdge
	 * @param currentRow
	 */
	@SuppressWarnings("unused")
	private void processRowValue(RSAPIEdge rsapiEdge, RsEdge aRsEdge, RowValue currentRow) {
		ContextBase firstColumn = (ContextBase)currentRow.getColumns()[0];
		int edgeOrdinal = firstColumn.getRowset().getEdge().getOrdinal();
		
		RowValue sortedRow = currentRow;
		RowInfo currentRowInfo = null;
		if(needToSortRowcolumns){
			sortedRow = sortedRow.copyWithSortedByRSAPIInfo();
			currentRowInfo = findRowInfo(edgeOrdinal, sortedRow);
			
		} else {
			// Never sorted. This is the first time we are checking for row data sorting, assume
			// that the current row is sorted.
			currentRowInfo = findRowInfo(edgeOrdinal, sortedRow);
			if(currentRowInfo == null){
				needToSortRowcolumns = true;
				sortedRow = sortedRow.copyWithSortedByRSAPIInfo();
				currentRowInfo = findRowInfo(edgeOrdinal, sortedRow);
			}
		}
		
		if(currentRowInfo == null) throw new IllegalStateException("currentRowInfo == null");
		Item item = constructItem(rsapiEdge, currentRowInfo, sortedRow);

		ItemClass theItemClass = null;
		if (aRsEdge != null) {
			for(ItemClass itemClass : aRsEdge.getItemClasses()){
				if (itemClass.getId() == createItemClassId(currentRowInfo.getRowId(), currentRowInfo.getColumnInfos())) {
					theItemClass = itemClass;
					break;
				}
			}
		} else {
			// Search the item classes of all edges
			Set<Integer> edgeIds = rsEdges.keySet();
			for (Integer id: edgeIds) {
				RsEdge rsEdge = rsEdges.get(id);
				for(ItemClass itemClass : rsEdge.getItemClasses()) {
					if (itemClass.getId() == createItemClassId(currentRowInfo.getRowId(), currentRowInfo.getColumnInfos())) {
						aRsEdge = rsEdge;
						theItemClass = itemClass;
						break;
					}
				}
			}
		}
		if(aRsEdge != null && aRsEdge.getName() == null) aRsEdge.setName(rsapiEdge.getName());
		aRsEdge.addItem(item, theItemClass);
	}

	@SuppressWarnings("unchecked")
	private void putValueAndState(JSONObject metricJSON, Object aJSONValue, Value value) throws JSONException {
		metricJSON.put(VALUE, aJSONValue);
		if(value != null && value.getState() != ValueState.OK && value.getState() != ValueState.CALC){
			// There is usually data if the state is not null/ok. Include the data as usual.
			JSONObject decorationObject = new JSONObject();
			decorationObject.put(STATE, value.getState().toString());
			metricJSON.put(DECORATION, decorationObject);
		}
	}

	private Item constructItem(RSAPIEdge rsapiEdge, RowInfo rowInfo, RowValue rowValue) {
		Item item = new Item();

		int columnPos = -1;
		for(ColumnInfo currColumnInfo : rowInfo.getColumnInfos()){
			columnPos++;
			V5DataItem projDI = null;
			for (V5DataItem currDI : this.selectionDataItems) {
				if(currDI.getName().equals(currColumnInfo.getDataItemId())){
					projDI = currDI;
					break;
				}
			}
			
			RSAPIDataItem dataItem = null;
			int ordinalPos = -1;
			RSAPIUsage usage = RSAPIUsage.UNKNOWN;
			RSAPIEdgeRowset rowset = null;

			if (currColumnInfo != null) {
				ordinalPos = currColumnInfo.getDataItemOrdinal();
				rowset = rsapiEdge.getRowset(currColumnInfo.getRowSetId());
				if (ordinalPos != -1) {
					dataItem = rowset.getDataItem(ordinalPos);
				} else {
					dataItem = rowset.getRefDataItem();
				}
				usage = dataItem.getUsage();
			}
			// Count aggregates of attributes are treated as facts in list reports
			if (isListReport && RSAPIUsage.ATTRIBUTE == usage && projDI != null && "count".equals(projDI.getAggregate())) {
				usage = RSAPIUsage.FACT;
			}
			
			if (!isListReport && currColumnInfo.isNonDetail() && ordinalPos != -1 && rowset.getRefDataItem() != null
					&& rowset.getDataItems() != null && rowset.getDataItems().length > 0
					&& !rowset.getDataItem(ordinalPos).isGroupbodyMeasure()) {
				// Attribute group body of a grid report
				processAttributeGroupBody(rowValue, item, columnPos, dataItem);
			} else {
				if (isListReport && usage == RSAPIUsage.FACT) {
					// A list report fact...
					OrderedJSONObject metricJSON = new OrderedJSONObject();
					try {
						Value aValue = NullValue.NULLVALUE;
						IValue value = rowValue.getColumn(columnPos);
						if(value instanceof ContextValue){
						    aValue = (Value)((ContextValue)value).getValue();

							ContextValue contextValue = (ContextValue)value;
							RSAPIDataItem[] rsapiDataItems = contextValue.getRowset().getDataItems();
							if (rsapiDataItems != null && rsapiDataItems.length > 0) {
								if (rsapiDataItems[contextValue.getDataItemIndex()] != null && rsapiDataItems[contextValue.getDataItemIndex()].isNotApplicable()) {
									((Value)contextValue.getValue()).setState(ValueState.NOT_APPLICABLE);
								}
							}
							
							aValue = (Value)contextValue.getValue();
						}
						Object aJSONValue = aValue.toJSON(); 
						putValueAndState(metricJSON, aJSONValue, aValue);
						createTupleValue(metricJSON, item, dataItem, rowset);
					} catch (JSONException e) {
						QueryServiceLogger.error(this, EXCEPTION_STR, e);
					}
				} else {
					// A grid report measure (or *) or list report attribute...
				    IValue columnValue = rowValue.getColumn(columnPos);
					if(currColumnInfo == null){
						createTupleValue(currColumnInfo, (Object)null, (Object)null, item, dataItem, rowset);
					} else {
						if(columnValue instanceof ContextValue){
							Value value = (Value)((ContextValue)columnValue).getValue();
							Object aJSONValue = null; 
							if (value instanceof TextValue && !((IValue)value).isNull()) {
								aJSONValue = value.toString().replace(NULLCHAR, UNICODENULL); // Escape embedded NUL characters
							} else {
								aJSONValue = ((IValue)value).toJSON();
							}
							if(aJSONValue == null){
								try {
									OrderedJSONObject metricJSON = new OrderedJSONObject();
									putValueAndState(metricJSON, aJSONValue, value);
									createTupleValue(metricJSON, item, dataItem, rowset);
								} catch (JSONException e) {
									QueryServiceLogger.error(this, EXCEPTION_STR, e);
								}
							} else {
				                if(usage != RSAPIUsage.FACT){
				                    String usevalue = null;
				                    TupleValue tupleValue = null;
				                    if(usage == RSAPIUsage.UNKNOWN || isMoserCalculation(dataItem)){
				                        usevalue = value.getV5formattedString();
				                        tupleValue = createTupleValue(currColumnInfo, usevalue, usevalue, item, dataItem, rowset);
				                    } else {
				                        usevalue = getMUNforFacet(dataItem, (ContextValue)columnValue);
				                        if (usevalue != null)
				                            usevalue = usevalue.replace(NULLCHAR, UNICODENULL);
				                        tupleValue = createTupleValue(currColumnInfo, usevalue, value, item, dataItem, rowset);
				                    }
				                    processCanonicalPropertiesForRelational((ContextValue)columnValue, tupleValue, currColumnInfo);
				                } else {
									String errorFormat = "Unexpected case. aJSONValue = %s, usage %s.";
									String usageValue = usage == null ? "null" : usage.toString();
									throw new IllegalStateException(String.format(errorFormat, aJSONValue.toString(), usageValue));
				                }
							}
						} else if(columnValue instanceof ContextMember){
							ContextMember ctxMember = (ContextMember) columnValue;
                    	if(usage != RSAPIUsage.UNKNOWN && (!isMoserNonFactNonFacetEnableCalculation(dataItem, usage))) {
                    		if(usage == RSAPIUsage.IDENTIFIER && dataItem.getModelCalculationID() != null) {
                    			String usevalue = ctxMember.getName();
                    			TupleValue tupleValue = createTupleValue(currColumnInfo, usevalue, usevalue, item, dataItem, rowset);
                    			processCanonicalPropertiesForRelational(ctxMember, tupleValue, currColumnInfo);
                    		} else if(null != getFacet(dataItem)){ 
								processContextMemberForFacet(item, currColumnInfo, dataItem, ctxMember);
                    		} else {
							    // DMR... ContextMember's will encode name, description and canonical values into the display value.
								processContextMember(dataItem, currColumnInfo, item, ctxMember, projDI);
                    		}
                    	} else {
							// Context member without decoration
							String usevalue = ctxMember.getName();
							TupleValue tupleValue = createTupleValue(currColumnInfo, usevalue, usevalue, item, dataItem, rowset);
							processCanonicalPropertiesForRelational(ctxMember, tupleValue, currColumnInfo);
						}
						} else {
							createTupleValue(currColumnInfo, (Object)null, (Object)null, item, dataItem, rowset);
						}
					}
				}
			}
		}

		item.makeImmutable(); // All tuple values added
		return item;
	}

	/**
	 * Returns true for a Moser calculation that is not a fact and whose facet is disabled.
	 */
	public boolean isMoserNonFactNonFacetEnableCalculation(RSAPIDataItem dataItem, RSAPIUsage usage) {
		return isMoserCalculation(dataItem) && 
				usage != RSAPIUsage.FACT && 
				((MoserQueryItem)dataItem.getModelReference()).getFacet() != null && 
				!((MoserQueryItem)dataItem.getModelReference()).getFacet().isEnabled();
	}
		
		/**
		 * Returns whether the item is a calculation based on the underline moser query item.
		 */
		public boolean isMoserCalculation(RSAPIDataItem dataItem) {
			if (dataItem.getModelReference() != null  && dataItem.getModelReference() instanceof MoserQueryItem) {
				MoserQueryItem moserQueryItem = (MoserQueryItem)dataItem.getModelReference();
				return MoserModuleUtil.isMoserCalculation(moserQueryItem);
			}
			
			return false;
		}
	
	/**
	 * Adds the attribute group body value to the last tuple value of the item.
	 * 
	 * @param rowValue
	 * @param item
	 * @param columnPos
	 * @param dataItem
	 */
	private void processAttributeGroupBody(RowValue rowValue, Item item, int columnPos, RSAPIDataItem dataItem) {
		IValue value = rowValue.getColumn(columnPos);
		if (!(value instanceof ContextMember)) throw new IllegalStateException("value is not an ContextMember");
		ContextMember ctxMember = (ContextMember) value;
		TupleValue refDataItemValue = item.getLastTupleValue();
		Object propertyValue = null;
		if (dataItem.getDataType() == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE) {
			propertyValue = ctxMember.getDescription();
		} else {

			String propertyName = dataItem.getPropertyName();

			if (propertyName != null){
				if(propertyName.equalsIgnoreCase("description")){
					propertyValue = ctxMember.getDescription();
				} else {
					propertyValue = getMemberPropertyValue(ctxMember, propertyName);
				}
			}
		}	
		Value aValue = null;
		Object aJSONValue = null;
		if (propertyValue != null) {
			if(propertyValue instanceof IValue){
				aValue = NullValue.NULLVALUE;
				if(propertyValue instanceof ContextValue){
					aValue = (Value)((ContextValue)propertyValue).getValue();
				} else {
					aValue = (Value)propertyValue;
				}
				aJSONValue = aValue.toJSON(); 
			} else {
				aJSONValue = propertyValue;
			}
		}
		try {
			if(aJSONValue == null) {
				aValue = NullValue.NULLVALUE;
			}
			OrderedJSONObject metricJSON = new OrderedJSONObject();
			putValueAndState(metricJSON, aJSONValue, aValue);
			refDataItemValue.addOptionalAttribute(dataItem.getName(), metricJSON);
		} catch (JSONException e) {
			QueryServiceLogger.error(this, EXCEPTION_STR, e);
		}
	}

	private static boolean isMFWQueryItemOfQuerySubject(IMetadata md) {
		// Moser query items are excluded
		if (md instanceof IQueryItemOfQuerySubject && !(md instanceof MoserQueryItem)) {
			return true;
		}
		return false;
	}

	private static IFacet getFacet(RSAPIDataItem dataItem) {
		IMetadata md = dataItem.getModelReference();
		if(!(md instanceof MoserQueryItem)){
			return null;
		}
		MoserQueryItem moserQI = (MoserQueryItem)md;
		return moserQI.getFacet();
	}

	protected String getMUNforRelational(RSAPIDataItem dataItem,
			ContextMember contextMember) {
		if(dataItem == null || contextMember == null) return null;
		StringBuilder sb = new StringBuilder();
		sb.append(dataItem.getQueryItemModelId());
		if(contextMember.getDimension() != null && !contextMember.getDimension().isMeasuresDimension()){
			// Append the value
			sb.append("->");
			sb.append(UniqueNameGenerator.createSingleNamePart(contextMember.getName()));
		}
		return sb.toString();
	}

	protected String getMUNforFacet(RSAPIDataItem dataItem,
			ContextMember contextMember) {
		if(dataItem == null || contextMember == null) return null;
		IMetadata md = dataItem.getModelReference();
		if(!(md instanceof MoserQueryItem)) return null;
		StringBuilder sb = new StringBuilder();
		MoserQueryItem moserQI = (MoserQueryItem) md;
		sb.append(moserQI.getQuerySubject().getName());
		sb.append(".");
		sb.append(moserQI.getName());
		if(contextMember.getDimension() != null && !contextMember.getDimension().isMeasuresDimension()){
			// Append the value
			sb.append("->");
			sb.append(UniqueNameGenerator.createSingleNamePart(contextMember.getName()));
		}
		return sb.toString();
	}
	
	protected String getMUNforFacet(RSAPIDataItem dataItem,
			ContextValue contextValue) {
		Value v = (Value)contextValue.getValue();
		if(v.getState() == ValueState.OK){
			StringBuilder sb = new StringBuilder();
			IMetadata md = dataItem.getModelReference();
			if(md instanceof MoserQueryItem){
				MoserQueryItem moserQI = (MoserQueryItem) md;
				sb.append(moserQI.getQuerySubject().getName());
				sb.append(".");
				sb.append(moserQI.getName());
				sb.append("->");
				sb.append(UniqueNameGenerator.createSingleNamePart(v.getV5formattedString()));
			} else {
				sb.append(dataItem.getQueryItemModelId());
				sb.append("->");
				sb.append(UniqueNameGenerator.createSingleNamePart(v.getV5formattedString()));
			}

			return sb.toString();

		} else if(v.getState() == ValueState.NULL){
			
			StringBuilder sb = new StringBuilder();
			IMetadata md = dataItem.getModelReference();
			if(md instanceof MoserQueryItem){
				MoserQueryItem moserQI = (MoserQueryItem) md;
				sb.append(moserQI.getQuerySubject().getName());
				sb.append(".");
				sb.append(moserQI.getName());
				sb.append("->");
				sb.append(UniqueNameGenerator.createSingleNamePart(null));
			} else {
				sb.append(dataItem.getQueryItemModelId());
				sb.append("->");
				sb.append(UniqueNameGenerator.createSingleNamePart(null));
			}

			return sb.toString();
			
		} else {
			return null;
		}
	}

	/**
	 * If the context member repsents a member, get the caption.  If the context member represents a timestamp,
	 * use the business key
	 * 
	 * @param ctxMember
	 * @return
	 */
	private String getContextMemberDisplayValue(ContextMember ctxMember) {
		String displayValue;
		if ( ctxMember.getMember() instanceof DMRMember){
			ICube cube = ctxMember.getMember().getDimension().getCube();
			if (cube != null && cube instanceof RelationalCrosstabCube) {
				Value businessKey = ctxMember.getMember().getBusinessKeyValue();
				if (businessKey != null && businessKey.isOK() && businessKey instanceof DateTimeValue) {
					return businessKey.getString();
				}
			}
		}
			displayValue = ctxMember.getCaption();
			if (displayValue != null && displayValue.equals("")) {
				Value businessKeyValue = ctxMember.getBusinessKeyValue();
				if (businessKeyValue == null || businessKeyValue.getState() == ValueState.NULL) {
					return null;
				}
			}
			
			if (displayValue != null && displayValue.equals(ctxMember.getCalculatedMemberCaption())) {
				if (displayValue.startsWith("defaultMember_")) {
					if (ctxMember.getMember() != null && ctxMember.getMember().getCaption() != null &&
							!ctxMember.getMember().getCaption().isEmpty()) {
						displayValue = ctxMember.getMember().getCaption();
					}
				}
			}
			return displayValue;
	}
	
	enum DMRCase {
		UNKNOWN,
		DMRMEASUE_MFWMEASURE,
		DMRMEASUE_MEASUREWRAPPER,
		DMRMEMBER_PROPERTY,
		DMRMEMBEROLAP,
		CALCULATEDMEMBER_MFWLEVEL,
		DMRMEMBER_RAWDATA,
		DMRMEMBER_ATTRIBUTE;

		/**
		 * Analyze the usage, and member type to determine the appropriate DMR case.
		 * 
		 * @param ctxMember 
		 * @param modRef 
		 * @param usage
		 * 
		 * @return a DMRCase.  If cannot be resolved, return UNKNOWN.
		 */
		private static DMRCase getDMRCase(ContextMember ctxMember, IMetadata modRef, RSAPIUsage usage) {
			IMember baseMember = ctxMember.getBaseMember();
			if (baseMember != null && baseMember instanceof DMRMember && ((DMRLevel)((DMRMember)baseMember).getLevel()).needReturnRawData()) {
				if (usage == RSAPIUsage.IDENTIFIER) return DMRCase.DMRMEMBER_RAWDATA;
				if (usage == RSAPIUsage.ATTRIBUTE) return DMRCase.DMRMEMBER_ATTRIBUTE;
			}
			if (ctxMember.getMember() instanceof DMRMeasure && modRef instanceof MeasureWrapper) {
				return DMRCase.DMRMEASUE_MEASUREWRAPPER;
			} else if (ctxMember.getMember() instanceof DMRMeasure && modRef instanceof IMeasure) {
				return DMRCase.DMRMEASUE_MFWMEASURE; 
			} else if (ctxMember.getMember() instanceof DMRMember && modRef instanceof ILevel && usage == RSAPIUsage.ATTRIBUTE) {
				return DMRCase.DMRMEMBER_PROPERTY;
			} else if (ctxMember.getMember() instanceof DMRMemberForOLAP && modRef instanceof ILevel) {
				return DMRCase.DMRMEMBEROLAP;
			} else if (ctxMember.getMember() instanceof CalculatedMember && modRef instanceof ILevel) {
				return DMRCase.CALCULATEDMEMBER_MFWLEVEL;
			}
			return DMRCase.UNKNOWN;
		}
	}
	
	private void processContextMember(RSAPIDataItem dataItem, ColumnInfo cInfo, Item currentItem, ContextMember ctxMember, V5DataItem projDI) {

		TupleValue tValue = null;
		String useValue = null;
		Object displayValue = null;
		
		String alias = cInfo.getMoserAlias();
		if(alias == null){
			alias = "";
		} else if(!alias.isEmpty()){
			alias += ".";
		}

		String v5UniqueName = null;
		IMetadata modRef = dataItem.getModelReference();
		RSAPIUsage usage = dataItem.getUsage();
		
		boolean isRelational = isMFWQueryItemOfQuerySubject(modRef);
		ICube cube = ctxMember.getDimension().getCube();
		boolean isRelationalCrosstab = (cube != null && cube instanceof RelationalCrosstabCube);
		
		DMRCase dmrCase = DMRCase.getDMRCase(ctxMember, modRef, usage);

		if (isRelationalCrosstab) {
			if (dmrCase == DMRCase.DMRMEMBER_RAWDATA && usage == RSAPIUsage.IDENTIFIER && dataItem.getOrgUsage() == RSAPIUsage.UNKNOWN) {
				v5UniqueName = ctxMember.getBaseMember().getCaptionValue().getV5formattedString();
			} else if (modRef == null && dataItem.getModelCalculationID() != null) {
				// Calculation: build the unique name from the calculation ID and the caption
				StringBuilder sb = new StringBuilder(dataItem.getModelCalculationID());
				sb.append("->");
				sb.append(UniqueNameGenerator.createSingleNamePart(ctxMember.getCaption()));
				v5UniqueName = sb.toString();
			}
		}
		
		if (v5UniqueName == null) {
			if (isRelational){
				v5UniqueName = getMUNforRelational(dataItem, ctxMember);
			} else if(dmrCase == DMRCase.DMRMEASUE_MFWMEASURE){
				v5UniqueName = ((IMeasure)modRef).getV5MUN();
			} else if(dmrCase == DMRCase.DMRMEASUE_MEASUREWRAPPER){
				v5UniqueName = ((MeasureWrapper)modRef).getV5UniqueName();
			} else if(dmrCase == DMRCase.DMRMEMBER_PROPERTY){
				v5UniqueName = null; 
			} else if(dmrCase == DMRCase.DMRMEMBEROLAP){
				// Level unique name followed by the member name
				StringBuilder sb = new StringBuilder(((ILevel)modRef).getV5UniqueName());
				sb.append("->");
				sb.append(UniqueNameParser.undoEscapedSquareBracket(ctxMember.getMember().getName()));
				v5UniqueName = sb.toString();
			} else if (isRelationalCrosstab && dmrCase == DMRCase.DMRMEMBER_ATTRIBUTE) {
				v5UniqueName = ctxMember.getV5UniqueName();
			} else { // DMRCase.CALCULATEDMEMBER_MFWLEVEL or DMRCase.UNKNOWN
			    // Members from DMR...
                v5UniqueName = ctxMember.getV5UniqueName();
	        }
		}

		if(usage == RSAPIUsage.ATTRIBUTE && !isRelational){
			useValue = projDI.getExpression();
		} else {
			useValue = v5UniqueName;
		}

		if(alias != null && !alias.isEmpty() && useValue != null && !useValue.startsWith(alias)){
			useValue = alias + useValue;
		}

		String propertyName = getPropertyName(dataItem);

		if(dataItem.getDataType() == (IDataType)MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE){
			displayValue = ctxMember.getDescription();
		} else {
			if(propertyName != null){
				if(propertyName.equalsIgnoreCase("description")){
					displayValue = ctxMember.getDescription();
				} else {
					displayValue = getMemberPropertyValue(ctxMember, propertyName);
				}
			} else {
				displayValue = getContextMemberDisplayValue(ctxMember);
			}
		}
		
		if (propertyName == null & ctxMember.isCalculatedMember() && (isRelational || isRelationalCrosstab)){
			useValue = (String) displayValue;
		}

		tValue = createTupleValue(cInfo, useValue, displayValue, currentItem, dataItem, ctxMember.getRowset());

		if (tValue != null) {
			
			processGroupBodyMeasures(ctxMember, tValue);
			if (!isRelational && !isRelationalCrosstab){
				processCanonicalProperties(dataItem, ctxMember, tValue, alias, cInfo);
			} else {
				processCanonicalPropertiesForRelational(ctxMember, tValue, cInfo);
			}
		}
	}

    private void processContextMemberForFacet(Item item, ColumnInfo cInfo, RSAPIDataItem dataItem, ContextMember ctxMember) {
        String usevalue = getMUNforFacet(dataItem, ctxMember);
        String displayValue = getContextMemberDisplayValue(ctxMember);
		TupleValue tValue = createTupleValue(cInfo, usevalue, displayValue, item, dataItem, ctxMember.getRowset());
		
		if (tValue != null) {
			processGroupBodyMeasures(ctxMember, tValue);
			processCanonicalPropertiesForRelational(ctxMember, tValue, cInfo);
		}
	}

	private void processCanonicalPropertiesForRelational(ContextBase ctxBase, TupleValue tValue, ColumnInfo cInfo){
		if(tValue == null || ctxBase == null || cInfo == null) return;
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)ctxBase.getRowset();
		if(rowset == null) return;
		DataType[] requestedProperties = null;
		if (cInfo.getDataItemOrdinal() == REF_DATA_ITEM_ORDINAL && rowset.getRefDataItemProperties() != null && rowset.getRefDataItemProperties().length > 0) {
			requestedProperties = rowset.getRefDataItemProperties();
		} else if (cInfo.getDataItemOrdinal() != REF_DATA_ITEM_ORDINAL && rowset.getGroupBodyProperties() != null && rowset.getGroupBodyProperties().length > 0) {
			requestedProperties = rowset.getGroupBodyProperties();
		}
		if (requestedProperties == null) return;

		// Only the member unique name and the business key are returned here
		RSAPIDataItem dataItem = rowset.getRefDataItem();
		boolean isCalculatedAttribute = dataItem != null && RSAPIUsage.ATTRIBUTE.equals(dataItem.getUsage()) && dataItem.getModelCalculationID() != null;
		for (DataType type : requestedProperties) {
			if(null == type)continue;
			// Map the data type to the attribute key
			String key = null;
			Object attribute = null;
			if(((IDataType)type).getTypeName().equals("memberUniqueName")){
				key = USE;
				if(isCalculatedAttribute){
				    attribute = tValue.getDisplayValue();
				} else {
				    attribute = tValue.getUseValue();
				}
                if(STRING_NULL.equals(attribute)){
                    attribute = null;
                }
			} else if(((IDataType)type).getTypeName().equals("businessKey")){
				key = BUSINESSKEY;
				if(ctxBase instanceof ContextMember){
					attribute = ((ContextMember)ctxBase).getBusinessKeyValue();
				} else if(ctxBase instanceof ContextValue && ctxBase.getContextMember() != null) {
					attribute = ctxBase.getContextMember().getBusinessKeyValue();
				}
			}
			if(key == null || attribute == null
			|| attribute.equals(NullValue.NULLVALUE) || attribute.equals(StringValue.NULL_VALUE)){
				continue;
			}

			tValue.addOptionalAttribute(key, attribute);
		}
	}

	private void processCanonicalProperties(RSAPIDataItem dataItem, ContextMember ctxMember, TupleValue tValue, String alias, ColumnInfo cInfo){
		
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)ctxMember.getRowset();
		if(tValue == null || rowset == null || cInfo == null) return;
		
		DataType[] requestedProperties = null;
		if (cInfo.getDataItemOrdinal() == REF_DATA_ITEM_ORDINAL && rowset.getRefDataItemProperties() != null && rowset.getRefDataItemProperties().length > 0) {
			requestedProperties = rowset.getRefDataItemProperties();
		} else if (cInfo.getDataItemOrdinal() != REF_DATA_ITEM_ORDINAL && rowset.getGroupBodyProperties() != null && rowset.getGroupBodyProperties().length > 0) {
			requestedProperties = rowset.getGroupBodyProperties();
		}
		if (requestedProperties == null) return;

		// memberDescription		-> desc
		// businessKey				-> bk
		// dimensionUniqueName		-> du
		// hierarchyUniqueName		-> hu
		// levelUniqueName			-> lu
		// levelNumber				-> ln
		// levelLabel				-> ll
		// parentUniqueName			-> pu
		// parentLevelNumber		-> pln
		
		IMetadata modRef = dataItem.getModelReference();
		RSAPIUsage usage = dataItem.getUsage();
		
		DMRCase dmrCase = DMRCase.getDMRCase(ctxMember, modRef, usage);

		ILevel theLevel = null;
		IHierarchy theHierarchy = null;
		IDimension theDimension = null;
		IMember theParent = null;
		if(dmrCase == DMRCase.DMRMEASUE_MFWMEASURE){
			theHierarchy = ((IMeasure)modRef).getHierarchy();
			theDimension = theHierarchy.getDimension();
		} else if(dmrCase == DMRCase.DMRMEASUE_MEASUREWRAPPER){
			// Default hierarchy
			theDimension = ((MeasureWrapper)modRef).getModelDimension();
			theHierarchy = theDimension.getDefaultHierarchy();
		} else if(dmrCase == DMRCase.DMRMEMBER_PROPERTY){
			theLevel = (ILevel) modRef;
			theHierarchy = theLevel.getHierarchy();
			theDimension = theHierarchy.getDimension();
		} else if(dmrCase == DMRCase.DMRMEMBEROLAP){
			theLevel = (ILevel) modRef;
			theHierarchy = theLevel.getHierarchy();
			theDimension = theHierarchy.getDimension();
			theParent = ctxMember.getMember().getParent();
		} else if(dmrCase == DMRCase.CALCULATEDMEMBER_MFWLEVEL){
			theLevel = (ILevel) modRef;
			theHierarchy = theLevel.getHierarchy();
			theDimension = theHierarchy.getDimension();
		} else { 
			// Members from DMR
			if(usage != RSAPIUsage.FACT){
				theLevel = ctxMember.getLevel();
			}

			theHierarchy = ctxMember.getHierarchy();
			theDimension = ctxMember.getDimension();
			theParent = ctxMember.getMember().getParent();
		}

		
		for (DataType type : requestedProperties) {
			if(null == type)continue;
			// Map the data type to the attribute key
			String key = null;
			Object attribute = null;
			if(((IDataType)type).getTypeName().equals("memberUniqueName")){
				key = USE;
				attribute = tValue.getUseValue();
			} else if(((IDataType)type).getTypeName().equals("memberCaption")){
				continue;
			} else if(((IDataType)type).getTypeName().equals("memberDescription")){
				key = DESCRIPTION;
				attribute = ctxMember.getDescription();
			} else if(usage != RSAPIUsage.FACT && !ctxMember.isCalculatedMember() && ((IDataType)type).getTypeName().equals("businessKey")){
				key = BUSINESSKEY;
				attribute = ctxMember.getBusinessKeyValue();
			} else if(((IDataType)type).getTypeName().equals("dimensionUniqueName")){
				key = DUN;
				attribute = theDimension.getV5UniqueName();
				if(attribute != null && !((String)attribute).isEmpty()){
					attribute = alias + attribute;
				} 
			} else if(((IDataType)type).getTypeName().equals("hierarchyUniqueName")){
				key = HUN;
				attribute = theHierarchy.getV5UniqueName();
				if(attribute != null && !((String)attribute).isEmpty()){
					attribute = alias + attribute;
				}
			} else if(theLevel != null && ((IDataType)type).getTypeName().equals("levelUniqueName")){
				key = LUN;
				attribute = theLevel.getV5UniqueName();
				if(attribute != null && !((String)attribute).isEmpty()){
					attribute = alias + attribute;
				}
			} else if(theLevel != null && ((IDataType)type).getTypeName().equals("levelNumber")){
				key = LEVEL_NUM;
				attribute = theLevel.getIndex();
			} else if(theLevel != null && ((IDataType)type).getTypeName().equals("levelLabel")){
				key = LEVEL_LABEL;
				attribute = theLevel.getName();
			} else if(!ctxMember.isCalculatedMember() && dmrCase != DMRCase.DMRMEMBER_PROPERTY && ((IDataType)type).getTypeName().equals("parentUniqueName")){
				key = PUN;
				if (theParent != null) {
					attribute = theParent.getV5UniqueName();
				} else {
					attribute = ctxMember.getParentObjectUniqueName();
				}
				if(attribute != null && !((String)attribute).isEmpty()){
					attribute = alias + attribute;
				}
			} else if(usage != RSAPIUsage.FACT && !ctxMember.isCalculatedMember() && dmrCase != DMRCase.DMRMEMBER_PROPERTY && ((IDataType)type).getTypeName().equals("parentLevelNumber")){
				key = PARENT_LEVEL_NUM; 
				if (theParent != null) {
					ILevel pLevel = theParent.getLevel();
					if (pLevel != null) {
						attribute = pLevel.getIndex();	
					}
				} else if (theLevel != null && theLevel.getIndex() != 0) {
					attribute = ctxMember.getParentLevelNumber();
				}
			} else if(((IDataType)type).getTypeName().equals("currencyCode")
					|| ((IDataType)type).getTypeName().equals("rollupType")
					|| ((IDataType)type).getTypeName().equals("queryItemModelID")
					){
				// Unsupported property/dataType
				continue;
			}
			if(key == null || attribute == null
			|| attribute.equals(NullValue.NULLVALUE) || attribute.equals(StringValue.NULL_VALUE)){
				continue;
			}

			tValue.addOptionalAttribute(key, attribute);
		}
	}

	/**
	 * 
	 * @param ctxMember
	 * @param tValue
	 */
	private void processGroupBodyMeasures(ContextMember ctxMember, TupleValue tValue) {
		if (ctxMember.hasGroupBodyMeasures()){
			for(ContextValue measure : ctxMember.getGroupBodyMeasures()){
				RSAPIRowset rowset = measure.getRowset();
				RSAPIDataItem nonDetailDataItem = rowset.getDataItem(measure.getDataItemIndex());
				try {
					String nonDetailDataItemName = nonDetailDataItem.getName();
					OrderedJSONObject metricJSON = new OrderedJSONObject();
					Value aValue = (Value)measure.getValue();
					
					Object aJSONValue = aValue.toJSON();
					putValueAndState(metricJSON, aJSONValue, aValue);
					tValue.addOptionalValue(nonDetailDataItemName, metricJSON);
				} catch (JSONException e) {
					QueryServiceLogger.error(this, EXCEPTION_STR, e);
				}
			}
		}
	}

	private String getPropertyName(RSAPIDataItem dataItem) {
		String propertyName = dataItem.getPropertyName();
		if(propertyName == null) {
			IDataType datatype = dataItem.getDataType();
			if (datatype == DataTypeFactory.getMemberDescriptionType()){
				return "DESCRIPTION";
			} else if (datatype == DataTypeFactory.getMemberCaptionType()){
				return "MEMBER_CAPTION";
			} else if (datatype == DataTypeFactory.getMemberRollupType()){
				return "_rollupType";
			}
		}

		return propertyName;
	}

	/**
	 * Get the generic member or attribute value.
	 * 
	 * @param member
	 * @param propertyName
	 * @return
	 */
	private Object getMemberPropertyValue(ContextMember member, String propertyName) {
		Object theValue = null;
		Object value = member.getProperty(propertyName);
		if (value == null) {
			theValue = null;
		} else if (value instanceof Value) {
			theValue = ((Value)value).toJSON();
		} else {
			theValue = value.toString();
		}
		return theValue;
	}

	public boolean hasNextDataPoint(){
		return hasNextDataPoint;
	}

	@Override
	public IResultPage read(IQSResultSet resultSet) {
		return QsResultSetReader.read(resultSet, (int)this.offset, (int)this.limit);
	}
	
	protected void getEdgeCoordinates(long dataPointOrdinal, long[] edgeCoordinates) {
		int eCordIdx = 0;
		Set<Integer> edgeOrdinals = rsEdges.keySet();
		for (Integer ord : edgeOrdinals) {
			long currAxisSize = getCurrentEdgeSize(ord);
			if(currAxisSize > 0){
				long axisOrdinal = dataPointOrdinal % currAxisSize;
				dataPointOrdinal /= currAxisSize;
				edgeCoordinates[eCordIdx++] = axisOrdinal;
			} else {
				// Stop at the first empty edge
				return;
			}
		}
	}
	
	/**
	 * Computes the data point ordinal from the edge coordinates, counting one extra item on the
	 * edges from currEdgeIdx on.
	 * @param edgeCoordinates
	 * @param currEdgeIdx
	 * @return
	 */
	protected long computeDataPointOrdinal(long[] edgeCoordinates, int currEdgeIdx) {
		long dataPointOrdinal = 0;
		long baseSize = 1;
		int eCordIdx = 0;
		Set<Integer> edgeOrdinals = rsEdges.keySet();
		for (Integer ord : edgeOrdinals) {
			long edgeCoordinate = edgeCoordinates[eCordIdx++];
			long currAxisSize = getCurrentEdgeSize(ord);
			if (ord >= currEdgeIdx) {
				currAxisSize = (currAxisSize == -1) ? 0 : currAxisSize;
				currAxisSize += 1;
			}
			if(edgeCoordinate <= currAxisSize && (this.hasNextDataPoint || (edgeCoordinate != currAxisSize))){ 
				// edgeCoordinate is zero based, currAxisSize is not
				if(currAxisSize <= 0) throw new IllegalStateException("currAxisSize <= 0L");
				dataPointOrdinal += edgeCoordinate * baseSize;
				baseSize *= currAxisSize;
			} else {
				throw new IllegalStateException("edgeCoordinate > currAxisSize || (!this.hasNextDataPoint && edgeCoordinate == currAxisSize)");
			}
		}
		return dataPointOrdinal;
	}
	
	/**
	 * The purpose of this is to know when we have reached the last base cell, so that we dont conduct a getCell(...) on totals/fca data.
	 * 
	 * @return the value of the last base cell ordinal in the current dataset, calculated via the edge sizes.
	 */
	protected long getLastBaseCellOrdinal(){
		if(lastBaseCellOrdinal != -1) return lastBaseCellOrdinal;
		long dataPointOrdinal = 0;
		long baseVolSize = 1;
		Set<Integer> edgeOrdinals = rsEdges.keySet();
		for (Integer ord : edgeOrdinals) {
			RsEdge rsEdge = rsEdges.get(ord);
			long eBaseSize = rsEdge.getBaseSize();
				dataPointOrdinal += (eBaseSize - 1) * baseVolSize;
				baseVolSize *= eBaseSize;
		}
		lastBaseCellOrdinal = dataPointOrdinal;
		return lastBaseCellOrdinal;
	}

	public boolean isListReport() {
		return isListReport;
	}
	
	public TupleValue createTupleValue(ColumnInfo cInfo, Object useValue, Object displayValue, Item item, RSAPIDataItem dataItem, RSAPIRowset rowset){
		TupleValue tValue = new TupleValue(cInfo, useValue, displayValue);
		item.AddTupleValue(tValue);
		tValue.setvId(item.getTupleValues().size());
		tValue.setDiName(dataItem.getName());
		tValue.setVsName(rowset.getName());
		
		return tValue;
	}

	public TupleValue createTupleValue(OrderedJSONObject metricJSON, Item item, RSAPIDataItem dataItem, RSAPIRowset rowset){
		TupleValue tValue = new TupleValue(metricJSON);
		item.AddTupleValue(tValue);
		tValue.setvId(item.getTupleValues().size());
		tValue.setDiName(dataItem.getName());
		tValue.setVsName(rowset.getName());
		return tValue;
	}

	private static int pairIntegers(int rID, int dataItemOrdOrID) { 
		// Shift the ordinals so that -1 is handled: {-1, 0, 1, ...} --> { 0, 1, 2, ... }
		rID++; dataItemOrdOrID++; 
		return (rID + dataItemOrdOrID) * (rID + dataItemOrdOrID + 1) / 2 + dataItemOrdOrID;
		}
	
	QueryFeedbackWrapper getQueryFeedbackWrapper(){
		return qfbWrapper;
	}
	
	private static int createItemClassId(int rowId, List<ColumnInfo> columnInfos) {
		int aItemClassId = 0;
		int exponent = 0;
		int base = 1;
		// Smallest base of 10^(1, 2, 3, ...)
		for (ColumnInfo currColInfo : columnInfos) {
			if(currColInfo.isNonDetail())continue;
			// For all paired integers...
			int currPair = pairIntegers(currColInfo.getRowSetId(), currColInfo.getDataItemOrdinal()) + 1;
			if (currPair > base) {
				base = currPair;
			}
		}
		base = ((int)Math.ceil(Math.log10(base))) + 1;
		base = (int)Math.pow(10, base);
		// Create a big base number, the consumer of this this id is expected to be able to uniqueness tests etc, just not parse it.
		for (int col = (columnInfos.size() - 1); col > -1; col--) {
			ColumnInfo currColInfo = (columnInfos.get(col));
			if(currColInfo.isNonDetail()) continue;
			aItemClassId += ((int)Math.pow(base, exponent) * pairIntegers(currColInfo.getRowSetId(), currColInfo.getDataItemOrdinal()));
			exponent++;
		}
		aItemClassId += ((int)Math.pow(base, exponent) * rowId); // add the row id
		return aItemClassId;
	}

}
