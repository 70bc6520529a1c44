package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.AggregateRule;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to carry measure metadata. It can be externalized and
 * de-externalized so that measure metadata can be exchanged between processes.
 * <p>
 * The nature of this information emphasizes compactness of transmission and
 * storage. State information is privatized, and accessors and mutators are
 * provided.
 * <p>
 * It is crucial that any changes to the state of any instance of this class be
 * performed through mutators only, as the strings would otherwise not be
 * internalized.
 */
@XMLElement
public class MeasureRecord extends MetadataRecord
{
    private static final String DISPLAY_PATH = "Display_Path";

    private static final String TIMESTATE_AGGREGATOR_DIMENSION = "Timestate_Aggregator_Dimension";

    public static final String UNITS_CURRENCY = "Currency";

    private static final String MEASURE_FOLDER = "Measure_Folder";

    private static final String IS_HIDDEN = "Is_Hidden";

    /**
     * The name of the catalog into which this measure is stored.
     */
    @XMLElement
    private String catalogName = "";

    /**
     * The name of the schema into which this measure is stored.
     */
    @XMLElement
    private String schemaName = "";

    /**
     * The name of the cube owning this measure.
     */
    @XMLElement
    private String cubeName = "";

    /**
     * The unique name of the dimension that is the parent of this measure. This
     * is an optional parameter.
     */
    @XMLElement
    private String dimensionUniqueName = null;

    /**
     * The unique name of the hierarchy that is the parent of this measure. This
     * is an optional parameter.
     */
    @XMLElement
    private String hierarchyUniqueName = null;

    /**
     * The unique name of the level that is the parent of this measure. This is
     * an optional parameter.
     */
    @XMLElement
    private String levelUniqueName = null;

    /**
     * The data type of values carried by the measure.
     */
    @XMLElement
    private IDataType dataType = DataTypeFactory.getDoubleType();

    /**
     * The units of the values carried by the measure. This is an optional
     * parameter.
     */
    @XMLElement
    private String units = null;

    /**
     * The aggregator used when combining values at non-bottom level of
     * aggregation.
     */
    @XMLElement(callMethod = "name")
    private AggregateTypeEnum regularAggregate = AggregateTypeEnum.UNKNOWN;

    /**
     * The aggregator used when combining values along semi-additive dimensions
     */
    @XMLElement(callMethod = "name")
    private AggregateTypeEnum semiAggregate = AggregateTypeEnum.UNKNOWN;

    /**
     * The list of aggregation rules to apply along some non-additive
     * dimensions.
     */
    @XMLElement
    private IAggregateRule[] aggregateRules = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public RecordType getRecordType()
    {
        return RecordType.MEASURE;
    }

    /**
     * Every metadata record must be uniquely identifiable within its subsystem.
     * This method defines the identification scheme for this particular kind of
     * metadata.
     * <p>
     * The key is built once and cached. The 0th index of the returned key
     * object is the RecordType.
     * 
     * @return the key that uniquely identifies this metadata record within its
     *         subsystem.
     */
    @Override
    public MetadataKey uniqueKey()
    {
        // The key is built once from the catalog, schema, cube and unique name at the time of the
        // first call. Changing those fields afterwards through the setters does not rebuild the
        // cached key.
        if (null == cachedUniqueKey) {
            Object[] components = {
                getRecordType(), getCatalogName(), getSchemaName(),
                getCubeName(), getUniqueName()
            };
            cachedUniqueKey = new MetadataKey(components);
        }
        return cachedUniqueKey;
    }

    /**
     * Method to get the current catalogName property.
     * 
     * @return the catalogName.
     */
    public String getCatalogName()
    {
        return this.catalogName;
    }

    /**
     * Method to get the current schemaName property.
     * 
     * @return the schemaName.
     */
    public String getSchemaName()
    {
        return this.schemaName;
    }

    /**
     * Method to get the current cubeName property.
     * 
     * @return the cubeName.
     */
    public String getCubeName()
    {
        return this.cubeName;
    }

    /**
     * Method to get the current dimensionUniqueName property.
     * 
     * @return the dimensionUniqueName.
     */
    public String getDimensionUniqueName()
    {
        return this.dimensionUniqueName;
    }

    /**
     * Method to get the current hierarchyUniqueName property.
     * 
     * @return the hierarchyUniqueName.
     */
    public String getHierarchyUniqueName()
    {
        return this.hierarchyUniqueName;
    }

    /**
     * Method to get the current levelUniqueName property.
     * 
     * @return the levelUniqueName.
     */
    public String getLevelUniqueName()
    {
        return this.levelUniqueName;
    }

    /**
     * Method to get the current dataType property.
     * 
     * @return the dataType.
     */
    public IDataType getDataType()
    {
        return this.dataType;
    }

    /**
     * Method to get the current units property.
     * 
     * @return the units.
     */
    public String getUnits()
    {
        return this.units;
    }

    /**
     * Method to get the current aggregate property.
     * 
     * @return the aggregate.
     */
    public AggregateTypeEnum getRegularAggregate()
    {
        return this.regularAggregate;
    }

    /**
     * 
     * @return the semiAggregate property.
     */
    public AggregateTypeEnum getSemiAggregate()
    {
        return this.semiAggregate;
    }

    /**
     * Method to get the current list of aggregation rules property.
     * 
     * @return the aggregateRules.
     */
    public IAggregateRule[] getAggregateRules()
    {
        return this.aggregateRules;
    }

    /**
     * Method to set the current catalogName property.
     * 
     * @param theCatalogName
     *            the catalogName to set.
     */
    public void setCatalogName(String theCatalogName)
    {
        assertNotNull(theCatalogName);
        this.catalogName = internalizeString(theCatalogName);
    }

    /**
     * Method to set the current schemaName property.
     * 
     * @param theSchemaName
     *            the schemaName to set.
     */
    public void setSchemaName(String theSchemaName)
    {
        assertNotNull(theSchemaName);
        this.schemaName = internalizeString(theSchemaName);
    }

    /**
     * Method to set the current cubeName property.
     * 
     * @param theCubeName
     *            the cubeName to set.
     */
    public void setCubeName(String theCubeName)
    {
        assertNotNull(theCubeName);
        this.cubeName = internalizeString(theCubeName);
    }

    /**
     * Method to set the current dimensionUniqueName property.
     * 
     * @param theDimensionUniqueName
     *            the dimensionUniqueName to set.
     */
    public void setDimensionUniqueName(String theDimensionUniqueName)
    {
        // Unlike catalog, schema and cube, this setter has no null check because the parent names
        // are optional and start as null. Whether null survives internalizeString and a write and
        // read round trip depends on ExternalizeUtil.
        this.dimensionUniqueName = internalizeString(theDimensionUniqueName);
    }

    /**
     * Method to set the current hierarchyUniqueName property.
     * 
     * @param theHierarchyUniqueName
     *            the hierarchyUniqueName to set.
     */
    public void setHierarchyUniqueName(String theHierarchyUniqueName)
    {
        this.hierarchyUniqueName = internalizeString(theHierarchyUniqueName);
    }

    /**
     * Method to set the current levelUniqueName property.
     * 
     * @param theLevelUniqueName
     *            the levelUniqueName to set.
     */
    public void setLevelUniqueName(String theLevelUniqueName)
    {
        this.levelUniqueName = internalizeString(theLevelUniqueName);
    }

    /**
     * Method to set the current dataType property.
     * 
     * @param theDataType
     *            the dataType to set.
     */
    public void setDataType(IDataType theDataType)
    {
        // Data type is required. The null check also guards deexternalize, which passes the
        // decoded type straight here.
        assertNotNull(theDataType);
        this.dataType = theDataType;
    }

    /**
     * Method to set the current units property.
     * 
     * @param theUnits
     *            the units to set.
     */
    public void setUnits(String theUnits)
    {
        this.units = internalizeString(theUnits);
    }

    /**
     * Method to set the current value for the aggregate property.
     * 
     * @param theRegularAggregate
     *            the aggregate to set.
     */
    public void setRegularAggregate(AggregateTypeEnum theRegularAggregate)
    {
        this.regularAggregate = theRegularAggregate;
    }

    public void setSemiAggregate(AggregateTypeEnum theSemiAggregate)
    {
        this.semiAggregate = theSemiAggregate;
    }

    /**
     * Method to set the current value for the list of aggregation rules
     * property.
     * 
     * @param aggregationRules
     *            the aggregateRules to set.
     */
    public void setAggregateRules(IAggregateRule[] aggregationRules)
    {
        this.aggregateRules = aggregationRules;
    }

    /**
     * Set the Display Path for this measure
     * 
     * @param theDisplayPath
     *            the display path
     */
    public void setDisplayPath(String theDisplayPath)
    {
        setDynamicFieldAsString(DISPLAY_PATH, theDisplayPath);
    }

    /**
     * Get the Display path for this Measure
     * 
     * @return the display path
     */
    public String getDisplayPath()
    {
        return getDynamicFieldAsString(DISPLAY_PATH);
    }

    /**
     * Stored as a dynamic field, so it travels with the superclass state and does not add to this
     * class's own externalized fields.
     */
    public void setTimestateAggregatorDimension(String dun)
    {
        setDynamicFieldAsString(TIMESTATE_AGGREGATOR_DIMENSION, dun);
    }

    public String getTimestateAggregatorDimension()
    {
        return getDynamicFieldAsString(TIMESTATE_AGGREGATOR_DIMENSION);
    }

    /**
     * Check if the measure folder flag is set
     * 
     * @return true if this is a folder measure
     */
    public Boolean getMeasureFolder()
    {
        // A missing dynamic field reads as false. The result is autoboxed, so callers never get
        // null even though the return type is Boolean.
        Boolean b = getDynamicFieldAsBoolean(MEASURE_FOLDER);
        if (null != b) {
            return b.booleanValue();
        }
        return false;
    }

    /**
     * Set the measureFolder flag
     * 
     * @param measureFolder
     *            true when this is a measure folder
     */
    public void setMeasureFolder(Boolean measureFolder)
    {
        setDynamicFieldAsBoolean(MEASURE_FOLDER, measureFolder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void externalize(DataOutput output) throws IOException
    {
        // The superclass state must be written first. deexternalize reads the fields back in
        // exactly this order, so both methods must change together.
        super.externalize(output);

        ExternalizeUtil.externalizeString(output, getCatalogName());
        ExternalizeUtil.externalizeString(output, getSchemaName());
        ExternalizeUtil.externalizeString(output, getCubeName());

        ExternalizeUtil.externalizeString(output, getDimensionUniqueName());
        ExternalizeUtil.externalizeString(output, getHierarchyUniqueName());
        ExternalizeUtil.externalizeString(output, getLevelUniqueName());

        ExternalizeUtil.externalizeDataType(output, getDataType());

        ExternalizeUtil.externalizeString(output, getUnits());
        // Writes the enum ordinal, not its name, so the declaration order of AggregateTypeEnum
        // must match between writer and reader. A null aggregate set through the setter fails
        // here.
        output.writeInt(getRegularAggregate().ordinal());
        output.writeInt(getSemiAggregate().ordinal());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deexternalize(DataInput input) throws IOException
    {
        super.deexternalize(input);

        // invoking setter (rather than direct modification) forces
        // internalization of strings and assures proper introp with possible
        // subclass determined state management.
        setCatalogName(ExternalizeUtil.deexternalizeString(input));
        setSchemaName(ExternalizeUtil.deexternalizeString(input));
        setCubeName(ExternalizeUtil.deexternalizeString(input));
        setDimensionUniqueName(ExternalizeUtil.deexternalizeString(input));
        setHierarchyUniqueName(ExternalizeUtil.deexternalizeString(input));
        setLevelUniqueName(ExternalizeUtil.deexternalizeString(input));
        setDataType(ExternalizeUtil.deexternalizeDataType(input));
        setUnits(ExternalizeUtil.deexternalizeString(input));
        // The ordinal is read back through AggregateTypeEnum.valueOf(int), so the enum's constant
        // order is part of the wire format; reordering or inserting constants changes what older
        // streams decode to.
        setRegularAggregate(AggregateTypeEnum.valueOf(input.readInt()));
        setSemiAggregate(AggregateTypeEnum.valueOf(input.readInt()));
        // aggregation rules are not part of the externalized form
        setAggregateRules(null);
    }

    /**
     * Check if the measure is to be hidden
     * 
     * @return true if hidden
     */
    public boolean isHidden()
    {
        Boolean hidden = getDynamicFieldAsBoolean(IS_HIDDEN);
        if (null != hidden) {
            return hidden.booleanValue();
        }
        return false;
    }

    /**
     * Set the hidden value for this measure
     * 
     * @param theIsHidden set Hidden
     */
    public void setHidden(Boolean theIsHidden)
    {
        setDynamicFieldAsBoolean(IS_HIDDEN, theIsHidden);
    }

    /**
     * Method to provide a means by which subclasses can implement their own
     * copying mechanisms in instance <tt>copy()</tt> methods.
     * <p>
     * Implementations of this method in subclasses are expected to call this
     * superclass's copyTo method, then tack on their own voodoo to ensure state
     * copying.
     * 
     * @param theCopy
     *            the target for copying
     */
    public void copyTo(MeasureRecord theCopy)
    {
        super.copyTo(theCopy);
        theCopy.setCatalogName(getCatalogName());
        theCopy.setSchemaName(getSchemaName());
        theCopy.setCubeName(getCubeName());
        theCopy.setDimensionUniqueName(getDimensionUniqueName());
        theCopy.setHierarchyUniqueName(getHierarchyUniqueName());
        theCopy.setLevelUniqueName(getLevelUniqueName());
        // The data type instance is shared between the original and the copy, not duplicated.
        theCopy.setDataType(getDataType());
        theCopy.setUnits(getUnits());
        theCopy.setRegularAggregate(getRegularAggregate());
        theCopy.setSemiAggregate(getSemiAggregate());
        // The array reference is shared, not cloned, so changing an element of the copy's rules
        // also changes this record's rules.
        theCopy.setAggregateRules(getAggregateRules());
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method works in concert with {@link #copyTo(MeasureRecord)}. See the
     * discussion in that method for more information.
     * 
     * @see com.norbevia.xqe.metadata.record.MetadataRecord#copy()
     */
    @Override
    public Object copy()
    {
        MeasureRecord clonedRecord = new MeasureRecord();
        this.copyTo(clonedRecord);

        return clonedRecord;
    }

    /**
     * Method to externalize a list of aggregation rules.
     * 
     * @param output
     *            the output through which the values are to be written.
     * @param aggregationRules
     *            the aggregation rules to externalize.
     * @throws IOException
     *             if there is any problem externalizing the item.
     */
    public static void externalizeAggregateRules(DataOutput output,
        IAggregateRule[] aggregationRules) throws IOException
    {
        // -1 marks a null array so the reader can return null instead of an empty array. Each rule
        // then takes one int ordinal followed by one string, the order deexternalizeAggregateRules
        // reads them.
        if (null == aggregationRules) {
            output.writeInt(-1);
        }
        else {
            output.writeInt(aggregationRules.length);
            for (IAggregateRule rule : aggregationRules) {
                // Writes each rule as its aggregate ordinal followed by its dimension reference. A
                // null entry in the array fails here.
                output.writeInt(rule.getAggregate().ordinal());
                ExternalizeUtil.externalizeString(output, rule.getDimensionRef());
            }
        }
    }

    /**
     * Method to deexternalize a list of aggregation rules.
     * 
     * @param input
     *            the input from which the values are to be read.
     * @return the list of de-externalized aggregate rules
     * @throws IOException
     *             if there is any problem reading the item.
     */
    public static IAggregateRule[] deexternalizeAggregateRules(DataInput input)
        throws IOException
    {
        // A count of -1 stands for a null array, written by externalizeAggregateRules. Any
        // negative value returns null, and 0 yields an empty array, so null and empty stay
        // distinct across the stream.
        int numRules = input.readInt();
        if (numRules < 0) {
            return null;
        }
        List<IAggregateRule> aggregationRules =
            new ArrayList<IAggregateRule>(numRules);
        for (int i = 0; i < numRules; i++) {
            // de-externalize the values.
            AggregateTypeEnum aggrType =
                AggregateTypeEnum.valueOf(input.readInt());
            String dimRef = ExternalizeUtil.deexternalizeString(input);
            AggregateRule rule = new AggregateRule(aggrType, dimRef);

            // Add the value to the list.
            aggregationRules.add(rule);
        }
        return aggregationRules.toArray(new IAggregateRule[aggregationRules
            .size()]);
    }
}
