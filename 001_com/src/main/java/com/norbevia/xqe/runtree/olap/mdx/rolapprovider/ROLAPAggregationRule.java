/*
 * Carries an aggregation rule as an aggregate type plus an optional array of dimension references,
 * both fixed at construction. These two values are read through getAggregate, getDimensionRefs and
 * getDimensionRef, and toString prints both. The remaining IMetadata methods return null, false or
 * 0, or do nothing. As a result the rule has no name, caption, parent or connection, and it
 * reports itself as neither accessible nor visible.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/*
 * <aggregate-rule><dimension-ref name="50D31EA7E23F4792B0AEF703B2C132A0" /><dimension-ref name="[CUBE]820BA99679C14F7482A5BC7FA6D4D813" /></aggregate-rule>
 * <aggregate-rule><dimension-ref name="50D31EA7E23F4792B0AEF703B2C132A0" /></aggregate-rule>
 * <aggregate-rule><aggregate>Average</aggregate></aggregate-rule>
 * <aggregate-rule><aggregate>Deviation</aggregate></aggregate-rule>
 * <aggregate-rule><aggregate>AverageOfChildren</aggregate></aggregate-rule>
 * <aggregate-rule><aggregate>TotalOfChildren</aggregate></aggregate-rule>
 * 
 */
public class ROLAPAggregationRule implements IAggregateRule
{
    /**
     * UNKNOWN only initializes the field, because the sole constructor always overwrites it with
     * the given type, which may be null.
     */
    private AggregateTypeEnum aggregate = AggregateTypeEnum.UNKNOWN;
    private final String[] dimensionRefs;
    
    /**
     * Stores the array reference exactly as given; a null or empty array is accepted, and
     * getDimensionRef handles both cases.
     */
    public ROLAPAggregationRule(AggregateTypeEnum aggrType, String[] dimRefs)
    {
        this.aggregate = aggrType;
        this.dimensionRefs = dimRefs;
    }
    
    /**
     * Returns the stored array itself, so any change a caller makes to it shows up in this rule.
     */
    public String[] getDimensionRefs()
    {
        return dimensionRefs;
    }
    
    public AggregateTypeEnum getAggregate()
    {
        return aggregate;
    }
    
    /**
     * Yields only the first reference, so for refs {"A","B"} it returns "A"; it returns null for a
     * null or zero-length array.
     */
    public String getDimensionRef()
    {
        if (dimensionRefs != null && dimensionRefs.length > 0) 
        {
            return dimensionRefs[0];
        }
        return null;
    }
    
    @Override
    public Set<String> getAvailableProperties() 
    {
        return null;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() 
    {
        return null;
    }

    @Override
    public String getCaption() 
    {
        return null;
    }

    @Override
    public List<IMetadata> getChildMetadataObjects() 
    {
        return null;
    }

    @Override
    public MetadataConnection getConnection() 
    {
        return null;
    }

    @Override
    public IDataType getDataType() 
    {
        return null;
    }

    @Override
    public String getDescription() 
    {
        return null;
    }

    @Override
    public String getScreenTip() 
    {
        return null;
    }

    @Override
    public MetadataType getObjectType() 
    {
        return null;
    }

    @Override
    public IMetadata getParentObject() 
    {
        return null;
    }

    @Override
    public Object getProperty(String propertyName) 
    {
        return null;
    }

    @Override
    public String getUniqueID() 
    {
        return null;
    }

    @Override
    public String getUniqueName() 
    {
        return null;
    }

    @Override
    public String getV5UniqueName() 
    {
        return null;
    }

    @Override
    public String getID() 
    {
        return null;
    }

    @Override
    public boolean hasChildMetadataObjects() 
    {
        return false;
    }

    @Override
    public boolean isDMR() 
    {
        return false;
    }

    @Override
    public boolean isMFW() 
    {
        return false;
    }

    /**
     * Every rule compares equal to any other object, because 0 is returned without inspecting
     * other.
     */
    @Override
    public int compareTo(Object other) 
    {
        return 0;
    }

    @Override
    public String getName() 
    {
        return null;
    }

    @Override
	public String toString()
	{
		// Arrays.toString renders a null array as "null", so this works even when no dimension
		// refs were given.
		return "ROLAPAggreggationRule - AggType: " + aggregate + ", Dimensions: " + Arrays.toString(dimensionRefs);
	}

	@Override
	public IMetadata getParentObjectSkipFolders() 
	{
		return null;
	}

	@Override
	public boolean isAccessible() 
	{
		return false;
	}

	/**
	 * The parent is discarded, so getParentObject still returns null afterwards.
	 */
	@Override
	public void setParentMetadataObject(IMetadata parent) 
	{
	}

	@Override
	public IMultiRequestHandle[] getHandles() 
	{
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() 
	{
		return null;
	}

	@Override
	public boolean isHidden() 
	{
		return false;
	}

	/**
	 * Returns false whatever inShortcut is.
	 */
	@Override
	public boolean isVisible(boolean inShortcut) 
	{
		return false;
	}
}
