/*
 * Presents a cached member as an IMember without loading the full member object. It holds only a
 * data context, a metadata cache key built from the numeric member key, and the level resolved
 * from a level index. Name, caption, unique name, parent unique name, business key and any named
 * property are read from one properties map. That map is fetched from the context's member cache
 * on the first such read and reused afterwards. Dimension and hierarchy come from the level, and
 * the V5 unique name is derived once from the level and unique name. Most other members return
 * fixed values such as null, zero, false or this.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * A proxy class to defer the heavy weight lifting of getMember() until absolutely necessary
 * but still provide the implementation for as much of IMetadata and IMember as possible
 * 
 */
public class MemberProxy implements IMember {
	/**
	 * Source of both the level lookup at construction and the cached member properties map read on
	 * the first property access.
	 */
	private XDataContext context;
	/**
	 * Built once from the member key and passed unchanged to getCachedMemberProperties whenever
	 * the properties map has not yet been loaded.
	 */
	private ICacheKey cacheKey;
	private ILevel level;
	/**
	 * Null until the first property read; once set it is never reloaded, so every later getter
	 * reads the same map instance.
	 */
	private Map<String, Object> properties;///< cache the properties map to minimize the number of times we have to go to the member cache.
	/**
	 * Stays null until getV5UniqueName first runs; if the generator returns null, the name is
	 * computed again on the next call.
	 */
	protected String v5UniqueName;
	
	/**
	 * Only the level is resolved here; no member property is fetched until a getter that needs one
	 * runs.
	 */
	public MemberProxy(final XDataContext dataContext, final long memberKey, final int levelIndex ) {
		context = dataContext;
		cacheKey = new MetadataCacheKey(memberKey);
		level = context.getLevel(levelIndex);
	}
	
	/**
	 * Synchronized so the null check and the assignment of the map happen under this object's
	 * lock, letting concurrent first readers share one fetch. A CacheException is rethrown wrapped
	 * in XQERuntimeException, and properties stays null so the next call tries again. A name with
	 * no entry in the map yields null, following the Map.get contract.
	 */
	private synchronized Object retrievePropValueFromCache( final String propName) {
		try {
			if ( properties == null ){
				properties = context.getCachedMemberProperties(cacheKey);
			}
			return this.properties.get(propName);
		} catch (CacheException e) {
			throw new XQERuntimeException( e );
		}		
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getAggregateRules()
	 */
	@Override
	public IAggregateRule[] getAggregateRules() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getBusinessKey()
	 */
	@Override
	public Object getBusinessKey() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getBusinessKeyValue()
	 */
	@Override
	public Value getBusinessKeyValue() {
		// The value stored under "BK" is cast to Value, so an entry of another type throws
		// ClassCastException here.
		return (Value) this.retrievePropValueFromCache("BK");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getCaption()
	 */
	@Override
	public String getCaption() {
		return (String)this.retrievePropValueFromCache("MEMBER_CAPTION");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getCaptionValue()
	 */
	@Override
	public Value getCaptionValue() {
		// A new string value is built on each call, so the proxy keeps no reference to what
		// callers receive.
		Value v = DataValueFactory.createStringValue();
		v.set( this.getCaption() );
		return v;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getChildIndex(com.norbevia.xqe.metadata.IMember)
	 */
	@Override
	public int getChildIndex(IMember child) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getChildMember(java.lang.String)
	 */
	@Override
	public IMember getChildMember(String name) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getChildMembers()
	 */
	@Override
	public IMember[] getChildMembers() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getChildren()
	 */
	@Override
	public List<IMember> getChildren() {
		return null;
	}

	public List<IMember> getChildren(int startIndex, int count) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getChildrenCardinality()
	 */
	@Override
	public int getChildrenCardinality() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getDataMember()
	 */
	@Override
	public IMember getDataMember() {
		// The proxy acts as its own data member.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getDimension()
	 */
	@Override
	public IDimension getDimension() {
		// Dimension and hierarchy both come from the level fixed at construction, so neither
		// causes a cache read.
		return this.level.getDimension();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getHierarchy()
	 */
	@Override
	public IHierarchy getHierarchy() {
		return this.level.getHierarchy();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getLevel()
	 */
	@Override
	public ILevel getLevel() {
		return this.level;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getNumberOfParents()
	 */
	@Override
	public int getNumberOfParents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getParent()
	 */
	@Override
	public IMember getParent() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getParentLevelNumber()
	 */
	@Override
	public int getParentLevelNumber() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getParentObjectUniqueName()
	 */
	@Override
	public String getParentObjectUniqueName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getRegularAggregate()
	 */
	@Override
	public AggregateTypeEnum getRegularAggregate() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getRollupType()
	 */
	@Override
	public RollupTypeEnum getRollupType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getSemiAggregate()
	 */
	@Override
	public AggregateTypeEnum getSemiAggregate() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getSiblings(boolean)
	 */
	@Override
	public IMember[] getSiblings(boolean includeSelf) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getType()
	 */
	@Override
	public MemberTypeEnum getType() {
		// Always REGULAR, which matches every calculated-member flag below returning false.
		return MemberTypeEnum.REGULAR;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getUniqueName()
	 */
	@Override
	public String getUniqueName() {
		// Also the input to compareTo and to the V5 unique name, so calling either one can trigger
		// the first properties fetch.
		return (String)this.retrievePropValueFromCache("MEMBER_UNIQUE_NAME");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isCalculatedMember()
	 */
	@Override
	public boolean isCalculatedMember() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isExtendedCalculatedMember()
	 */
	@Override
	public boolean isExtendedCalculatedMember() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isExtendedCalculatedMemberTypeChildRef()
	 */
	@Override
	public boolean isExtendedCalculatedMemberTypeChildRef() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isExtendedCalculatedMemberWithFormula()
	 */
	@Override
	public boolean isExtendedCalculatedMemberWithFormula() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isProviderDefaultMember()
	 */
	@Override
	public boolean isProviderDefaultMember() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isContextMember()
	 */
	@Override
	public boolean isContextMember() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isMeasure()
	 */
	@Override
	public boolean isMeasure() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isRelational()
	 */
	@Override
	public boolean isRelational() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isSuppressed()
	 */
	@Override
	public boolean isSuppressed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#isMetadata()
	 */
	@Override
	public boolean isMetadata() {
		// Reports true although most IMetadata navigation methods here return null.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#release()
	 */
	@Override
	public void release() {
		// nothing to release
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getName()
	 */
	@Override
	public String getName() {
		return (String)this.retrievePropValueFromCache("MEMBER_NAME");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getParentUniqueName()
	 */
	@Override
	public String getParentUniqueName() {
		return (String)this.retrievePropValueFromCache("PARENT_UNIQUE_NAME");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getV5UniqueName()
	 */
	@Override
	public String getV5UniqueName() {
		// Unlike the properties map, this check is not under a lock, so two threads calling it for
		// the first time may each compute and store the name.
		if(v5UniqueName == null){
			// Needs both the level and the unique name, so the first call also loads the
			// properties map if no getter has done so yet.
			v5UniqueName =  UniqueNameGenerator.createMemberV5UniqueName(this.getLevel(), this.getUniqueName()); 
		}
		
		return v5UniqueName;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getID()
	 */
	@Override
	public String getID() {
		// The ID is the same string as the V5 unique name, including its lazy computation.
		return this.getV5UniqueName(); 
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object other) {
		// Any object that is not an IMember is ordered after this proxy: the method returns -1
		// without reading any property.
		if(!(other instanceof IMember)) {
			return -1;
		}
		CompareToBuilder ctb = new CompareToBuilder();
		// CompareToBuilder compares the two unique-name strings with String.compareTo and treats
		// null as smaller than any string. For example, "[A].[x]" against "[A].[y]" gives a
		// negative result.
		ctb.append(this.getUniqueName(),((IMetadata)other).getUniqueName());
		return ctb.toComparison();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getAvailableProperties()
	 */
	@Override
	public Set<String> getAvailableProperties() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getBeanPropertySupport()
	 */
	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getChildMetadataObjects()
	 */
	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getConnection()
	 */
	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getDataType()
	 */
	@Override
	public IDataType getDataType() {
		// Reports the generic member data type from the factory rather than a type read from the
		// cache.
		return DataTypeFactory.getMemberType();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getDescription()
	 */
	@Override
	public String getDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getScreenTip()
	 */
	@Override
	public String getScreenTip() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getObjectType()
	 */
	@Override
	public MetadataType getObjectType() {
		return MetadataType.MEMBER;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getParentObject()
	 */
	@Override
	public IMetadata getParentObject() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String propertyName) {
		// Any property name goes through the same lazily loaded map, so this call may be the one
		// that fetches it.
		return retrievePropValueFromCache(propertyName);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getUniqueID()
	 */
	@Override
	public String getUniqueID() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#hasChildMetadataObjects()
	 */
	@Override
	public boolean hasChildMetadataObjects() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#copyFrom(com.norbevia.xqe.data.values.IValue)
	 */
	@Override
	public void copyFrom(IValue iValue) {
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#fastHash()
	 */
	@Override
	public int fastHash() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#hashKey()
	 */
	@Override
	public Object hashKey() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#hashKey(com.ibm.icu.text.Collator)
	 */
	@Override
	public Object hashKey(Collator col) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#isNull()
	 */
	@Override
	public boolean isNull() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#isPrimitive()
	 */
	@Override
	public boolean isPrimitive() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#isResultSet()
	 */
	@Override
	public boolean isResultSet() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#setNull()
	 */
	@Override
	public void setNull() {
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#sizeOf()
	 */
	@Override
	public int sizeOf() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#toXML(com.norbevia.xqe.util.xml.XMLWriter)
	 */
	@Override
	public void toXML(XMLWriter xmlWriter) {
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.values.IValue#toJSON()
	 */
	@Override
	public Object toJSON() {
		// Callers that serialise values to JSON must not pass this proxy, because the call always
		// throws.
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#copy()
	 */
	@Override
	public Object copy() {
		// Returns the same instance, so a "copy" shares the loaded properties map and the cached
		// V5 name.
		return this;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
	public boolean isDataBaseCalculation() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public String getV5MUN() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isVisible(boolean inShortcut) {
		return false;
	}
}
