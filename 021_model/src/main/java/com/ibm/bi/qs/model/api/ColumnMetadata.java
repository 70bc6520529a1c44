package com.ibm.bi.qs.model.api;

import com.norbevia.xqe.data.types.IDataType;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Null fields are left out of the JSON; the property order below fixes the field order on output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({
        "xqedataType",
        "childColumns" })
@JsonPropertyOrder({
        "columnId",
        "_cId",
        "columnName",
        "label",
        "dataType",
        "type",
        "format",
        "category",
        "defaultAggregation",
        "defaultSort",
        "querySubjectID",
        "querySubjectLabel",
        "calculation",
        "hidden",
        "sourceCategory",
        "hierarchyHasMultipleRoots",
        "parentColumn",
        "facetEnabled" })
public class ColumnMetadata {

    /**
     * It is the unique identifier of a column
     * 
     */
    @JsonProperty("columnId")
    private String columnId;
    /**
     * It is the reference to the column's parent (ep. the hierarchy) 
     * It is present only if it is not null
     * 
     */
    @JsonProperty("parentColumn")
    private ColumnMetadata parentColumn;
    /**
     * It is a reference to the column's parent hierarchy
     * It is present only if it is not null
     *  
     */
    @JsonProperty("hierarchy")
    private ColumnMetadata hierarchy;
    // Kept out of JSON so that a child does not serialize its parent's child list back; it grows
    // only through addChildColumn.
    @JsonIgnore
    private List<ColumnMetadata> childColumns = new ArrayList<ColumnMetadata>();
    /**
     * It is the technical name of the column.
     *  
     */
    @JsonProperty("columnName")
    private String columnName;
    // Serialized under the name "_cId", which differs from the field name.
    @JsonProperty("_cId")
    private String cId;
    /**
     * It is the column's user-friendly name
     * 
     */
    @JsonProperty("label")
    private String label;
    @JsonProperty("dataType")
    private DataType dataType;
    // Held only in memory and never read from or written to JSON.
    @JsonIgnore
    private IDataType xqeDataType;
    @JsonProperty("type")
    private Type type;
    /**
     * It is the format, use pattern strings as specified by Java DecimalFornats and SimpleDateFormats. 
     * It is present only if it is not null
     * 
     */
    @JsonProperty("format")
    private String format;
    /**
     * If provided it is the column category.
     * 
     */
    @JsonProperty("category")
    private String category = "none";
    @JsonProperty("defaultAggregation")
    private AggregateType defaultAggregation;
    /**
     * This element is used to suggest a default sort
     * It is present only if it is not null
     * 
     */
    @JsonProperty("defaultSort")
    private FieldOrdering defaultSort;
    // Holds every JSON property with no matching field, so unknown input is kept and written back
    // out instead of failing.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    @JsonProperty("querySubjectID")
    private String querySubjectID;
    @JsonProperty("querySubjectLabel")
    private String querySubjectLabel;
    @JsonProperty("calculation")
    private Boolean calculation = Boolean.FALSE;
    @JsonProperty("hidden")
    private Boolean hidden = Boolean.FALSE;
    /**
     * It indicates the category the column belong to
     *  
     */
    @JsonProperty("sourceCategory")
    private SourceCategory sourceCategory;
    // A primitive, so it is always present in the JSON output even when false.
    @JsonProperty("hierarchyHasMultipleRoots")
    private boolean hierarchyHasMultipleRoots = false;
	/** 
	 * It specifies whether faceting is enabled for the column
     */
    @JsonProperty("facetEnabled")
    private FacetEnabled facetEnabled;
	
    // Read from JSON but never written back, because the getter is ignored.
    private String[] suggestedStats;
    
    // Defaults to true when the input has no "isNullable"; it is never written to JSON because the
    // getter is ignored.
    private boolean isNullable = true;

    /**
     * 
     * @return
     *     The columnId
     */
    @JsonProperty("columnId")
    public String getColumnId() {
        return columnId;
    }

    /**
     * 
     * @param columnId
     *     The columnId
     */
    @JsonProperty("columnId")
    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    /**
     * 
     * @return
     *     The parent column
     */
    @JsonProperty("parentColumn")
    public ColumnMetadata getParentColumn() {
        return parentColumn;
    }

    // AUTOMATIC counts as enabled; a null value or FALSE counts as disabled.
    public boolean isFacetEnabled(){
    	return FacetEnabled.AUTOMATIC.equals(facetEnabled) || FacetEnabled.TRUE.equals(facetEnabled);
    }
    
    // An explicitly set hierarchy wins. Otherwise the parent chain is walked from property to
    // level to hierarchy, for example PROPERTY to LEVEL to HIERARCHY_LEVEL. Null is returned when
    // the result is not a hierarchy.
    public ColumnMetadata getHierarchy(){
    	if (null != hierarchy){
    		return hierarchy;
    	}
    	ColumnMetadata column = this;
    	// get the level
    	if (SourceCategory.PROPERTY.equals(sourceCategory)){
    		// A PROPERTY without a parent column has no hierarchy.
    		column = getParentColumn();
    		if (null == column){
    			return null;
    		}
    	}
    	// get the hierarchy (or parent child hierarchy)
    	if (SourceCategory.LEVEL.equals(column.getSourceCategory())){
    		// A LEVEL may have a null parent, in which case there is no hierarchy.
    		column = column.getParentColumn();
    		if (null == column){
    			return null;
    		}
    	}
    	// if it is not a hierarchy or a parent child hierarchy than "hierarchy" is not set on the metadata
    	if (! (SourceCategory.HIERARCHY_LEVEL.equals(column.getSourceCategory()) || SourceCategory.HIERARCHY_PARENT_CHILD.equals(column.getSourceCategory()))){
    		return null;
    	}
    	return column;
    }
    
    // Overrides the derived lookup in getHierarchy, even with a column that is not a hierarchy.
    public void setHierarchy(ColumnMetadata hierarchy){
    	this.hierarchy = hierarchy;
    }
    
    /**
     * 
     * @param parent
     *     The parent column
     */
    @JsonProperty("parentColumn")
    public void setParentColumn(ColumnMetadata parent) {
    	this.parentColumn = parent;
    }

    /**
     * 
     * @return
     *     The child columns
     */
    @JsonProperty("childColumns")
    public List<ColumnMetadata> getChildColumns() {
        return this.childColumns;
    }

    /**
     * 
     * @param child
     *     The child column
     */
    @JsonProperty("childColumns")
    public void addChildColumn(ColumnMetadata child) {
        this.childColumns.add(child);
    }

    /**
     * 
     * @return
     *     The columnName
     */
    @JsonProperty("columnName")
    public String getColumnName() {
        return columnName;
    }

    /**
     * 
     * @param columnName
     *     The columnName
     */
    @JsonProperty("columnName")
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * technical usage
     * 
     * @return
     *     The id
     */
    @JsonProperty("_cId")
    public String getCId() {
        return cId;
    }

    /**
     * 
     * @param columnId
     *     The id
     */
    @JsonProperty("_cId")
    public void setCId(String columnId) {
    	this.cId = columnId;
    }

    /**
     * 
     * @return
     *     The label
     */
    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    /**
     * 
     * @param label
     *     The label
     */
    @JsonProperty("label")
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 
     * @return
     *     The dataType
     */
    @JsonProperty("dataType")
    public DataType getDataType() {
        return dataType;
    }

    /**
     * 
     * @param dataType
     *     The dataType
     */
    @JsonProperty("dataType")
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * technical usage
     * 
     * @return
     *     The xqeDataType
     */
    public IDataType getXQEDataType() {
        return xqeDataType;
    }

    /**
     * 
     * @param xqeDataType
     *     The xqeDataType
     */
    public void setXQEDataType(IDataType xqeDataType) {
        this.xqeDataType = xqeDataType;
    }

    /**
     * 
     * @return
     *     The type
     */
    @JsonProperty("type")
    public Type getType() {
        return type;
    }

    /**
     * 
     * @param type
     *     The type
     */
    @JsonProperty("type")
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * 
     * @return
     *     The format
     */
    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    /**
     * 
     * @param format
     *     The format
     */
    @JsonProperty("format")
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * 
     * @return
     *     The category
     */
    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    /**
     * 
     * @param category
     *     The category
     */
    @JsonProperty("category")
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * 
     * @return
     *     The defaultAggregation
     */
    @JsonProperty("defaultAggregation")
    public AggregateType getDefaultAggregation() {
        return defaultAggregation;
    }

    /**
     * 
     * @param defaultAggregation
     *     The defaultAggregation
     */
    @JsonProperty("defaultAggregation")
    public void setDefaultAggregation(AggregateType defaultAggregation) {
        this.defaultAggregation = defaultAggregation;
    }

    /**
     * 
     * @return
     *     The defaultSort
     */
    @JsonProperty("defaultSort")
    public FieldOrdering getDefaultSort() {
        return defaultSort;
    }

    /**
     * 
     * @param defaultSort
     *     The defaultSort
     */
    @JsonProperty("defaultSort")
    public void setDefaultSort(FieldOrdering defaultSort) {
        this.defaultSort = defaultSort;
    }

    @Override
    public String toString() {
        // The reflective toString also follows parentColumn, hierarchy and childColumns; a parent
        // that lists its child, and the child that points back to it, recurse without end.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashing reflects over every field, including linked columns and the extra properties, so
        // a two-way link recurses, and any change alters the hash while the column sits in a hash
        // set.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares every field reflectively, including xqeDataType and the linked
        // columns.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonProperty("querySubjectID")
    public String getQuerySubjectID() {
        return querySubjectID;
    }

    /**
     * 
     * @param querySubjectID
     *     The id
     */
    @JsonProperty("querySubjectID")
    public void setQuerySubjectID(String querySubjectID) {
    	this.querySubjectID = querySubjectID;
    }

    @JsonProperty("querySubjectLabel")
    public String getQuerySubjectLabel() {
        return querySubjectLabel;
    }

    /**
     * 
     * @param querySubjectLabel
     *     The label
     */
    @JsonProperty("querySubjectLabel")
    public void setQuerySubjectLabel(String querySubjectLabel) {
    	this.querySubjectLabel = querySubjectLabel;
    }

    public boolean getHierarchyHasMultipleRoots(){
    	return hierarchyHasMultipleRoots;
    }

    public void setHierarchyHasMultipleRoots(boolean value){
    	this.hierarchyHasMultipleRoots = value;
    }
    
    // Returns the Boolean object, which is null if set to null.
    @JsonProperty("hidden")
    public Boolean isHidden(){
    	return hidden;
    }
    
    @JsonProperty("hidden")
    public void setHidden(Boolean value) {
    	hidden = value;
    }

    /**
     * 
     * @return
     *     The sourceCategory
     */
    @JsonProperty("sourceCategory")
    public SourceCategory getSourceCategory() {
        return sourceCategory;
    }

    /**
     * 
     * @param sourceCategory
     *     The sourceCategory
     */
    @JsonProperty("sourceCategory")
    public void setSourceCategory(SourceCategory sourceCategory) {
        this.sourceCategory = sourceCategory;
    }

    /**
     * technical usage
     * 
     * @return
     *     The calculation flag
     */
    @JsonProperty("calculation")
    public Boolean isCalculation() {
        return calculation;
    }

    /**
     * 
     * @param calculation
     *     The calculation flag
     */
    @JsonProperty("calculation")
    public void setCalculation(Boolean calculation) {
        this.calculation = calculation;
    }

    /**
     * 
     * @return
     *     The facet
     */
    @JsonProperty("facetEnabled")
    public FacetEnabled getFacetEnabled() {
        return facetEnabled;
    }

    /**
     * 
     * @param facet
     *     The facet
     */
    @JsonProperty("facetEnabled")
    public void setFacetEnabled(FacetEnabled facet) {
        this.facetEnabled = facet;
    }

    // Kept out of JSON output, while setSuggestedStats still reads "suggestedStats" from input.
    @JsonIgnore
    public String[] getSuggestedStats() {
    	return suggestedStats;
    }
    
    @JsonProperty("suggestedStats")
    public void setSuggestedStats(String[] stats) {
    	this.suggestedStats = stats;
    }

    /**
     * 
     * @param value
     *     Is Nullable
     */
    @JsonProperty("isNullable")
    public void setIsNullable(boolean value) {
        isNullable = value;
    }
    /**
     * 
     * @return
     *     Is Nullable
     */
    @JsonIgnore
    public boolean isNullable() {
        return isNullable;
    }
    
    //
    // Internal Enums
    //-----------------------------

    public enum DataType {

        STRING("string"),
        DATE("date"),
        TIME("time"),
        DATETIME("datetime"),
        INTEGER("integer"),
        DOUBLE("double"),
        FLOAT("float"),
        DECIMAL("decimal"),
        BOOLEAN( "boolean");
        private final String value;

        DataType(String v) {
            value = v;
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        /**
         * Unknown data type strings throw, which makes deserialization of the whole column fail.
         */
        @JsonCreator
        public static DataType fromValue(String v) {
            DataType constant = constants.get(v);
            if (constant == null) {
                throw new IllegalArgumentException(v);
            }
            return constant;
        }

        private static Map<String, DataType> constants = new HashMap<String, DataType>();

        static {
            for (DataType c: values()) {
                constants.put(c.value, c);
            }
        }
    }
    
    public enum Type {

        ATTRIBUTE("attribute"),
        FACT("fact");
        private final String value;

        Type(String v) {
            value = v;
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        @JsonCreator
        public static Type fromValue(String v) {
            Type constant = constants.get(v);
            if (constant == null) {
                throw new IllegalArgumentException(v);
            }
            return constant;
        }

        private static Map<String, Type> constants = new HashMap<String, Type>();

        static {
            for (Type c : values()) {
                constants.put(c.value, c);
            }
        }
    }
    
    public enum SourceCategory {

        /**
         * The JSON strings are the same as the constant names.
         */
        PROPERTY("PROPERTY"), 
        LEVEL("LEVEL"), 
        HIERARCHY_LEVEL("HIERARCHY_LEVEL"), 
        HIERARCHY_PARENT_CHILD("HIERARCHY_PARENT_CHILD"), 
        DIMENSION_REGULAR("DIMENSION_REGULAR"), 
        DIMENSION_MEASURE("DIMENSION_MEASURE"), 
        MEASURE("MEASURE"), 
        COLUMN("COLUMN"), 
        CALCULATION("CALCULATION"), 
        FOLDER("FOLDER"), 
        NAMED_SET("NAMED_SET"), 
        TABLE("TABLE"), 
        VARIABLE("VARIABLE");
        private final String value;

        SourceCategory(String v) {
            value = v;
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        @JsonCreator
        public static SourceCategory fromValue(String v) {
            SourceCategory constant = constants.get(v);
            if (constant == null) {
                throw new IllegalArgumentException(v);
            }
            return constant;
        }

        private static Map<String, SourceCategory> constants = new HashMap<String, SourceCategory>();

        static {
            for (SourceCategory c: values()) {
                constants.put(c.value, c);
            }
        }
    }
    
    public enum FacetEnabled {

        AUTOMATIC("automatic"),
        FALSE("false"),
        TRUE("true");
        private final String value;

        FacetEnabled(String v) {
            value = v;
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        @JsonCreator
        public static FacetEnabled fromValue(String v) {
            // Only "automatic", "false" and "true" are accepted; JSON booleans bind only if
            // Jackson coerces them to these strings.
            FacetEnabled constant = constants.get(v);
            if (constant == null) {
                throw new IllegalArgumentException(v);
            }
            return constant;
        }

        private static Map<String, FacetEnabled> constants = new HashMap<String, FacetEnabled>();

        static {
            for (FacetEnabled c: values()) {
                constants.put(c.value, c);
            }
        }
    }
}
