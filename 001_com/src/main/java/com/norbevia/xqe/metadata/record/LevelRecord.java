package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class is used to carry level metadata. It can be externalized and
 * de-externalized so that level metadata can be exchanged between processes.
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
public class LevelRecord extends MetadataRecord
{

    private static final String ATTRIBUTE_HIERARCHY_NAME = "Base_Attribute_Hierarchy";
    private static final String IS_HIDDEN = "Is_Hidden";
    private static final String IS_NOT_ACCESSIBLE = "Is_Not_Accessible";
    @XMLElement
    private String catalogName = "";

    @XMLElement
    private String schemaName = "";

    @XMLElement
    private String cubeName = "";

    @XMLElement
    private String dimensionUniqueName = "";

    @XMLElement
    private String hierarchyUniqueName = "";

    /**
     * -1 is the value held until a level number is set.
     */
    @XMLElement
    private int levelNumber = -1;

    @XMLElement
    private int cardinality = 0;

    @XMLElement(name = "hasUniqueMemberNames")
    private boolean uniqueMemberNames = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public RecordType getRecordType()
    {
        return RecordType.LEVEL;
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
        // The key is cached on first use. A catalog, schema or cube name set afterwards is not
        // reflected in it, so these names should be set before the key is first requested.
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
     * Method to get the current levelNumber property.
     * 
     * @return the levelNumber.
     */
    public int getLevelNumber()
    {
        return this.levelNumber;
    }

    /**
     * Method to get the current cardinality property.
     * 
     * @return the cardinality.
     */
    public int getCardinality()
    {
        return this.cardinality;
    }

    /**
     * Method to get the current uniqueMemberNames property.
     * 
     * @return the uniqueMemberNames.
     */
    public boolean hasUniqueMemberNames()
    {
        return this.uniqueMemberNames;
    }

    /**
     * Check if the level is to be hidden
     * 
     * @return true if hidden
     */
    public boolean isHidden()
    {
        // Hidden is kept as a dynamic field rather than a declared one. An absent field reads as
        // false, and it is not written by this class's externalize.
        Boolean hidden = getDynamicFieldAsBoolean(IS_HIDDEN);
        if (null != hidden) {
            return hidden.booleanValue();
        }
        return false;
    }

    /**
     * Check if the level is not accessible
     * 
     * @return true if level is not accessible
     */
    public boolean isNotAccessible()
    {
        Boolean b = getDynamicFieldAsBoolean(IS_NOT_ACCESSIBLE);
        if (null != b) {
            return b.booleanValue();
        }
        return false;
    }

    /**
     * Method to set the current catalogName property.
     * 
     * @param theCatalogName
     *            the catalogName to set.
     */
    public void setCatalogName(String theCatalogName)
    {
        // Catalog, schema, cube, dimension and hierarchy names are mandatory here, unlike in
        // MeasureRecord. The setters reject null, and the fields start as empty strings, so these
        // getters never return null.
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
        assertNotNull(theDimensionUniqueName);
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
        assertNotNull(theHierarchyUniqueName);
        this.hierarchyUniqueName = internalizeString(theHierarchyUniqueName);
    }

    /**
     * Method to set the current levelNumber property.
     * 
     * @param theLevelNumber
     *            the levelNumber to set.
     */
    public void setLevelNumber(int theLevelNumber)
    {
        this.levelNumber = theLevelNumber;
    }

    /**
     * Method to set the current cardinality property.
     * 
     * @param theCardinality
     *            the cardinality to set.
     */
    public void setCardinality(int theCardinality)
    {
        this.cardinality = theCardinality;
    }

    /**
     * Method to set the current uniqueMemberNames property.
     * 
     * @param hasUniqueMemberNames
     *            the uniqueMemberNames to set.
     */
    public void setUniqueMemberNames(boolean hasUniqueMemberNames)
    {
        this.uniqueMemberNames = hasUniqueMemberNames;
    }

    /**
     * Set the hidden value for this level
     * 
     * @param theIsHidden
     *            set Hidden
     */
    public void setHidden(Boolean theIsHidden)
    {
        // Takes a Boolean, so null can be passed. What null does to the stored field is decided by
        // setDynamicFieldAsBoolean.
        setDynamicFieldAsBoolean(IS_HIDDEN, theIsHidden);
    }

    /**
     * Set the Not accessible value for this level
     * 
     * @param theIsNotAccessible
     *            set true if not accessible
     */
    public void setNotAccessible(Boolean theIsNotAccessible)
    {
        setDynamicFieldAsBoolean(IS_NOT_ACCESSIBLE, theIsNotAccessible);
    }

    /**
     * Method to get the current attributeHierarchyName property, the name of
     * the attribute hierarchy upon which this level is based. It is stored as a
     * dynamic field.
     * 
     * @return the attributeHierarchyName.
     */
    public String getAttributeHierarchyName()
    {
        return getDynamicFieldAsString(ATTRIBUTE_HIERARCHY_NAME);
    }

    /**
     * Method to set the attributeHierarchyName property, stored as a dynamic
     * field.
     * 
     * @param theAttribHierName
     *            the value to which to set the attribute hierarchy name.
     */
    public void setAttributeHierarchyName(String theAttribHierName)
    {
        setDynamicFieldAsString(ATTRIBUTE_HIERARCHY_NAME, theAttribHierName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void externalize(DataOutput output) throws IOException
    {
        // Superclass state comes first. deexternalize must read the same fields in the same order:
        // three names, two unique names, level number, cardinality, flag.
        super.externalize(output);

        ExternalizeUtil.externalizeString(output, getCatalogName());
        ExternalizeUtil.externalizeString(output, getSchemaName());
        ExternalizeUtil.externalizeString(output, getCubeName());

        ExternalizeUtil.externalizeString(output, getDimensionUniqueName());
        ExternalizeUtil.externalizeString(output, getHierarchyUniqueName());

        output.writeInt(getLevelNumber());
        output.writeInt(getCardinality());
        output.writeBoolean(hasUniqueMemberNames());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deexternalize(DataInput input) throws IOException
    {
        // Must mirror externalize field for field. A mismatch shifts every later read and corrupts
        // the remaining stream.
        super.deexternalize(input);

        // invoking setter (rather than direct modification) forces
        // internalization of strings and assures proper introp with possible
        // subclass determined state management.
        setCatalogName(ExternalizeUtil.deexternalizeString(input));
        setSchemaName(ExternalizeUtil.deexternalizeString(input));
        setCubeName(ExternalizeUtil.deexternalizeString(input));
        setDimensionUniqueName(ExternalizeUtil.deexternalizeString(input));
        setHierarchyUniqueName(ExternalizeUtil.deexternalizeString(input));
        setLevelNumber(input.readInt());
        setCardinality(input.readInt());
        setUniqueMemberNames(input.readBoolean());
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
    public void copyTo(LevelRecord theCopy)
    {
        // The superclass copies its own state first, including dynamic fields such as hidden and
        // attribute hierarchy name, so the copy below only covers fields declared in this class.
        super.copyTo(theCopy);
        theCopy.setCatalogName(getCatalogName());
        theCopy.setSchemaName(getSchemaName());
        theCopy.setCubeName(getCubeName());
        theCopy.setDimensionUniqueName(getDimensionUniqueName());
        theCopy.setHierarchyUniqueName(getHierarchyUniqueName());
        theCopy.setLevelNumber(getLevelNumber());
        theCopy.setCardinality(getCardinality());
        theCopy.setUniqueMemberNames(hasUniqueMemberNames());
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method works in concert with {@link #copyTo(LevelRecord)}. See the
     * discussion in that method for more information.
     * 
     * @see com.norbevia.xqe.metadata.record.MetadataRecord#copy()
     */
    @Override
    public Object copy()
    {
        // The copy is always a plain LevelRecord. A subclass must override copy() to create its
        // own type, then call copyTo.
        LevelRecord clonedRecord = new LevelRecord();
        this.copyTo(clonedRecord);

        return clonedRecord;
    }

}
