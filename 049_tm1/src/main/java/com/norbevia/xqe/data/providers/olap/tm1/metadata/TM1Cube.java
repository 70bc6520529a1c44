/*
 * Holds the metadata of one TM1 cube: its name, the unique names of its measures and time
 * dimensions, its undefined-cell value, its schema and data timestamps, an under-fed flag, and its
 * dimensions keyed by unique name. populate copies these from a Cube API object, and it also reads
 * the under-fed cube attribute and the alternate hierarchy setting from the XQE configuration.
 * Dimensions are added separately through the package-private addDimension. The measure and time
 * dimension lookups find a dimension only after the matching one has been added.
 */
package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;
import com.norbevia.xqe.trace.LogLevel;
import com.ibm.norbevia.tm1.AttributeDefinition;
import com.ibm.norbevia.tm1.AttributeType;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TM1Cube extends TM1Metadata {
    /**
     * Holds unique names only; findDimension turns them into dimension objects.
     */
    private String mMeasureDUN;
    private String mTimeDUN;
    private final TM1CubeTimestamps mTimestamps;
    private double mUndefVal = 0.;
    /**
     * Keeps insertion order, so getDimensions and dump list dimensions in the order they were
     * added.
     */
    private final Map<String,TM1Dimension> mDimensionsByDUN = new LinkedHashMap<String,TM1Dimension>();
    private boolean mIsUnderFed;
    private boolean alternateHierarchySupport;
    
    public TM1Cube() {
        // A cube is the root of the metadata tree, so it is given no parent.
        super(null);
        Calendar cal = Calendar.getInstance();
        // Both timestamps start at construction time and are replaced by populate.
        mTimestamps = new TM1CubeTimestamps(cal.getTime(), cal.getTime());
        mIsUnderFed = false;
    }
    
    @Override public TM1MetadataType getType() {
        return TM1MetadataType.CUBE;
    }

    @Override public String getUniqueName() {
        return getProviderUniqueName();
    }
    
    public String getMeasureDUN() {
        return mMeasureDUN;
    }

    public String getTimeDUN() {
        return mTimeDUN;
    }
    
    public TM1CubeTimestamps getTimestamps() {
        return mTimestamps;
    }

    public Date getLastSchemaUpdate() {
        if (null != mTimestamps) {
            return mTimestamps.getLastSchemaUpdate();
        }
        return null;
    }
    
    public Date getLastDataUpdate() {
        if (null != mTimestamps) {
            return mTimestamps.getLastDataUpdate();
        }
        return null;
    }
    
    public double getUndefVal() {
        return mUndefVal;
    }
    
    public Collection<TM1Dimension> getDimensions() {
        // A read-only view over the live map, so dimensions added later also appear in it.
        return Collections.unmodifiableCollection(mDimensionsByDUN.values());
    }
    
    public TM1Dimension getMeasureDimension() {
        // Returns null when no dimension with that unique name has been added yet.
        return findDimension(mMeasureDUN);
    }
    
    public TM1Dimension getTimeDimension() {
        return findDimension(mTimeDUN);
    }

    public boolean isUnderFed() {
        return mIsUnderFed;
    }

    public TM1Dimension findDimension(String dun) {
        return mDimensionsByDUN.get(dun);
    }
    
    /**
     * The name, the provider unique name and the caption are all the cube name. The timestamps are
     * updated in place on the existing holder.
     */
    public void populate(Cube cubeAPI) throws TM1Exception {
        mName = cubeAPI.getName();
        mProviderUniqueName = mName;
        mProviderCaption = mName;
        mMeasureDUN = cubeAPI.getMeasuresDimension();
        mTimeDUN = cubeAPI.getTimeDimension(); 
        mUndefVal = cubeAPI.getUndefVal();
         
        mTimestamps.setLastSchemaUpdate(cubeAPI.getLastSchemaUpdate());
        mTimestamps.setLastDataUpdate(cubeAPI.getLastDataUpdate());
        setUnderFedState(cubeAPI);
        
        setAlternateHierarchySupport();
    }
    
    private void setAlternateHierarchySupport() {
        XQEConfiguration config = XQEConfigurationManager.getInstance().
            getConfiguration(ServiceEnumeration.XQE);
        // Read from the configuration on every populate call, and false when the property is
        // absent.
        alternateHierarchySupport = config.getBooleanProperty
            ("queryExecution.tm1AlternateHierarchySupport[@value]", false); //$NON-NLS-1$
    }
    
    public boolean getAlternateHierarchySupport() {
        return alternateHierarchySupport;
    }

    /**
     * Sets the under-fed state from the cube's "IsUnderFed" text attribute.
     *
     * @param cubeAPI the cube to read the attribute from
     * @throws TM1Exception if the attribute cannot be read
     */
    private void setUnderFedState(Cube cubeAPI) throws TM1Exception {
        final String IS_UNDER_FED = "IsUnderFed"; //$NON-NLS-1$
        AttributeDefinition definition = TM1Connection.getCubeAttributeDefinition(cubeAPI.getServer(), IS_UNDER_FED);
        String underFedCubeAttribute = null;
        // Only a defined text attribute is read. A missing or non-text definition leaves the value
        // null, and the cube is treated as properly fed.
        if (definition != null && definition.getType().equals(AttributeType.String)) {
            underFedCubeAttribute = cubeAPI.getAttributeStringValue(IS_UNDER_FED);
            // The comparison ignores case, so "t" or "T" marks the cube as under-fed. Any other
            // text, such as "F", leaves the flag as it was, which is false unless an earlier call
            // set it.
            if (underFedCubeAttribute.equalsIgnoreCase("T")) { //$NON-NLS-1$
                this.mIsUnderFed = true;
                TM1Log.TM1LogWrapper.log(TM1Log.META_CUBE, LogLevel.INFO,
                    "The cube attribute %s is set to \"%s\" for [CUBE_NAME=%s]. The cube is under-fed.", // $NON-NLS-1$
                        IS_UNDER_FED, underFedCubeAttribute, mName);
            } else {
                TM1Log.TM1LogWrapper.log(TM1Log.META_CUBE, LogLevel.TRACE,
                    "The cube attribute %s is set to \"%s\" for [CUBE_NAME=%s]. The cube is properly fed.", // $NON-NLS-1$
                        IS_UNDER_FED, underFedCubeAttribute, mName);
            }
        }        
        // Handles the case where the attribute was not read. The four format pieces are joined in
        // order into a single message.
        if (underFedCubeAttribute == null) {
            TM1Log.TM1LogWrapper.log(TM1Log.META_CUBE, LogLevel.TRACE,
                "The cube attribute %s%s%s%s", // $NON-NLS-1$
                    IS_UNDER_FED, " is either undefined or is not a text attribute. The cube ", //$NON-NLS-1$
                        mName, " is considered to be properly fed."); //$NON-NLS-1$
        }
    }
    
    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Cube");
        printField(writer, indent, "name",    getName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "measureDUN", getMeasureDUN());
        printField(writer, indent, "timeDUN",    getTimeDUN());
        printField(writer, indent, "lastSchemaUpdate",    getLastSchemaUpdate().toString());
        printField(writer, indent, "lastDataUpdate",   getLastDataUpdate().toString());
        printField(writer, indent, "undefVal",    Double.toString(getUndefVal()));
        for (TM1Dimension dimension: getDimensions()) {
            // Dimensions are indented two more than the cube, so the dump shows the nesting.
            dimension.dump(writer, indent+2);
        }
    }

    void addDimension(TM1Dimension dimension) {
        // Keyed by the dimension's unique name. Adding another dimension with the same unique name
        // replaces the earlier entry but keeps its original position.
        mDimensionsByDUN.put(dimension.getUniqueName(), dimension);
    }

    /**
     * Column names for cube metadata. Every constant uses the no-argument constructor, so each
     * field name is the constant's own name.
     */
    public enum TM1CubeFields implements ITM1Field {
        CUBE_NAME,
        CUBE_CAPTION,
        MEASURES_DIMENSION,
        TIME_DIMENSION,
        LAST_SCHEMA_UPDATE,
        LAST_DATA_UPDATE,
        UNDEF_VAL;

        private final String mFieldName;

        TM1CubeFields() {
            mFieldName = name();
        }

        TM1CubeFields(String fieldName) {
            mFieldName = fieldName;
        }

        @Override
        public String getFieldName() {
            return mFieldName;
        }
    }
}
