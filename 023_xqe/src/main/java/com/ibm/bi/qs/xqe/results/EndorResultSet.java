package com.ibm.bi.qs.xqe.results;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.MoserQueryItem;
import com.google.common.base.Objects;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.FieldOrdering;
import com.ibm.bi.qs.model.api.NullPlacement;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.model.api.data.queryspec.generated.AggregateType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Sort;
import com.ibm.bi.qs.model.api.data.queryspec.generated.SortOrder;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.IResultPage;
import com.ibm.bi.qs.xqe.v5.DataExecutor;
import com.ibm.bi.qs.xqe.v5.QueryFeedbackWrapper;
import com.ibm.bi.qs.xqe.v5.TransformationUtils;

import gnu.trove.map.hash.TIntIntHashMap;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings({ "deprecation", "rawtypes" })
public class EndorResultSet implements IQSResultSet {

    private static final String USE ="u";
    private static final String DISPLAY ="d";
    private static final String DUN ="du";
    private static final String HUN ="hu";
    private static final String LUN ="lu";
    private static final String LEVEL_LABEL="ll";
    private static final String LEVEL_NUM = "ln";
    private static final String PARENT_NUM = "pn";
    private static final String DECORATION = "deco";
    private static final String TUPLE = "t";       
    private static final String HEADER = "h";   
    private static final String POINT = "pt";
    private static final String VALUE = "v";
    // a null character in text values is written out as the escape sequence "\u0000"
    private static final String NULLCHAR ="\0";
    private static final String UNICODENULL = "\\u0000";
    private static final String EXCEPTION_STR = "Exception: ";
    private static final String MIN_STR = "MIN";
    private static final String MAX_STR = "MAX";

    private static final String UNDERSCORE = "_";
    private static final String AGGREGATE = "aggregate";
    private static final String ID = "id";

	private static final String RANK = "rank";

	public static final String CALCULATION_FORMAT = "calc_%s.calculated";
	
	private static final String PARENT = "p";
	private static final String EMPTY_STRING = "";
	private static final String STATE = "state";
	private static final String SPLIT_DOT = "\\.";

	public static final int REF_DATA_ITEM_ORDINAL = -1;

	public class ItemClass {

		private Map<String,DataItem> nestedDataItemsMap;
		private String[] attrIdValues;
		private String[] rsCorrespondingDIIds;		
		private String[] displayValues;
		private String[] idValues;
		private AggregateType[] aggregateValues;
		private String idValue;
		private boolean isMin = false;
		private boolean isMax = false;
		private int hashCode = 0;
		private int[] ordinalPosInRowValue;
		private int calcPosInRowValue = -1;
		private Map<Item, Integer> item2Position;
		
		private final String id;
		private NullBehavior[] nullBehaviors;
		private String[] deflectedSortDataItemNames;
		private int[] postProcessingSortOrders;
		
		
		public ItemClass(DataItem currentDataItem) {
			this(currentDataItem.getId(),currentDataItem);
		}
		
		public ItemClass(String itemClassId, DataItem currentDataItem) {
			nestedDataItemsMap = new HashMap<String, DataItem>();
			item2Position = new HashMap< Item, Integer> ();
			id = itemClassId;
			if(currentDataItem.getNest().isEmpty()){
				attrIdValues = new String[1];
				displayValues = new String[1];
				idValues = new String[1];
				rsCorrespondingDIIds = new String[1];
				ordinalPosInRowValue = new int[1];
				aggregateValues = new AggregateType[1];
				postProcessingSortOrders = new int[1];
				nullBehaviors = new NullBehavior[1];
				deflectedSortDataItemNames = new String[1];
				
				attrIdValues[0] = inferDataItemAttrId(currentDataItem);
				displayValues[0] = inferDataItemLabel(currentDataItem,columns);
				rsCorrespondingDIIds[0] = inferResultSetDataItemIdValue(currentDataItem); // ROOT RS map

				aggregateValues[0] = currentDataItem.getAggregate();
				
				SortOrder sortOrder = getPostProcessingSortOrder(currentDataItem);
				if(sortOrder != null) {
					postProcessingSortOrders[0] =  sortOrder== SortOrder.ASC? 1:-1;
					nullBehaviors[0] = getNullBehavior(currentDataItem,columns,postProcessingSortOrders[0]);
					deflectedSortDataItemNames[0] = getDeflectedSortDataItemName(currentDataItem, columns);
					if(currentDataItem.getBinning() != null) {
						String strNumericBinName = DataExecutor.buildNumericBinName(currentDataItem.getId());
						deflectedSortDataItemNames[0] = strNumericBinName;
					}
				}
				else {
					postProcessingSortOrders[0] = 0;
				}
				
			} else {
				ordinalPosInRowValue = new int[currentDataItem.getNest().size()];
				DataItem[] nestedDataItems = currentDataItem.getNest().stream().map(
						id -> Arrays.stream(querySpecDataItems)
							.filter( x -> x.getId().equals(id) )
					).flatMap( Function.identity() ).toArray( 
					DataItem[]::new );

				nestedDataItemsMap = Arrays.stream(nestedDataItems).collect(Collectors.toMap(
						DataItem::getId,
						Function.identity()
						  )); 
				
				attrIdValues = Arrays.stream(nestedDataItems)
					.map(x-> inferDataItemAttrId(x))
					.toArray(String[]::new);
				
				displayValues = currentDataItem.getNest().stream()
						.map( id -> inferDataItemLabel(nestedDataItemsMap.get(id),columns) )
						.toArray(String[]::new);
				
				idValues = Arrays.stream(nestedDataItems)
						.map(x-> inferDataItemId(x))
						.toArray(String[]::new);
				
				rsCorrespondingDIIds = currentDataItem.getNest().stream()
						.map( id -> inferResultSetDataItemIdValue(nestedDataItemsMap.get(id)) )
						.toArray(String[]::new);
				aggregateValues = Arrays.stream(nestedDataItems).map(x-> currentDataItem.getAggregate()).toArray(AggregateType[]::new);

				postProcessingSortOrders = new int[nestedDataItems.length];
				nullBehaviors = new NullBehavior[nestedDataItems.length];
				deflectedSortDataItemNames = new String[nestedDataItems.length];
				
				for(int i=0; i< nestedDataItems.length; i++) {
					SortOrder sortOrder = getPostProcessingSortOrder(nestedDataItems[i]);
					if(sortOrder != null) {
						postProcessingSortOrders[i] =  sortOrder== SortOrder.ASC? 1:-1;
						nullBehaviors[i] = getNullBehavior(nestedDataItems[i], columns, postProcessingSortOrders[i]);
						deflectedSortDataItemNames[i] = getDeflectedSortDataItemName(nestedDataItems[i], columns);
						if(nestedDataItems[i].getBinning() != null) {
							String strNumericBinName = DataExecutor.buildNumericBinName(nestedDataItems[i].getId());
							deflectedSortDataItemNames[i] = strNumericBinName;
						}						
					}
					else {
						postProcessingSortOrders[i] = 0;
					}
				}				
			}
			idValue = currentDataItem.getId();
		}
		
		public String getId(){
			return this.id;
		}
		
		public SortOrder getPostProcessingSortOrder(DataItem dataItem) {
			if(multiEdgeSort) {
				for(Action action: dataItem.getSelection()) {
					Sort sort = action.getSort();
					if(sort == null)
						continue;

					SortOrder order = sort.getType();
					if(order == SortOrder.NONE || order == SortOrder.HIERARCHIZE)
						continue;
					
					Integer priority = sort.getPriority();
					if(priority != null) {
						return order;
					}
				}
			}
			return null;
		}
		

		private NullBehavior getNullBehavior(DataItem di,
				Map<String, ColumnMetadata> columns, int direction) {
			NullPlacement placement = null;
			if (di.getItemId() != null) {
				String itemId = di.getItemId();
				ColumnMetadata metadata = columns.get(itemId);
				if (metadata != null) {
					FieldOrdering fieldOrder = metadata.getDefaultSort();
					if (fieldOrder != null) {
						placement = fieldOrder.getNullPlacement();
					}
				}
			}
			if(placement != null){
				if(direction == -1){
					return placement==NullPlacement.FIRST? NullBehavior.NULL_LAST: NullBehavior.NULL_FIRST;
				}else{
					return placement==NullPlacement.FIRST? NullBehavior.NULL_FIRST: NullBehavior.NULL_LAST;
				}
			}else{
				if(direction == -1){
					return olapNullBehavior==NullBehavior.NULL_FIRST? NullBehavior.NULL_LAST: NullBehavior.NULL_FIRST;
				}else{
					return olapNullBehavior;
				}
			}
		}

		private String getDeflectedSortDataItemName(DataItem di,
				Map<String, ColumnMetadata> columns) {
			if (di.getItemId() != null) {
				String itemId = di.getItemId();
				ColumnMetadata metadata = columns.get(itemId);
				if (metadata != null) {
					FieldOrdering fieldOrder = metadata.getDefaultSort();
					if (fieldOrder != null
							&& fieldOrder.getReferencedIdentifier() != null) {
						return TransformationUtils
								.getDeflectedDataItemName(fieldOrder.getReferencedIdentifier());
					}
				}
			}
			return null;
		}
		
		public String inferDataItemAttrId(DataItem di){
			String attrId = di.getItemId();
			return attrId;
		}
		
		public String inferDataItemId(DataItem di){
			String attrId = di.getId();
			return attrId;
		}
		
		
		public String inferDataItemLabel(DataItem di, Map<String, ColumnMetadata> columns){
			String label = di.getItemLabel();

			// Infer label from ItemClass lookup key
			if(  querySpec.getType() == QuerySpec.Type.MINMAX  ) {
				StringBuilder sb = new StringBuilder();
				sb.append(di.getItemId());
				if( di.getAggregate() != null ) {
					sb.append(UNDERSCORE).append(di.getAggregate());
				}
				return sb.toString();
			}
			
			// Infer label from DataItem
			if(label != null && !label.isEmpty()){
				return label;
			}else{
				// Infer label from columnMetaData
				if(di.getItemId() != null) {
					String itemId = di.getItemId();
					ColumnMetadata metadata = columns.get(itemId);
					if(metadata != null) {
						return metadata.getLabel();
					}
				}
				
				return null;
			}
		}
		
		public String inferResultSetDataItemIdValue(DataItem di){
			String rsDataItemId = di.getId();
			return rsDataItemId;
		}
		
		public String removeSuffix(String input, String suffix){
			if(input == null || suffix == null || !input.endsWith(suffix)){
				return input;
			}
			else{
				return input.substring(0, input.lastIndexOf(suffix));
			}
		}
		
        public Map<Item, Integer> getItemToPositionMap(){
        	return this.item2Position;
        }

		public String[] getRSDataItemIDs() {
			return this.rsCorrespondingDIIds;
		}
		
		public Map<String, DataItem> getNestedDataItemsMap(){
			return this.nestedDataItemsMap;
		}
		
		public int[] getOrdinalPosInRowValueArray(){
			return this.ordinalPosInRowValue;
		}

		public void setOrdinalPosInRowValueArray(int[] ordinalPos){
			this.ordinalPosInRowValue = ordinalPos;
		}
		
		public boolean isMin(){
			return this.isMin;
		}
		
		public void setIsMin(boolean v){
			this.isMin = v;
			if(this.isMin){
				
				this.attrIdValues = Arrays.stream(this.attrIdValues).map(e -> new StringBuilder().append(e).append(UNDERSCORE).append(MIN_STR).toString()).toArray(String[]::new);
				this.displayValues = Arrays.stream(this.displayValues).map(e -> new StringBuilder().append(e).append(UNDERSCORE).append(MIN_STR).toString()).toArray(String[]::new);
				this.rsCorrespondingDIIds = Arrays.stream(this.rsCorrespondingDIIds).map(e -> new StringBuilder().append(e).append(UNDERSCORE).append(MIN_STR).toString()).toArray(String[]::new);
			}else{
				this.attrIdValues = Arrays.stream(this.attrIdValues).map(e ->removeSuffix(e,MIN_STR)).toArray(String[]::new);
				this.displayValues = Arrays.stream(this.displayValues).map(e->removeSuffix(e,MIN_STR)).toArray(String[]::new);
				this.rsCorrespondingDIIds = Arrays.stream(this.rsCorrespondingDIIds).map(e-> removeSuffix(e,MIN_STR)).toArray(String[]::new);
			}
		}

		public boolean isMax(){
			return this.isMax;
		}
		
		public void setIsMax(boolean v){
			this.isMax = v;
			if(this.isMax){
				this.attrIdValues = Arrays.stream(this.attrIdValues).map(e ->new StringBuilder().append(e).append(UNDERSCORE).append(MAX_STR).toString()).toArray(String[]::new);
				this.displayValues = Arrays.stream(this.displayValues).map(e -> new StringBuilder().append(e).append(UNDERSCORE).append(MAX_STR).toString()).toArray(String[]::new);
				this.rsCorrespondingDIIds = Arrays.stream(this.rsCorrespondingDIIds).map(e ->new StringBuilder().append(e).append(UNDERSCORE).append(MAX_STR).toString()).toArray(String[]::new);
			}else{
				this.attrIdValues = Arrays.stream(this.attrIdValues).map(e ->removeSuffix(e,MAX_STR)).toArray(String[]::new);
				this.displayValues = Arrays.stream(this.displayValues).map(e ->removeSuffix(e,MAX_STR)).toArray(String[]::new);
				this.rsCorrespondingDIIds = Arrays.stream(this.rsCorrespondingDIIds).map(e -> removeSuffix(e,MAX_STR)).toArray(String[]::new);
			}
		}

		public boolean isMinMax(){
			return this.isMin || this.isMax;
		}
		
		public String generateCalcExpressionName() {
			return String.format(CALCULATION_FORMAT, this.idValue);
		}

		public void setCalcPosInRowValue(int calcPosInRowValue) {
			this.calcPosInRowValue = calcPosInRowValue;
		}

		public int getCalcPosInRowValue() {
			return calcPosInRowValue;
		}
		
		public boolean isAssociatedWithCalcExpression() {
			return calcPosInRowValue != -1;
		}
		
		public int hashCode() {
			if( 0 == this.hashCode ) {
				this.hashCode = Objects.hashCode(toJSON().toString());
				if( 0 == this.hashCode ) {
					this.hashCode = 1;
				}
			}
			
			return this.hashCode;
		}
		
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			
			if (!(obj instanceof ItemClass)) {
				return false;
			}
			
			return this.id.equals((( ItemClass)obj).id);
		}
		
		@SuppressWarnings("unchecked")
		public Object toJSON(){
			JSONObject header = new JSONObject();
			try {
				JSONArray headerValues = new JSONArray(); 
				for(int i=0; i < attrIdValues.length; i++){
					OrderedJSONObject value = new OrderedJSONObject();
					value.put(USE, this.attrIdValues[i]);
					value.put(DISPLAY, this.displayValues[i]);
					String id = this.idValues[i];
					if(id != null) {
						value.put(ID, id);
					}
					AggregateType agg = this.aggregateValues[i];
					if(agg != null) {
						value.put(AGGREGATE, agg.toString());
					}
					headerValues.add(value);
				}
				header.put(HEADER, headerValues);
				header.put(ID, this.idValue);
			} catch (JSONException e) {
				QueryServiceLogger.error( this, "Failed to convert ItemClass instance toJSON\n" 
						+ "attrIdValues: {}\n" 
						+ "displayValues: {}.",
						this.attrIdValues, 
						this.displayValues
						);
				QueryServiceLogger.error( this,  EXCEPTION_STR, e);                
			}
			return header;
		}

		public String toString(){
			return this.toJSON().toString();
		}
	}
	
	public class Item implements Comparable<Item> {
    	private ItemClass itemClass;
    	private int position;
    	private LinkedList<Object> useValues;
    	private LinkedList<Object> displayValues;
		private LinkedList<com.norbevia.xqe.data.values.Value> sortValues;
		private LinkedList<Object> rankValues;
    	private LinkedList<Object> extraValues;
    	private transient boolean immutable;
    	private int hashCode = 0;

    	
        public Item() {
        	this.useValues = new LinkedList<Object>();
        	this.displayValues = new LinkedList<Object>();
        	this.sortValues = new LinkedList<com.norbevia.xqe.data.values.Value>();
        	this.rankValues = null;
        	this.extraValues = null;
        	this.immutable = false;
        }
        
        public void setItemClass(ItemClass itemClass){
        	this.itemClass = itemClass;
        }
        
        public int compareTo(Item item){
        	for(int i=0;i<this.sortValues.size();i++){
        		if(this.itemClass.postProcessingSortOrders[i] != 0 ){

	        		int result;
					if(this.itemClass.nullBehaviors == null){
						result = this.sortValues.get(i).compareTo(item.sortValues.get(i));
					} else {
						result = this.sortValues.get(i).compareTo(item.sortValues.get(i), this.itemClass.nullBehaviors[i]) * (this.itemClass.postProcessingSortOrders[i]);
					}
	        		
	        		if(result!=0){
	        			return result;
	        		}
        		}
        	}
        	
        	return 0;
        }
        
        public void setPosition(int pos){
        	this.position = pos;
        }
        public int getPosition(){
        	return this.position;
        }
        
        public void addValue(Object useValue, Object displayValue){
            if(this.immutable){
                throw new IllegalStateException("Cannot modify");
            }
        	this.useValues.add(useValue);
        	this.displayValues.add(displayValue);
        }
        
        public void addValue(Object useValue, Object displayValue,Object parentUseValue){
            if(this.immutable){
                throw new IllegalStateException("Cannot modify");
            }
            if(parentUseValue != null){
                Pair useValueAndParent = new Pair(useValue, parentUseValue);
                this.useValues.add(useValueAndParent);
            }
            else{
                this.useValues.add(useValue);
            }
        	this.displayValues.add(displayValue);
        }
        
        public void addSortValue(com.norbevia.xqe.data.values.Value aSortValue){
        	this.sortValues.add(aSortValue);
        }
        
        public void addExtraValue(Object value){
            if(this.immutable){
                throw new IllegalStateException("Cannot modify");
            }
        	if(this.extraValues == null)
	        	this.extraValues = new LinkedList<Object>();
        	this.extraValues.add(value);
        }
        
        public void addRankValue(Object rank){
            if(this.immutable){
                throw new IllegalStateException("Cannot modify");
            }
        	if(this.rankValues == null)
	        	this.rankValues = new LinkedList<Object>();
        	this.rankValues.add(rank);
        }
        
        public void makeImmutable(){
        	this.immutable = true;
        }
        
        @Override
        public int hashCode() {
            if (this.hashCode == 0) {
                final Object[] objects = collectObjectsForHashCode();
                this.hashCode = new HashCodeBuilder(17, 37).append(objects).toHashCode();
            }
            return this.hashCode;
        }

		private Object[] collectObjectsForHashCode() {
			
            int size = useValues.size() + displayValues.size();
            
            if (rankValues == null) {
            	size += 1;
            } else {
            	size += rankValues.size();
            }
            
            if (extraValues == null) {
            	size += 1;
            } else {
            	size += extraValues.size();
            }

            final Object[] objects = new Object[size];

            int index = 0;
            
            for (int i = 0; i < useValues.size(); i++, index++) {
                objects[index] = useValues.get(i);
            }
            
            for (int i = 0; i < displayValues.size(); i++, index++) {
                objects[index] = displayValues.get(i);
            }
            
            if (rankValues == null) {
            	objects[index] = null;
            	index++;
            } else {
	            for (int i =0; i < rankValues.size(); i++, index++) {
	                objects[index] = rankValues.get(i);
	            }
            }

            if (extraValues == null) {
            	objects[index] = null;
            	index++;
            } else {
	            for (int i = 0; i < extraValues.size(); i++, index++) {
	                objects[index] = extraValues.get(i);
	            }
            }
            return objects;
		}

		@Override
		public boolean equals(final Object other) {
            if (!(other instanceof Item)) {
            	return false;
            }
        	 
            if (this == other) {
            	return true;
            }

            if( hashCode() != other.hashCode() ) {
            	return false;
            }
            
            Item otherItem = (Item)other;
            
            if( ( ( rankValues != null )  && ( otherItem.rankValues != null ) ) 
            		|| (  rankValues == otherItem.rankValues ) ) {
            
	            	if( ( ( extraValues != null )  && ( otherItem.extraValues != null ) ) 
	            			|| (  extraValues == otherItem.extraValues ) ) {
        		
	            		EqualsBuilder equalsBuilder = new EqualsBuilder()
	            			.append(useValues,otherItem.useValues)
	            			.append(displayValues,otherItem.displayValues);
	            		if( rankValues != null ) {
	            			equalsBuilder.append(rankValues,otherItem.rankValues);	
	            		}
	            		if( extraValues != null ) {
	            			equalsBuilder.append(extraValues,otherItem.extraValues);
	            		}
	            		return equalsBuilder.isEquals();
                }
            }
            
            return false;
		}		
		
		@SuppressWarnings("unchecked")
		public Object toJSON() {
			OrderedJSONObject tuple = new OrderedJSONObject();
			try {
				JSONArray tupleValues = new JSONArray(); 
				Iterator<Object> useIt = useValues.iterator();
				Iterator<Object> disIt = displayValues.iterator();
				Iterator<Object> rankIt = null;
				if (rankValues != null) {
					rankIt = rankValues.iterator();
				}
				Iterator<Object> extraIt = null;
				if (extraValues != null) {
					extraIt = extraValues.iterator();
				}
				
				while (useIt.hasNext()) {
					OrderedJSONObject value = new OrderedJSONObject();
					Object use = useIt.next();
					if(use instanceof Pair){
						Pair useValueAndParent = (Pair)use;
						Object parent = useValueAndParent.getSecond();
						if( parent != null ){
							JSONObject parentObject = new JSONObject();
							parentObject.put(USE, parent);
				            value.put(PARENT, parentObject);
						}
						value.put(USE, useValueAndParent.getFirst());
					}
					else{
						value.put(USE, use);
					}
                    
					Object displayValue = null;
					if (disIt != null && disIt.hasNext()) {
						displayValue = disIt.next();
					}
					if(!(displayValue==value.get(USE))){
						value.put(DISPLAY, displayValue);
					}
					
					Object rankValue = null;
					if (rankIt != null && rankIt.hasNext()) {
						rankValue = rankIt.next();
					}
					if(rankValue!=null){
						JSONObject decorationObject = new JSONObject();
						decorationObject.put(RANK, rankValue);
						value.put(DECORATION, decorationObject);
					}
					
					if (extraIt != null && allProperties) {
						final String[] PropNames = { DUN, HUN, LUN, LEVEL_NUM, LEVEL_LABEL, PARENT_NUM };
						int propIdx = 0;
						while (extraIt.hasNext() && propIdx <= PropNames.length - 1) {
							value.put(PropNames[propIdx++], extraIt.next());
						}						
					}
					
					tupleValues.add(value);
				}
				tuple.put(TUPLE, tupleValues);
			} catch (JSONException e) {
				QueryServiceLogger.error( this, "Failed to convert Item instance toJSON\n" 
						+ "useValues: {}\n" 
						+ "displayValues: {}.",
						this.useValues, 
						this.displayValues
						);
				QueryServiceLogger.error( this, EXCEPTION_STR, e);                
			}
			return tuple;
		}
	
		public String toString() {
			return this.toJSON().toString();
		}
		
		public List<Object> getUseValues() {
			return this.useValues;
		}
	}

	public class DataPoint {
		
		@SuppressWarnings("rawtypes")
		JSONArray point = new JSONArray();

		@SuppressWarnings("unchecked")
		public void setValue(JSONArray v){
			this.point =  v;
		}
		
		public Object toJSON(){
			JSONObject dataPoint = new JSONObject();
			try {
				dataPoint.put(POINT,this.point);						
			} catch (JSONException e) {
				QueryServiceLogger.error( this, "Failed to convert DataPoint instance toJSON\npoint: {}.",this.point.toString());
				QueryServiceLogger.error( this,  EXCEPTION_STR, e); 
			}
	
			return dataPoint;
		}
		
		public String toString(){
			return this.toJSON().toString();
		}

		@SuppressWarnings("rawtypes")
		public JSONArray getPoint() {
			return this.point;
		}
	}
    
    private final Map<String,ColumnMetadata> columns;
    private final DataItem[] projectedDataItems; // these are the ones in the edge, some may not be sent back
    private final DataItem[] querySpecDataItems;
    private final QuerySpec querySpec;
    private final RSAPIEdge edge;
    private final long rowLimit;
    private final long maxExpectedRows;
    
    private boolean hasNext = false;
    private final long offset;
    private final Date lastModified;
    
    private final QueryFeedbackWrapper qfbWrapper;

    private boolean multiEdgeSort= false;
    private boolean allProperties=false;
	private NullBehavior olapNullBehavior = NullBehavior.NULL_FIRST;

	
	// keep track of the position of the rowset dIs inside the rowValue 
	// mapping is (rowset position -> row value position) 
	private TIntIntHashMap rowset2RowValueColumnPos = null;
	
	private final Map<String, ItemClass> itemClassLookup;
	private final Map<ItemClass,List<Item>> items;
	private final Map<ItemClass, Set<Item>> itemClasses2ItemSets;
	private final List<DataPoint> data;

	public EndorResultSet(final Map<String,ColumnMetadata> mdColumns, final QuerySpec qs, final IV5ResultSet[] v5ResultSets, final RSAPIDataset rsDataset, final long maxRows, final QueryFeedbackWrapper qfb) {
		if( null != qfb ) {
			qfb.startResultMarshalling();
		}
		columns = mdColumns;
		final List<String> projections = DataExecutor.getProjections(qs);
		querySpecDataItems = qs.getDataItems().toArray(new DataItem[ qs.getDataItems().size() ]);
		querySpec = qs;
		if( ( null != qfb ) && qfb.isValidateMode() ) {
			this.edge = null;
			lastModified = Date.from(Instant.now());
			this.projectedDataItems = new DataItem[0];
		} else {
			this.edge = rsDataset.getEdge(0);
			lastModified = rsDataset.getLastModified();
			this.projectedDataItems = projections.stream()
			.map( projectedDataItemId -> qs.getDataItems().stream()
					.filter( dataItem -> dataItem.getId().equals(projectedDataItemId) ) )
					.flatMap( Function.identity() ).toArray( DataItem[]::new );	
		}
		
		this.rowLimit = maxRows;
		if (qs.getSampling()!=null && qs.getSampling().getRowCount() != null) {
			//if do sampling, allow max 2 times of the actual number
			this.maxExpectedRows = qs.getSampling().getRowCount().intValue()*2;
		}else{
			this.maxExpectedRows = Integer.MAX_VALUE;
		}
		this.offset = qs.getOffset().intValue();
	
		itemClassLookup = new HashMap<String, ItemClass>();
		data = new LinkedList<DataPoint>();
		items = new HashMap<ItemClass, List<Item>>();
		itemClasses2ItemSets = new HashMap<ItemClass, Set<Item>>();
		allProperties = qs.getAllProperties(); 
		qfbWrapper = qfb;
		
		IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
		if(providerCapabilities != null){
			String strNullPosition = providerCapabilities.getStringValue("null.position.order.function", "FIRST");
			this.olapNullBehavior = "FIRST".equalsIgnoreCase(strNullPosition)?NullBehavior.NULL_FIRST:NullBehavior.NULL_LAST;
		}

		multiEdgeSort = TransformationUtils.getMultiEdgeSortQueryHint(qs);

		if( null == qfb || !qfb.isValidateMode() ) {
			final IV5ResultSet v5ResultSet = v5ResultSets[0];
			this.loadItemClasses();
			this.loadResult(v5ResultSet);
			this.sortPostProcess();
		}
        if( null != qfb ) {
            QueryFeedbackWrapper.retrieveColumnListFeedback( qfb, rsDataset );
            qfb.endResultMarshalling();
        }		
	}
	
	
	
	
	public Map<String,ItemClass> getItemClassLookupMap(){
		return itemClassLookup;
	}
	
	public Map<ItemClass,List<Item>> getItemClassesAndItems(){
		return items;
	}
	
	public List<DataPoint> getDataPoints(){
		return data;
	}

	/**
	 * Gets first JSONObject from received data points.
	 */
	public JSONObject getFirstResultValue() {
		List<EndorResultSet.DataPoint> dataPoints = getDataPoints();
		JSONObject firstObject = getFirstObject(dataPoints);
		return firstObject;
	}

	/**
	 * Gets first JSONObject from received data points.
	 */
	private JSONObject getFirstObject(List<EndorResultSet.DataPoint> dataPoints) {
		if ((dataPoints != null) && (!dataPoints.isEmpty())) {
			JSONArray firstPoint = dataPoints.get(0).getPoint();
			if (!firstPoint.isEmpty()) {
				Object firstObject = firstPoint.get(0);
				if (firstObject instanceof JSONObject) {
					return (JSONObject) firstObject;
				}
			}
		}
		return null;
	}
	
	public DataItem[] getDataItems() {
		return projectedDataItems;
	}

	@Override
	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public void dispose() {
	}

	public IPlanningEnvironment getPlanningEnvironment() {
		return edge.getDataset().getPlanningEnvironment();
	}

	/**
	 * A definitive way to calculate the lookup keys per Query Item 
	 * @param di
	 * @return [0] for MIN and [1] for MAX
	 */
	public static String[] generateItemClassesMinAndMaxLookupKeys( final DataItem di ) {
		final String[] minmaxKeys = new String[2];
		StringBuilder sbKeyMIN = new StringBuilder(di.getId());
		StringBuilder sbKeyMAX = new StringBuilder(di.getId());
		// IMPORTANT: KEEP THE ORDER IN THIS ARRAY TO RETRIEVE THEM CORRECTLY
		minmaxKeys[0] = sbKeyMIN.append(UNDERSCORE).append(MIN_STR).toString();
		minmaxKeys[1] = sbKeyMAX.append(UNDERSCORE).append(MAX_STR).toString();
		return minmaxKeys;
	}

	public void loadItemClasses (){
		for (final DataItem di : this.projectedDataItems) {	
			
			if( querySpec.getType() == QuerySpec.Type.MINMAX ) {
				
				final String[] minmaxKeys = generateItemClassesMinAndMaxLookupKeys(di);

				final ItemClass minItemClass = new ItemClass(minmaxKeys[0],di);
				final ItemClass maxItemClass = new ItemClass(minmaxKeys[1],di);
				minItemClass.setIsMin(true);
				maxItemClass.setIsMax(true);
	
				// using a key it is faster
				itemClassLookup.put(minItemClass.getId(), minItemClass);
				itemClassLookup.put(maxItemClass.getId(), maxItemClass);
				
				items.put(minItemClass, null);
				items.put(maxItemClass, null);
			} else {
				final ItemClass itemClass = new ItemClass(di);
				itemClassLookup.put(itemClass.getId(), itemClass);
				items.put(itemClass,null);
			}
		}
	}

	public void loadResult(IV5ResultSet v5ResultSet){
	    final XIterator edgeIterator = v5ResultSet.getV5EdgeIterator(edge);
        RowValue currentRow = null;

        try{
        	associateProjDIs2RowsetDIsOrdinalPos(this.projectedDataItems, edge);
        	currentRow = (RowValue)edgeIterator.next();
        	// the current cube must be set while rows are read for multi-edge sort post processing
        	ROLAPContext.queryEnter((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
        	boolean needToRemoveCubeName = false;
        	try{
        		needToRemoveCubeName = ROLAPContext.setCurrentCubeName( getPlanningEnvironment() );
        		int dpIdx = 0;
        		while(null != currentRow){
        			if(dpIdx >= offset + rowLimit){
        				hasNext = true;
        				break;
        			}
        			// when sampling, fail if more than twice the expected rows arrive, to avoid exhausting memory
        			if(dpIdx >= maxExpectedRows){
        				throw new QueryServiceException(QueryServiceMessageKeys.REST_ERROR_SAMPLING_TOO_MUCH_DATA);
        			}
        			
        			if(dpIdx >= offset){
        				DataPoint dataPoint = new DataPoint();
        				JSONArray dataPointValues = new JSONArray();
        				processRowValue(dataPointValues, currentRow );
        				if(!dataPointValues.isEmpty()){
        					dataPoint.setValue(dataPointValues);
        					data.add(dataPoint);
        				}
        			}
        			currentRow = (RowValue)edgeIterator.next();
        			dpIdx++;
        		}
        	} finally {
        		ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        		ROLAPContext.queryExit((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
        	}
        }finally{
        	edgeIterator.release();
        }
	}
	

	private TIntIntHashMap associateRowSetPos2RowValueColumnPos(RowValue rowValue) {
		TIntIntHashMap currentRowset2RowValueColumnPos = new TIntIntHashMap();
    	if (rowValue == null) return currentRowset2RowValueColumnPos;
   	 
    	for (int i=0; i<rowValue.getNumColumns(); i++) {
    		IValue v = rowValue.getColumn(i);
    		int dataItemIndex = -1;
    		if (v instanceof ContextMember)			{
    			dataItemIndex = ((ContextMember) v).getDataItemIndex();
    		}
    		else if (v instanceof ContextValue)	{
    			dataItemIndex = ((ContextValue) v).getDataItemIndex();
    		}
    		
    		currentRowset2RowValueColumnPos.put(dataItemIndex, i);
    	}
    	
    	return currentRowset2RowValueColumnPos;    	
    }
    
    
	private void associateProjDIs2RowsetDIsOrdinalPos(DataItem[] projDIs, RSAPIEdge rsEdge) {
    	for (DataItem projDI : projDIs) {

    		if( querySpec.getType() == QuerySpec.Type.MINMAX ) {
    			
    			final String[] minmaxKeys = generateItemClassesMinAndMaxLookupKeys(projDI);

				for ( String key : minmaxKeys ) {
		    		ItemClass itemClass = itemClassLookup.get(key);
					associateItemClass2RowsetDIsOrdinalPos(projDI, itemClass, rsEdge);
				}
    		} else {
    			
    			ItemClass itemClass = itemClassLookup.get(projDI.getId());
				associateItemClass2RowsetDIsOrdinalPos(projDI, itemClass, rsEdge);
    		}
    	}
	}
	
	private static void associateItemClass2RowsetDIsOrdinalPos(DataItem projDI,ItemClass itemClass,RSAPIEdge rsEdge){
	    	int[] ordinalPosArray = itemClass.getOrdinalPosInRowValueArray();
	    	
	    	if(projDI.getNest().isEmpty()){
	    		int ordinalPos = rsEdge.getRootRowset().getDataItemOrdinalByName(itemClass.getRSDataItemIDs()[0]);
	    		if(ordinalPos == -1)
	    			ordinalPos = rsEdge.getRootRowset().getDataItemOrdinalByName(itemClass.getRSDataItemIDs()[0]+"_OLAPAGG");
	    		ordinalPosArray[0] = ordinalPos;
	    	}
	    	else{
	    		ordinalPosArray =  Arrays.stream(itemClass.getRSDataItemIDs()).mapToInt( attrId -> rsEdge.getRootRowset().getDataItemOrdinalByName(attrId) ).toArray();
	    		itemClass.setOrdinalPosInRowValueArray(ordinalPosArray);
	    	}
	    	
	    	final int calcIndx = rsEdge.getRootRowset().getDataItemOrdinalByName(itemClass.generateCalcExpressionName());
			if (calcIndx != -1) // -1 if there are no calculation or calculation is not in the RS
				itemClass.setCalcPosInRowValue(calcIndx);
    }
    
    
	private void processRowValue(JSONArray dataPointValues, RowValue currentRow) {
		TIntIntHashMap currentRowset2RowValueColumnPos =null;
		
		if(currentRow.getNumColumns() != projectedDataItems.length){
			currentRowset2RowValueColumnPos = associateRowSetPos2RowValueColumnPos(currentRow);
		}
		else if(rowset2RowValueColumnPos != null) {
			currentRowset2RowValueColumnPos = rowset2RowValueColumnPos;
		}
		else {
			rowset2RowValueColumnPos = associateRowSetPos2RowValueColumnPos(currentRow);
			currentRowset2RowValueColumnPos = rowset2RowValueColumnPos;
		}
		 
		for(int i = 0; i<this.projectedDataItems.length; i++){
			DataItem projDI = this.projectedDataItems[i];

			if(querySpec.getType() != QuerySpec.Type.MINMAX){
				ItemClass itemClass = itemClassLookup.get(projDI.getId());

				if( ( projDI.getAggregate() != null && projDI.getNest().isEmpty() )
						|| projDI.getCalculation() != null // also process aggregate calculations
				) {
					// construct value
					int ordinalPos = itemClass.getOrdinalPosInRowValueArray()[0];
					OrderedJSONObject metricJSON = new OrderedJSONObject();
					try {
						Value aValue = NullValue.NULLVALUE;
						if (currentRowset2RowValueColumnPos.containsKey(ordinalPos)) {
							int columnPos = currentRowset2RowValueColumnPos.get(ordinalPos);
							IValue value = currentRow.getColumn(columnPos);
							if (value instanceof ContextValue) {
								aValue = (Value) ((ContextValue) value).getValue();
								final ContextValue contextValue = (ContextValue) value;
								final RSAPIDataItem[] rsapiDataItems = contextValue.getRowset().getDataItems();
								if (rsapiDataItems != null && rsapiDataItems.length > 0 && rsapiDataItems[contextValue.getDataItemIndex()] != null && rsapiDataItems[contextValue.getDataItemIndex()].isNotApplicable()) {
									((Value) contextValue.getValue()).setState(ValueState.NOT_APPLICABLE);
								}
								aValue = (Value) contextValue.getValue();
							}

						}
						Object aJSONValue = getJSONValue(aValue);
						putValueAndState(metricJSON, aJSONValue, aValue);
						// add the rank of the associated calculation as a decoration
						if(itemClass.isAssociatedWithCalcExpression()){
							JSONObject decorationObject = new JSONObject();
							IValue rankV = currentRow.getColumn(currentRowset2RowValueColumnPos.get(itemClass.getCalcPosInRowValue()));
							aJSONValue = ((ContextValue) rankV).getValue().toJSON();
							decorationObject.put(RANK, aJSONValue);
							metricJSON.put(DECORATION, decorationObject);
						}

						dataPointValues.put(metricJSON);
					} catch (JSONException e) {
						QueryServiceLogger.error(this, EXCEPTION_STR, e);    
					}
					
				} else {
					/* Nested or dimensional item: stored once per item class and referenced by its position */
					Item item = constructItem(itemClass, currentRow,  projDI, currentRowset2RowValueColumnPos);

					// get the item set of the item class, creating it if missing
					int itemPosition;
					Set<Item> itemSet = null;
					if(this.itemClasses2ItemSets.containsKey(itemClass)){
						itemSet = this.itemClasses2ItemSets.get(itemClass);
					}
					else{
						itemSet = new HashSet<Item> ();
						this.itemClasses2ItemSets.put(itemClass, itemSet);
					}

					if( !itemSet.contains(item)  ) {
						List<Item> currentItems = items.get(itemClass);
						if(currentItems == null){
							currentItems = new LinkedList<Item>();
							items.put(itemClass, currentItems);
						}

						item.setPosition(currentItems.size());
						currentItems.add(item);
						itemSet.add(item);
						itemClass.getItemToPositionMap().put(item, item.getPosition());
						itemPosition = item.getPosition();
					} else {
						
						if (projDI.getBinning() != null && projectedDataItems.length == 1) {
							
							//If we have Binning case, and the current measure is the only measure in a request; skip the measure, not pushing it to JSON response. 
							return;
						}
						itemPosition = itemClass.getItemToPositionMap().get(item);
					}
					dataPointValues.put(itemPosition);

				}
			} // if != minmax
			else{
				String[] minmaxItemClassKeys = generateItemClassesMinAndMaxLookupKeys(projDI);
				for ( final String key: minmaxItemClassKeys ) {
					ItemClass itemClass = itemClassLookup.get(key);

					// construct value
					int ordinalPos = itemClass.getOrdinalPosInRowValueArray()[0];
					JSONObject metricJSON = new JSONObject();
					try{
						int columnPos = currentRowset2RowValueColumnPos.get(ordinalPos);
						ContextValue contextValue = (ContextValue)currentRow.getColumn(columnPos);
						final Value aValue = (Value) contextValue.getValue();
						Object aJSONValue = getJSONValue(aValue);
						putValueAndState(metricJSON, aJSONValue, (Value) contextValue.getValue());
						dataPointValues.put(metricJSON);
					} catch (JSONException e) {
						QueryServiceLogger.error( this,  EXCEPTION_STR, e);
					}
				}
			}
		}	

	}
	
	
    @SuppressWarnings("unchecked")
	private void putValueAndState(final JSONObject metricJSON, Object aJSONValue, Value value) throws JSONException {
		metricJSON.put(VALUE, aJSONValue);
		// adding state json if inconsistent values from value class
		if( value.getState() != ValueState.OK && value.getState() != ValueState.CALC ) {
			JSONObject decorationObject = new JSONObject();
			decorationObject.put(STATE, value.getState().toString());
			metricJSON.put(DECORATION, decorationObject);
		}
	}

    
    
    /*
     * 
     * Order and match points & items that were not sorted earlier
     */
    @SuppressWarnings("unchecked")
	private void sortPostProcess() {
    	if(!this.multiEdgeSort)
    		return;
    	int[][] allMappings = new int[projectedDataItems.length][];
    	boolean localSortNeeded = false;
        for(int i = 0; i<this.projectedDataItems.length; i++){
			int[] mapsForSortedPosition = null;
			allMappings[i] = mapsForSortedPosition;
            DataItem projDI = this.projectedDataItems[i];
            if(querySpec.getType() != QuerySpec.Type.MINMAX){
                ItemClass itemClass = itemClassLookup.get(projDI.getId());
                // plain aggregates are not stored in this.items
            	if( projDI.getAggregate() == null || !projDI.getNest().isEmpty() ){
					List<Item> currentItems = items.get(itemClass);
	               
					if( null != currentItems ) {
						localSortNeeded = true;
						// 1. sort the current list of Items
						currentItems.sort( null );
						// 2. keeping track of the sorted Items changing positions - use a map from array
						
						// maps each item's original position to its position after sorting
						mapsForSortedPosition = new int[ currentItems.size() ];
						ListIterator<Item> itr = currentItems.listIterator();
						int sortedPosition = 0;
						while( itr.hasNext() ) {
							Item item = itr.next();
							mapsForSortedPosition[ item.position ] = sortedPosition++; 
						}
						allMappings[i] = mapsForSortedPosition;
					}
            	}
            }
		}
		if(!localSortNeeded)
			return;
		// 3. referencing those positions in the measures received also
		final List<EndorResultSet.DataPoint> dataPoints = getDataPoints();
		for ( final DataPoint dataPoint : dataPoints ) {
			try {
				JSONArray point = dataPoint.getPoint();
				/*
				 * A point looks like:
				 * 
				 *	{"measure metric": ....},	// pos 0, idx 0
				 *	3,							// pos 1, idx 1 -> this is the itemPosition
				 *	{"day measure": 3},			// pos 2, idx 2
				 *	5,							// pos 3, idx 3 -> this is the itemPosition
				 * 
				 * i.e. iterate over the array of the point
				 * and replace each item position with the index calculated in 2.
				 */
				for(int j=0; j<point.size(); j++) {
					if(allMappings[j] != null){
						final int[] mapsForSortedPosition = allMappings[j];
						final int oldPosition = point.getInt(j);
						point.set(j, mapsForSortedPosition[ oldPosition ]);
					}
				}
			}
			catch (JSONException e){
				QueryServiceLogger.error( this, "Failed to update DataPoints indices." );
				QueryServiceLogger.error( this,  EXCEPTION_STR, e);				
			}
		}
    }
    
    @SuppressWarnings("unchecked")
	private Item constructItem(ItemClass itemClass,RowValue rowValue, DataItem projDI, TIntIntHashMap currentRowset2RowValueColumnPos){
    	Item item = this.new Item();
    	item.setItemClass(itemClass);

		int indexItem = 0;

		for(int ordinalPos: itemClass.getOrdinalPosInRowValueArray()){
    		if(currentRowset2RowValueColumnPos.containsKey(ordinalPos)){
    			int columnPos = currentRowset2RowValueColumnPos.get(ordinalPos);
    			IValue v = rowValue.getColumn(columnPos);
    			RSAPIDataItem dataItem = edge.getRootRowset().getDataItem(ordinalPos);
    			// for 3rd party, here we have 2 scenario:
    			// 1. for items in edge which is not involve any nest drill on up
    			// 2. for items in nest which occur in edge
    			// note: items in internal and package are different
    			boolean isfacetEnabled = facetEnabled(dataItem);
    			com.norbevia.xqe.data.values.Value sortValue = NullValue.NULLVALUE;
    			if(multiEdgeSort){
    				if(itemClass.deflectedSortDataItemNames[indexItem] != null){
    					final int deflectedColumnPosition = edge.getRootRowset().getDataItemOrdinalByName(
    							itemClass.deflectedSortDataItemNames[indexItem]);

    					if(deflectedColumnPosition >= 0 && currentRowset2RowValueColumnPos.containsKey(deflectedColumnPosition)){
    						IValue columnSortValue = rowValue.getColumn(currentRowset2RowValueColumnPos.get(deflectedColumnPosition));
    						sortValue = extractSortValue(columnSortValue);
    					}
    					else{
    						sortValue = NullValue.NULLVALUE;
    					}
    				}else{
    					sortValue = extractSortValue(v);
    				}
    				indexItem++;
    			}

    			if( v instanceof ContextValue ){ // metrics in nest, item value is a contextValue 
    				Object value = ((ContextValue) v).getValue();
    				if( value instanceof TextValue && !((IValue) value).isNull()  ){
    					value = value.toString().replace(NULLCHAR,UNICODENULL);
    				} else if ( value instanceof TimestampValue && dataItem.getDataType().isDate() ){
    					Value dateValue = DataValueFactory.createDateValue();
    					dateValue.set(value);
    					value = dateValue.toJSON();
    				} else if ( value instanceof Value ) {
    					value = getJSONValue((Value)value);
    				} else {
    					value = ((IValue) value).toJSON();
    				}

    				String facetMUN = isfacetEnabled ? getMUNforFacet(dataItem, (ContextValue) v) : null;
    				if(facetMUN != null){
    					item.addValue(facetMUN.replace(NULLCHAR,UNICODENULL), value);
    				}
    				else{
    					item.addValue(value,value);
    				}
    			}
    			else if (getFacet(dataItem) == null && isContextMemberForInternalDMR (v)
    					&& projDI.getId() != null && !projDI.getId().isEmpty()){	
    				processContextMemberForPackage(dataItem, item, (ContextMember) v, projDI);
	    		} else if ( v instanceof ContextMember ) { //nest metrics are context member		
	    			processContextMember(dataItem, item, (ContextMember)v, projDI);
    			}
    			else{ //inner calculation/overlap etc.
    				item.addValue(null,null);
    				sortValue = NullValue.NULLVALUE;
    			}
    			item.addSortValue(sortValue);
    			if (itemClass.isAssociatedWithCalcExpression()) {
    				final IValue rankV = rowValue.getColumn(currentRowset2RowValueColumnPos.get(itemClass.getCalcPosInRowValue())) ;
    				item.addRankValue(((ContextValue)rankV).getValue().toJSON());
    			} else {
    				item.addRankValue(null);
    			}
    			
    		}else{
    			item.addValue(null,null);
    			break;
    		}
    		 
    	}
    	
    	item.makeImmutable();
    	return item;
    }
    
	private Value extractSortValue(IValue value) {
		Value sortValue = null;
		if( value instanceof ContextMember ){
			ContextMember contextMember = (ContextMember)value;
			sortValue = contextMember.getCaptionValue();
			if(sortValue != null && ((Object)sortValue instanceof TextValue && ((TextValue)(Object)sortValue).getValue().equals(EMPTY_STRING))) { // if get empty caption,use business key
				sortValue = contextMember.getBusinessKeyValue();
			}
			if(sortValue == null){
				return NullValue.NULLVALUE;
			}
		}
		else if(value instanceof ContextValue){
			ContextValue cv = (ContextValue) value;
			sortValue = (Value) cv.getValue();
			return sortValue;
		}else{
			return NullValue.NULLVALUE;
		}		
		return sortValue;
	}

	private boolean isContextMemberForInternalDMR(IValue v) {
		return v instanceof ContextMember 
				&& null != ((ContextMember)v).getMember() 
				&& ((ContextMember)v).getMember() instanceof DMRMember
				&& ((ContextMember)v).getDimension().getName().startsWith("TBdimension_");
	}    

	protected boolean facetEnabled(RSAPIDataItem dataItem){
		IFacet facet = getFacet(dataItem);

		if( facet == null && dataItem.getQueryItemModelId() != null ) { // all the metric items
			ColumnMetadata metadata = columns.get(dataItem.getQueryItemModelId());
			if(metadata != null){
				return metadata.isFacetEnabled();
			}
		}

		return facet != null && facet.isEnabled();
	}
    
    @SuppressWarnings("unchecked")
	private IFacet getFacet(RSAPIDataItem dataItem){
		IMetadata md = dataItem.getModelReference();
		if (!(md instanceof MoserQueryItem)) {
			return null;
		}
		MoserQueryItem moserQI = (MoserQueryItem) md;
		return moserQI.getFacet();
    }
        
	protected String getMUNforFacet(RSAPIDataItem dataItem, ContextValue contextValue){
		StringBuilder sb = null;
	    Value v = (Value)contextValue.getValue();
		if(v.getState()==ValueState.OK){
		    sb = new StringBuilder();
		    IMetadata md = dataItem.getModelReference();
		    if(md instanceof MoserQueryItem){
		    	MoserQueryItem moserQI = (MoserQueryItem)md;
				sb.append(moserQI.getQuerySubject().getName());
				sb.append(".");
				sb.append(moserQI.getName());
				sb.append("->");
            	sb.append(UniqueNameGenerator.createSingleNamePart(v.getV5formattedString()));
		    }else{
				sb.append(dataItem.getQueryItemModelId());
	            sb.append("->");
            	sb.append(UniqueNameGenerator.createSingleNamePart(v.getV5formattedString()));
		    }
		}
		else if(v.getState()==ValueState.NULL){
		    sb = new StringBuilder();
		    IMetadata md = dataItem.getModelReference();
		    if(md instanceof MoserQueryItem){
		    	MoserQueryItem moserQI = (MoserQueryItem)md;
				sb.append(moserQI.getQuerySubject().getName());
				sb.append(".");
				sb.append(moserQI.getName());
				sb.append("->");
            	sb.append(UniqueNameGenerator.createSingleNamePart(null));
		    }else{
				sb.append(dataItem.getQueryItemModelId());
	            sb.append("->");
            	sb.append(UniqueNameGenerator.createSingleNamePart(null));
		    }			
		}
		return sb == null? null:sb.toString();
	}
    
    
	protected String getMUNforPackage(IMember member, DataItem projDI){
		StringBuilder sb = null;
		if(null != member) {
			sb = new StringBuilder();
			sb.append(projDI.getItemId());// package items are qualified by the item id
			sb.append("->");
			sb.append("["); // the member name, not its unique name
			sb.append(member.getName());
			sb.append("]");
		}
		return sb == null? null:sb.toString();
	}
	
	private String getContextMemberDisplayValue(ContextMember ctxMember)
	{
		String caption = ctxMember.getCaption();
		if (caption != null && caption.equals("")){	
			Value businessKeyValue = ctxMember.getBusinessKeyValue();
			if (businessKeyValue == null || businessKeyValue.getState() == ValueState.NULL){
				return null;
			}
		}
		return caption;
	}
	
	@SuppressWarnings("unchecked")
	private void processContextMember(RSAPIDataItem dataItem, Item currentItem, ContextMember ctxMember, DataItem projDI){
    	String propertyName = getPropertyName(dataItem);
    	if(propertyName != null){
    		Object propertyValue;
    		if ( propertyName.equalsIgnoreCase("description") ) 
    			propertyValue = ctxMember.getDescription();
    		else
    			propertyValue = getMemberPropertyValue(ctxMember, propertyName);
    		
    		currentItem.addValue(ctxMember.getV5UniqueName(), propertyValue);
    	}
    	else{
			ColumnMetadata metadata = null;
			if(projDI.getItemId() != null) {
				metadata = columns.get(projDI.getItemId());
			}
			boolean includeParent = allProperties || includeParent(metadata);
			
    		String parentUniqueName = ctxMember.getParentObjectUniqueName();
    		
    		String alias = findAlias( projDI, ctxMember );
    		if(alias != null && !alias.isEmpty()){
    			alias = alias + ".";
    		}
    		String useValue = alias + ctxMember.getV5UniqueName();

			String displayValue = getContextMemberDisplayValue(ctxMember);

			/*
			 * For a calculation query item without a hierarchy the display value is used as use value
			 */
			if(metadata != null && metadata.getHierarchy()==null && metadata.isCalculation()){
				useValue = displayValue;
			}		

    		if(includeParent && parentUniqueName != null && !parentUniqueName.isEmpty())
    			currentItem.addValue(useValue, displayValue, alias + parentUniqueName);
    		else
    			currentItem.addValue(useValue, displayValue);
    		
    		if(allProperties){
        		currentItem.addExtraValue(alias + ctxMember.getDimension().getV5UniqueName());
        		currentItem.addExtraValue(alias + ctxMember.getHierarchy().getV5UniqueName());
        		currentItem.addExtraValue( alias + ctxMember.getLevel().getV5UniqueName());
        		currentItem.addExtraValue(ctxMember.getLevel().getIndex());
        		currentItem.addExtraValue(ctxMember.getLevel().getName());
        		currentItem.addExtraValue(ctxMember.getParentLevelNumber());
    		}
    	}	
    }

    private String findAlias( DataItem projDI, ContextMember ctxMember ) {
		String alias = "";
		String itemId = projDI.getItemId();
		String memberId = ctxMember.getV5UniqueName();
		if( itemId != null && memberId != null ){
			String[] itemIdParts = itemId.split(SPLIT_DOT);
			if( itemIdParts.length > 2 ) {
				int idx = memberId.indexOf("->");
				if( idx > 0 ){
					String left = memberId.substring( 0, idx );
					String[] memberIdParts = left.split(SPLIT_DOT);
					if( memberIdParts.length > 0 ){
						if( itemIdParts[1].equals(memberIdParts[0]) ){
							//UNSCOPED model was passed and we have an alias
							alias = itemIdParts[0];
						}
					}
				}
			}
		}
		return alias;
    }

	private static boolean includeParent(ColumnMetadata metadata) {
		boolean includeParent = false;
		if(metadata != null && metadata.getSourceCategory()!=null ){
			boolean isHierarchy = metadata.getSourceCategory().equals(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL) ||
			                      metadata.getSourceCategory().equals(ColumnMetadata.SourceCategory.HIERARCHY_PARENT_CHILD);
			boolean isNamedSet = metadata.getSourceCategory().equals(ColumnMetadata.SourceCategory.NAMED_SET);
			includeParent = isHierarchy || isNamedSet;
		}
		return includeParent;
	}
    
    @SuppressWarnings("unchecked")
	private void processContextMemberForPackage(RSAPIDataItem dataItem, Item currentItem, ContextMember ctxMember, DataItem projDI){
		String propertyName = getPropertyName(dataItem);
		if(propertyName != null){
			currentItem.addValue(getMUNforPackage(ctxMember, projDI), getMemberPropertyValue(ctxMember, propertyName));
			return;
		}
		
		ColumnMetadata metadata = null;
		if(projDI.getItemId() != null) {
			metadata = columns.get(projDI.getItemId());
		}
		boolean includeParent = includeParent(metadata);
		String parentUniqueName = null;

		if(includeParent){
			if(ctxMember.getMember() instanceof DMRMember){
				IMember parent = ((DMRMember)ctxMember.getMember()).getParent();
				parentUniqueName = getMUNforPackage(parent, projDI);
			}
			if(null == parentUniqueName) // fall back to the member's parent unique name
				parentUniqueName = ctxMember.getParentObjectUniqueName();
		}
		
		if(includeParent && parentUniqueName != null && !parentUniqueName.isEmpty())
			currentItem.addValue(getMUNforPackage(ctxMember, projDI), getContextMemberDisplayValue(ctxMember), parentUniqueName);
		else
			currentItem.addValue(getMUNforPackage(ctxMember, projDI), getContextMemberDisplayValue(ctxMember));
	}    
            
    private String getPropertyName(RSAPIDataItem dataItem) {
   		String propertyName = dataItem.getPropertyName();
   		if ( propertyName != null )
   			return propertyName;
   		else {
   			IDataType datatype = dataItem.getDataType();
   			if ( datatype == DataTypeFactory.getMemberDescriptionType() )
   				return "DESCRIPTION"; 
   			else if ( datatype == DataTypeFactory.getMemberCaptionType() )
   				return "MEMBER_CAPTION"; 
   			else if ( datatype == DataTypeFactory.getMemberRollupType() )
   				return "_rollupType"; 
   			else
   				return propertyName;
   		}
   }
       
    private Object getMemberPropertyValue(ContextMember member, String propertyName) {
   		Object value = member.getProperty( propertyName );
   		if ( value == null){
   			return null;
   		}
   			
   		if ( value instanceof Value ) {
   			return getJSONValue((Value)value);
   		}
   		else {
   			return value.toString();
   		}   		
   	}    

	public boolean hasNext() {
		return hasNext;
	}

	public boolean isMinMaxResult() {
		return querySpec.getType() == QuerySpec.Type.MINMAX ;
	}

	@Override
	public IResultPage read(IQSResultSet resultSet) {
		return EndorResultSetReader.read(resultSet, (int) offset, (int) rowLimit );
	}



	QueryFeedbackWrapper getQueryFeedbackWrapper() {
		return qfbWrapper;
	}



    private Object getJSONValue(final Value aValue) {
    	if (querySpec.getWriteNumbersAsString() && (Object) aValue instanceof NumericValue )
    	{
    		final BigDecimal bigDecimal = aValue.getBigDecimal();
			if ( bigDecimal == null ) {
				return null;
			} else {
				return bigDecimal.stripTrailingZeros().toPlainString();
			}
    	}
    	else
    	{
    		return aValue.toJSON();
    	}
    }
}
