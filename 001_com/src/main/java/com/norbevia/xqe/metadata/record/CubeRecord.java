/*
 * Holds a cube's metadata on top of the base record fields: catalog and schema names, a
 * suppression type, three timestamps, a current period and an optimized flag. uniqueKey builds its
 * key from the record type, catalog, schema and unique name on first use, then caches it.
 * externalize and deexternalize handle the base fields first and then these fields in one fixed
 * order, so the two methods must change together. copy fills a fresh record through copyTo, which
 * passes each value through the setters and so through their null checks.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Cube metadata.
 */
@XMLElement
public class CubeRecord extends MetadataRecord
{
    @XMLElement
    private String                         catalogName           = "";
    @XMLElement
    private String                         schemaName            = "";
    /**
     * For XML output this enum is written via name(); it starts as the NULL constant rather than a
     * Java null, so name() never meets a missing value here.
     */
    @XMLElement(callMethod="name")
    private ICube.CubeSuppressionTypeEnum  suppressionType       = ICube.CubeSuppressionTypeEnum.NULL;
    /**
     * The three dates stay null until set, and getCubeRevision depends on which of them are null.
     */
    @XMLElement(callMethod="getString") 
    private DateTimeValue                  createdDate           = null;
    @XMLElement(callMethod="getString")
    private DateTimeValue                  dataUpdateDate        = null;
    @XMLElement(callMethod="getString")
    private DateTimeValue                  schemaUpdateDate      = null;
    @XMLElement
    private String                         currentPeriod         = null;
    /**
     * Defaults to true, so a record is treated as optimized unless a caller or a stream says
     * otherwise.
     */
    @XMLElement
    private boolean                        isOptimized           = true;

    
    
    /** {@inheritDoc} */
    @Override
    public RecordType getRecordType()
    {
        return RecordType.CUBE;
    }
    
    /** {@inheritDoc} */
    @Override
    public MetadataKey uniqueKey()
    {
        // The key is built once from the catalog and schema held at the first call; the setters in
        // this class leave cachedUniqueKey alone, so later name changes are not reflected in it.
        if(null==cachedUniqueKey) {
            final Object keyElements[] = { getRecordType(), getCatalogName(), 
                                           getSchemaName(), getUniqueName() };
            cachedUniqueKey = new MetadataKey(keyElements);
        }
        return cachedUniqueKey;
    }

    // field accessors
    
    public String getCatalogName()
    {
        return catalogName;
    }
    
    public String getSchemaName()
    {
        return schemaName;
    }
    
    public ICube.CubeSuppressionTypeEnum getSuppressionType()
    {
        return this.suppressionType;
    }
    
    public DateTimeValue getCreatedDate()
    {
        return createdDate;
    }
    
    public DateTimeValue getDataUpdateDate()
    {
        return dataUpdateDate;
    }
    
    public DateTimeValue getSchemaUpdateDate()
    {
    	return schemaUpdateDate;
    }
    
    public String getCurrentPeriod()
    {
        return currentPeriod;
    }
    
    public boolean getIsOptimized()
    {
        return isOptimized;
    }
    
    
    /**
     * @return The later of the data and schema update dates; null if there is no data update date.
     */
    public DateTimeValue getCubeRevision()
    {
    	if(dataUpdateDate == null) {
    		return null;
    	}
    	// With a data update date but no schema update date, the data date is the revision on its
    	// own.
    	if(schemaUpdateDate == null) {
    		return dataUpdateDate;
    	}
		// When the data date is strictly later, it wins; on a tie, where compareTo returns 0, the
		// schema date is returned, which holds the same instant.
		if( dataUpdateDate.compareTo( schemaUpdateDate ) > 0 ) {
			return dataUpdateDate;
		}
		else {
			return schemaUpdateDate;
		}
		
    }

    // field modifiers
    
    /**
     * @param theCatalogName new value to set.
     */
    public void setCatalogName( String theCatalogName )
    {
        // Null is rejected here, so deexternalize and copyTo also fail on a null catalog name
        // rather than storing it.
        assertNotNull(theCatalogName);
        catalogName = internalizeString(theCatalogName);
    }
    
    /**
     * @param theSchemaName new value to set.
     */
    public void setSchemaName( String theSchemaName )
    {
        assertNotNull(theSchemaName);
        schemaName = internalizeString(theSchemaName);
    }
    
    /**
     * @param theSuppressionType Suppression type (cube suppressed/unsuppressed)
     */
    public void setSuppressionType(ICube.CubeSuppressionTypeEnum theSuppressionType)
    {
        assertNotNull(theSuppressionType);
        this.suppressionType = theSuppressionType;
    }
    
    /**
     * @param theCreatedDate new value to set.
     */
    public void setCreatedDate( DateTimeValue theCreatedDate )
    {
        this.createdDate = theCreatedDate;
    }
    
    /**
     * @param theDataUpdateDate new value to set.
     */
    public void setDataUpdateDate( DateTimeValue theDataUpdateDate )
    {
        this.dataUpdateDate = theDataUpdateDate;
    }
    
    /**
     * @param theSchemaUpdateDate new value to set.
     */
    public void setSchemaUpdateDate( DateTimeValue theSchemaUpdateDate )
    {
        this.schemaUpdateDate = theSchemaUpdateDate;
    }
    
    /**
     * @param theCurrentPeriod new value to set.
     */
    public void setCurrentPeriod( String theCurrentPeriod )
    {
        this.currentPeriod = theCurrentPeriod;
    }
    
    /**
     * @param optimized new value to set.
     */
    public void setIsOptimized(boolean optimized)
    {
        this.isOptimized = optimized;
    }

    // externalization
    
    /** {@inheritDoc} */
    @Override
    public void externalize(DataOutput output)
        throws IOException
    {
        super.externalize(output);
        
        ExternalizeUtil.externalizeString(output, getCatalogName());
        ExternalizeUtil.externalizeString(output, getSchemaName());
        // The enum is written by constant name; renaming a constant breaks reading previously
        // written data, because valueOf on read throws IllegalArgumentException for an unknown
        // name.
        String suppressionTypeName = getSuppressionType().name();
        ExternalizeUtil.externalizeString(output, suppressionTypeName);

        // Dates go out as generic values, which may be null; deexternalize casts each one back to
        // DateTimeValue in the same order.
        ExternalizeUtil.externalizeValue(output, getCreatedDate());
        ExternalizeUtil.externalizeValue(output, getDataUpdateDate());
        ExternalizeUtil.externalizeValue(output, getSchemaUpdateDate());
        
        ExternalizeUtil.externalizeString(output, getCurrentPeriod());
        
        // The flag comes last, so readBoolean in deexternalize must also stay last.
        output.writeBoolean(getIsOptimized());
    }
    
    /** {@inheritDoc} */
    @Override
    public void deexternalize(DataInput input)
        throws IOException
    {
        // The base class reads its fields first, mirroring externalize; any change to the order on
        // one side misaligns every field after it.
        super.deexternalize(input);

        setCatalogName(ExternalizeUtil.deexternalizeString(input));
        setSchemaName(ExternalizeUtil.deexternalizeString(input));
        String suppressionTypeName = ExternalizeUtil.deexternalizeString(input);
        // A name missing from CubeSuppressionTypeEnum makes valueOf throw, so a stream written
        // with a different set of constants cannot be read.
        setSuppressionType(ICube.CubeSuppressionTypeEnum.valueOf(suppressionTypeName));

        setCreatedDate((DateTimeValue)ExternalizeUtil.deexternalizeValue(input));
        setDataUpdateDate((DateTimeValue)ExternalizeUtil.deexternalizeValue(input));
        setSchemaUpdateDate((DateTimeValue)ExternalizeUtil.deexternalizeValue(input));
            
        setCurrentPeriod(ExternalizeUtil.deexternalizeString(input));
        
        setIsOptimized(input.readBoolean());
    }
    
    // copy operations
    
    /**
     * Copies the receiver's value into the given object.
     * @param theCopy Object to receive the copy.
     */
    public void copyTo(CubeRecord theCopy)
    {
        // The base class copies its own fields before this class copies its fields.
        super.copyTo(theCopy);

        theCopy.setCatalogName(getCatalogName());
        theCopy.setSchemaName(getSchemaName());
        theCopy.setSuppressionType(getSuppressionType());
        // Each setter stores the reference it is given, so the copy shares the same DateTimeValue
        // instances as the receiver.
        theCopy.setCreatedDate(getCreatedDate());
        theCopy.setDataUpdateDate(getDataUpdateDate());
        theCopy.setSchemaUpdateDate(getSchemaUpdateDate());
        theCopy.setCurrentPeriod(getCurrentPeriod());
        theCopy.setIsOptimized(getIsOptimized());
    }
    
    /**
     * Create a copy of the receiver.
     * @return Copy.
     */
    @Override
    public Object copy()
    {
        // The new record starts with the field defaults, and copyTo then overwrites each of them.
        CubeRecord clonedRecord = new CubeRecord();
        copyTo(clonedRecord);
        
        return clonedRecord;
    }
    
}
