/*
 * Holds the metadata of one dimension of a TM1 cube. populate fills it from one row of a dimension
 * rowset, and the package-private add methods then link it to its hierarchies and attributes. The
 * parent cube is consulted during populate to flag the dimension as the measure or time dimension
 * by comparing unique names. Hierarchies are kept by provider unique name and attributes by name,
 * both in insertion order, and alias attribute names are also collected in a separate list.
 * toTraceObject renders the dimension with its attributes and hierarchies nested beneath it.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Metadata;

import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1Field;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TraceObject;
import com.ibm.norbevia.tm1.TM1Exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata information for a TM1 dimension.
 */
public final class TM1Dimension extends TM1Metadata {

    /**
     * Member count, read from the rowset as a long; unlike the ordinal and level count it is not
     * narrowed to int.
     */
    private long mCardinality;
    private int mOrdinal;
    /**
     * Name, not unique name, of the default hierarchy: getDefaultHierarchy matches it against each
     * hierarchy's getName, and addHierarchy fills it when it is null or empty.
     */
    private String mDefaultHierarchyName;
    private int mNumLevels;

    /**
     * Both flags are set only by populate, from the cube's measure and time dimension unique
     * names, and stay false until then.
     */
    private boolean mMeasureDimension;
    private boolean mTimeDimension;

    /**
     * Keyed by provider unique name; the LinkedHashMap keeps insertion order for getHierarchies
     * and tracing, and re-adding a key replaces the value but keeps its first position.
     */
    private final Map<String, TM1Hierarchy> mHierarchiesByHUN = new LinkedHashMap<String, TM1Hierarchy>();
    private final Map<String, TM1Attribute> mAttributesByName = new LinkedHashMap<String, TM1Attribute>();
    /**
     * Returned as is by getAliasNames, so callers see aliases added later.
     */
    private final List<String> mAliasNames = new ArrayList<String>();

    public TM1Dimension(TM1Cube cube) {
        super(cube);
    }

    /**
     * Assumes the parent passed to the constructor is a TM1Cube; the cast fails otherwise.
     */
    public TM1Cube getCube() {
        return (TM1Cube) getParent();
    }

    @Override
    public TM1MetadataType getType() {
        return TM1MetadataType.DIMENSION;
    }

    @Override
    public String getUniqueName() {
        // The dimension's unique name is its provider unique name unchanged, cached on first use;
        // before populate both are null, so nothing sticks and null is returned.
        if (null == mUniqueName) {
            mUniqueName = mProviderUniqueName;
        }
        return mUniqueName;
    }

    public long getCardinality() {
        return mCardinality;
    }

    public int getOrdinal() {
        return mOrdinal;
    }

    public String getDefaultHierarchyName() {
        return mDefaultHierarchyName;
    }

    public int getNumLevels() {
        return mNumLevels;
    }

    public boolean isMeasureDimension() {
        return mMeasureDimension;
    }

    public boolean isTimeDimension() {
        return mTimeDimension;
    }

    /**
     * @return all hierarchies contained in this dimension, in the order in which they were added by {@link #addHierarchy}.
     */
    public Collection<TM1Hierarchy> getHierarchies() {
        return Collections.unmodifiableCollection(mHierarchiesByHUN.values());
    }

    /**
     * @return the default hierarchy, or {@code null} if not found
     */
    public TM1Hierarchy getDefaultHierarchy() {
        // Linear scan in insertion order, where the first hierarchy whose name equals the default
        // name wins; with a null default name no name matches and the result is null.
        for (TM1Hierarchy hierarchy : getHierarchies()) {
            if (hierarchy.getName().equals(mDefaultHierarchyName)) {
                return hierarchy;
            }
        }
        return null;
    }

    /**
     * @return the hierarchy with the specified unique name; {@code null} if not found.
     */
    public TM1Hierarchy findHierarchy(String hun) {
        return mHierarchiesByHUN.get(hun);
    }

    /**
     * @return the attributes contained in this dimension, in the order in which they were added by {@link #addAttribute}.
     */
    public Collection<TM1Attribute> getAttributes() {
        return Collections.unmodifiableCollection(mAttributesByName.values());
    }

    /**
     * @return the attribute with the specified name; {@code null} if not found.
     */
    public TM1Attribute findAttribute(String name) {
        return mAttributesByName.get(name);
    }

    /**
     * @return the names of all alias attributes defined on this dimension, if any
     */
    public List<String> getAliasNames() {
        return mAliasNames;
    }

    /**
     * Populates this instance based on the specified dimension rowset row.
     */
    public void populate(ITM1RowsetView<TM1DimensionFields> view) throws TM1Exception
    {
        // Overwrites the default hierarchy name, including one that addHierarchy filled in
        // earlier, and the row must carry a unique name because the flag comparisons below call
        // equals on it.
        mName            = view.getStringField(TM1DimensionFields.DIMENSION_NAME);
        mProviderUniqueName       = view.getStringField(TM1DimensionFields.DIMENSION_UNIQUE_NAME);
        mProviderCaption  = view.getStringField(TM1DimensionFields.DIMENSION_CAPTION);
        mCardinality     = view.getIntegerField(TM1DimensionFields.DIMENSION_CARDINALITY);
        // Ordinal and level count are narrowed to int, so values beyond the int range would wrap.
        mOrdinal         = (int) view.getIntegerField(TM1DimensionFields.DIMENSION_ORDINAL);
        mDefaultHierarchyName = view.getStringField(TM1DimensionFields.DEFAULT_HIERARCHY);
        mNumLevels       = (int) view.getIntegerField(TM1DimensionFields.NUM_LEVELS);
        // Each comparison is false when the cube's value is null; the dimension is both measure
        // and time only if the cube reports the same unique name for both.
        mMeasureDimension = mProviderUniqueName.equals(getCube().getMeasureDUN());
        mTimeDimension    = mProviderUniqueName.equals(getCube().getTimeDUN());
    }

    @Override
    public TraceObject toTraceObject() {
        TraceObject trace = new TraceObject("TM1Dimension");
        trace.setAttribute("name", getName());
        trace.setAttribute("uniqueName", getUniqueName());
        trace.setAttribute("caption", getCaption());
        trace.setAttribute("ordinal", getOrdinal());
        trace.setAttribute("cardinality", getCardinality());
        trace.setAttribute("numLevels", getNumLevels());
        trace.setAttribute("defaultHierarchyName", getDefaultHierarchyName());

        // Attributes are added as children before hierarchies, each group in insertion order.
        for (TM1Attribute attribute : getAttributes()) {
            trace.addChild(attribute.toTraceObject());
        }

        for (TM1Hierarchy hierarchy : getHierarchies()) {
            trace.addChild(hierarchy.toTraceObject());
        }

        return trace;
    }

    /**
     * Fallback for rows with no default hierarchy: the first hierarchy added becomes the default,
     * e.g. adding A then B with an empty default name leaves A.
     */
    void addHierarchy(TM1Hierarchy hierarchy) {
        mHierarchiesByHUN.put(hierarchy.getProviderUniqueName(), hierarchy);
        if (null == mDefaultHierarchyName || mDefaultHierarchyName.length() == 0) {
            mDefaultHierarchyName = hierarchy.getName();
        }
    }

    void addAttribute(TM1Attribute attribute) {
        // The name is the key, so a second attribute with the same name replaces the first in
        // lookups.
        mAttributesByName.put(attribute.getName(), attribute);
        // Alias names are also kept in a list, in the order added, for getAliasNames.
        if (attribute.isAlias()) {
            mAliasNames.add(attribute.getName());
        }
    }

    /**
     * The fields retrieved for a dimension in a dimension rowset.
     */
    public enum TM1DimensionFields implements ITM1Field {
        CUBE_NAME, 
        DIMENSION_NAME, 
        DIMENSION_UNIQUE_NAME, 
        DIMENSION_CAPTION, 
        DIMENSION_CARDINALITY, 
        DIMENSION_ORDINAL, 
        DEFAULT_HIERARCHY, 
        NUM_LEVELS;
        
        /**
         * Column name used to read this field from the rowset.
         */
        private final String mFieldName;
        
        /**
         * Constants declared without an argument use their own constant name, e.g. NUM_LEVELS
         * reads column NUM_LEVELS.
         */
        private TM1DimensionFields() {
            mFieldName = name();
        }
        
        private TM1DimensionFields(String fieldName) {
            mFieldName = fieldName;
        }
        
        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }

}
