/*
 * Represents one OLAP cube: it keeps the catalog name and the schema and data update times, owns
 * its dimensions as children, and turns member records from a dimensional data provider into
 * cached member objects. fetchMembers finds the provider through the connection spec parameter
 * providerType and asks it for members matching a unique name and tree operations. It passes each
 * record to getMemberFromRecord, which resolves dimension, hierarchy and level and builds an
 * OlapMeasure or an OlapMember. The measure and time dimensions are found lazily and cached, and
 * both decode methods clear those caches. Encoding extends the base class layout with the catalog
 * name and the two timestamps.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;
import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.IMeasureRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;
import com.ibm.cognos.aurora.core.util.SoftReferenceCache;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModel;
import com.ibm.norbevia.aurora.qls.query.QueryContext;
import com.ibm.cognos.aurora.qls.query.provider.Restrictions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.dom4j.Element;

public final class OlapCube extends AbstractOlapMetadata implements IOlapCube
{
	public OlapCube(IOlapModel model)
	{
		super(model, null);
	}
	public EPhysicalMetadataType getType()
	{
		return EPhysicalMetadataType.OLAP_CUBE;
	}
	public String getCatalogName()
	{
		return mCatalogName;
	}
	public void setCatalogName(String catalogName)
	{
		mCatalogName = catalogName;
	}
    public Date getLastSchemaUpdate()
    {
        return mLastSchemaUpdate;
    }
    public void setLastSchemaUpdate(Date lastSchemaUpdate)
    {
        mLastSchemaUpdate = lastSchemaUpdate;
    }
    public Date getLastDataUpdate()
    {
        return mLastDataUpdate;
    }
    public void setLastDataUpdate(Date lastDataUpdate)
    {
        mLastDataUpdate = lastDataUpdate;
    }
    public List<IOlapDimension> getDimensions()
	{
		return getChildren(EPhysicalMetadataType.OLAP_DIMENSION, IOlapDimension.class);
	}
	public IOlapDimension findDimension(String dimensionUniqueName)
	{
		// This is a linear scan in which the first dimension with an equal unique name wins. When
		// none matches it returns null, which getMemberFromRecord turns into a dimension-not-found
		// exception.
		for(IOlapDimension dim : getDimensions())
		{
			if(dim.getUniqueName().equals(dimensionUniqueName))
			{
				return dim;
			}
		}
		return null;
	}
	public void addDimension(IOlapDimension dim)
	{
		addChild(dim);
	}
    public IOlapDimension getMeasureDimension()
    {
		// The cache stays null when no dimension is a measure dimension, so in that case every
		// call scans the dimensions again.
		if(null == mCachedMeasureDim)
		{
		    //DO NOT USE findDimension overhead here, no reasons to
		    //pay the price to compare names when we have a simple boolean
		    for(IOlapDimension dim : getDimensions())
		    {
				if(dim.isMeasureDimension())
				{
				    mCachedMeasureDim = dim;
				    break;
				}
			}
		    //NOTE: It is legal for models to have a NULL measure dimension
		}
		return mCachedMeasureDim;
    }
    public IOlapDimension getTimeDimension()
    {
		// Unlike the measure dimension, a missing time dimension is an error: if the scan finds
		// nothing, an exception is thrown and nothing is cached, so the next call scans again.
		if(null == mCachedTimeDim)
		{
		    for(IOlapDimension dim : getDimensions())
		    {
				if(dim.isTimeDimension())
				{
				    mCachedTimeDim = dim;
				    break;
				}
			}
		    if(null == mCachedTimeDim)
		    {
		        throw new QLSRuntimeException(QLSMessageKeys.MOD_TimeDimensionNotKnown);
		    }
		}
		return mCachedTimeDim;
    }
	public List<IOlapMember> fetchMembers(String memberUniqueName, EnumSet<ETreeOp> treeOps)
	{
		// The provider is chosen by the providerType parameter of the data source's connection
		// spec and cast to a dimensional provider. fetchMeasureRecord repeats the same lookup.
		IQueryLogicalStorage qls = ((AbstractPhysicalModel)getModel()).getQLS();
		IProviderManager providerMan = qls.getProviderManager();

		IDataSource dataSource = getModel().getDataSource();
        IConnectionSpec connSpec = dataSource.getConnectionSpec();

        String providerType = connSpec.getParameterStringValue("providerType");
        IDimensionalDataProvider provider = (IDimensionalDataProvider)providerMan.getDataProvider(providerType);
		
        // The restrictions scope the provider query to this cube within its catalog, to the given
        // member unique name and to the requested tree operations.
        IRestrictions restrictions = new Restrictions();
        restrictions.put("CATALOG_NAME", getCatalogName());
        restrictions.put("CUBE_NAME", getName());
        restrictions.put("MEMBER_UNIQUE_NAME", memberUniqueName);
        restrictions.put("TREEOPS", treeOps);
        
		// A new query context carries the current local session and the model's locale. It is
		// terminated in the finally block whether discovery returns or throws.
		QueryContext queryContext = new QueryContext(LocalSessionContext.get());
        queryContext.setContentLocale(getModel().getLocale().toLocale());
		try
		{
			List<IMemberRecord> records = provider.discoverMembers(dataSource, restrictions, queryContext);
	
			// The result keeps the provider's record order. Records whose unique name is already
			// cached yield the cached object instead of a new one.
			List<IOlapMember> result = new ArrayList<IOlapMember>(records.size());
		
			for(IMemberRecord rec : records)
			{
				result.add(getMemberFromRecord(rec));
			}
			return result;
		}
		finally
		{
			queryContext.terminate();
		}
	}
	public void populateFromRecord(ICubeRecord record)
	{
		// The cube name fills the internal name, the name and the unique name alike, so after
		// population those three are equal for a cube.
		setInternalName(record.getCubeName());
		setName(record.getCubeName());
		setUniqueName(record.getCubeName());
		setCaption(record.getCaption());
		setCatalogName(record.getCatalogName());
		setLastDataUpdate(record.getLastDataUpdate());
		setLastSchemaUpdate(record.getLastSchemaUpdate());
	}
    protected void encodePropertiesElement(Element elem, EncoderContext ctx)
    {
        super.encodePropertiesElement(elem, ctx);
		if(null != mCatalogName)
		{
			elem.addElement("catalogName").setText(mCatalogName);
		}
		// timestamps are left out when stable test output is requested
		boolean stableTestOut = Boolean.TRUE.equals(ctx.get("stableTestOutput"));
		if(!stableTestOut)
		{
			if(null != mLastSchemaUpdate)
			{
				elem.addElement("lastSchemaUpdate").setText(ValueFactory.createTimestamp(mLastSchemaUpdate).stringValue());
			}
			if(null != mLastDataUpdate)
			{
				elem.addElement("lastDataUpdate").setText(ValueFactory.createTimestamp(mLastDataUpdate).stringValue());
			}
		}
	}
    protected void decodePropertiesElement(Element elem, EncoderContext ctx)
    {
		super.decodePropertiesElement(elem, ctx);
		// The cached measure and time dimensions are dropped because decoding can replace what
		// they were found from. The getters rebuild them on their next call.
		mCachedMeasureDim = null;
		mCachedTimeDim = null;
		Element propElem;
		if((propElem = elem.element("catalogName")) != null)
		{
			mCatalogName = propElem.getText();
		}
		else
		{
			mCatalogName = null;
		}
		if((propElem = elem.element("lastSchemaUpdate")) != null)
		{
		    TimestampValue ts = ValueFactory.createTimestamp();
		    // The text is parsed through a timestamp value. If it yields no date, decoding fails
		    // and reports the offending text, instead of storing null as if the element were
		    // absent.
		    ts.assignFrom(propElem.getText());
			mLastSchemaUpdate = ts.dateValue();
			if(null == mLastSchemaUpdate)
			{
                throw new QLSRuntimeException(QLSMessageKeys.MOD_UnableToParseTimeStamp, propElem.getText());
			}
		}
		else
		{
			mLastSchemaUpdate = null;
		}
		if((propElem = elem.element("lastDataUpdate")) != null)
		{
            TimestampValue ts = ValueFactory.createTimestamp();
            ts.assignFrom(propElem.getText());
			mLastDataUpdate = ts.dateValue();
            if(null == mLastDataUpdate)
            {
                throw new QLSRuntimeException(QLSMessageKeys.MOD_UnableToParseTimeStamp, propElem.getText());
            }
		}
		else
		{
			mLastDataUpdate = null;
		}
	}
    protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException
    {
		super.encodePropertiesBinary(out, ctx);
		if(null != mCatalogName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mCatalogName);
		}
		else
		{
			out.writeBoolean(false);
		}
		// Dates travel as epoch milliseconds, so a binary round trip keeps the exact instant. The
		// XML form goes through the timestamp value's string form instead.
		if(null != mLastSchemaUpdate)
		{
			out.writeBoolean(true);
			out.writeLong(mLastSchemaUpdate.getTime());
		}
		else
		{
			out.writeBoolean(false);
		}
		if(null != mLastDataUpdate)
		{
			out.writeBoolean(true);
			out.writeLong(mLastDataUpdate.getTime());
		}
		else
		{
			out.writeBoolean(false);
		}
	}
    protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException
    {
		super.decodePropertiesBinary(in, ctx);
		// After the base fields, the read order (catalog name, schema update, data update) must
		// mirror encodePropertiesBinary.
		mCachedMeasureDim = null;
		mCachedTimeDim = null;
		if(in.readBoolean())
		{
			mCatalogName = EncodeUtil.readString(in);
		}
		else
		{
			mCatalogName = null;
		}
		if(in.readBoolean())
		{
			mLastSchemaUpdate = new Date(in.readLong());
		}
		else
		{
			mLastSchemaUpdate = null;
		}
		if(in.readBoolean())
		{
			mLastDataUpdate = new Date(in.readLong());
		}
		else
		{
			mLastDataUpdate = null;
		}
	}
	public IOlapMember getMemberFromRecord(IMemberRecord record)
	{
	    IOlapMember result = null;
        // The lock is held only for the cache lookup and the store, so the provider call for a
        // measure runs outside it. Two threads missing on the same name may both build a member,
        // and the later store wins.
        synchronized(mMemberCache)
        {
            result = mMemberCache.get(record.getUniqueName());
        }
        if(null != result)
		{
			return result;
		}

		IOlapDimension dimension = findDimension(record.getDimensionUniqueName());
		if(null == dimension)
		{
            throw new QLSRuntimeException(QLSMessageKeys.MOD_DimensionNotFound, record.getDimensionUniqueName());
        }
		IOlapHierarchy hierarchy = dimension.findHierarchy(record.getHierarchyUniqueName());
		if(null == hierarchy)
		{
            throw new QLSRuntimeException(QLSMessageKeys.MOD_HierarchyNotFound, record.getHierarchyUniqueName());
		}
		// The record's level number is used directly as an index into the hierarchy's level list,
		// so levels must be listed in level-number order starting at zero. A number outside the
		// list throws IndexOutOfBoundsException.
		IOlapLevel level = hierarchy.getLevels().get(record.getLevelNumber()); 
		if(dimension.isMeasureDimension())
		{
			// A measure is filled twice: first from the member record, then from a separate
			// measure record. Fetching that record costs one extra provider discovery call for
			// each uncached measure.
			OlapMeasure measure = new OlapMeasure(getOlapModel(), level);
			measure.populateFromRecord(record);
			measure.populateFromRecord(fetchMeasureRecord(record.getUniqueName()));
			result = measure;
		}
		else
		{
			OlapMember member = new OlapMember(getOlapModel(), level); 
			member.populateFromRecord(record);
			result = member;
		}
        synchronized(mMemberCache)
        {
            mMemberCache.put(result.getUniqueName(), result);
		}
		return result;
	}
	private IMeasureRecord fetchMeasureRecord(String measureUniqueName)
	{
		IQueryLogicalStorage qls = ((AbstractPhysicalModel)getModel()).getQLS();
		IProviderManager providerMan = qls.getProviderManager();

		IDataSource dataSource = getModel().getDataSource();
        IConnectionSpec connSpec = dataSource.getConnectionSpec();

        String providerType = connSpec.getParameterStringValue("providerType");
        IDimensionalDataProvider provider = (IDimensionalDataProvider)providerMan.getDataProvider(providerType);

        IRestrictions restrictions = new Restrictions();
        restrictions.put("CATALOG_NAME", getCatalogName());
        restrictions.put("CUBE_NAME", getName());
        restrictions.put("MEASURE_UNIQUE_NAME", measureUniqueName);
        
		QueryContext queryContext = new QueryContext(LocalSessionContext.get());
        queryContext.setContentLocale(getModel().getLocale().toLocale());
		try
		{
			List<IMeasureRecord> records = provider.discoverMeasures(dataSource, restrictions, queryContext);
		
			// Exactly one record must come back for a measure unique name. Zero or several records
			// raise an error carrying the expected count 1 and the actual count, for example 1 and
			// 2.
			if(records.size() != 1)
			{
                throw new QLSRuntimeException(QLSMessageKeys.MOD_WrongRecordSize, XQEIntegerPool.getInteger(1), XQEIntegerPool.getInteger(records.size()));
            }
			return records.get(0);
		}
		finally
		{
			queryContext.terminate();
		}
	}
	
	private String mCatalogName;

	/**
	 * These volatile fields let a value set or lazily cached on one thread be read on another
	 * without locking.
	 */
	private volatile Date mLastSchemaUpdate;
	private volatile Date mLastDataUpdate;
	private volatile IOlapDimension mCachedMeasureDim;
	private volatile IOlapDimension mCachedTimeDim;
	/**
	 * Holds the members built by getMemberFromRecord, keyed by unique name. Access is guarded by
	 * synchronizing on the cache object itself.
	 */
	private final SoftReferenceCache<String, IOlapMember> mMemberCache = new SoftReferenceCache<String, IOlapMember>();
}
