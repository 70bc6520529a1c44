/*
 * Represents a single member of the metadata tree that belongs either to a hierarchy or to a
 * level, and it also acts as a metadata-typed value through the IValue methods. When the hierarchy
 * field is set it takes precedence: connection, parent object and dimension are looked up through
 * it first, and the member counts as calculated. Otherwise the level is used, and when neither is
 * set those lookups return null. The member has no parent or children, and one unique id serves as
 * its ID, its unique name and the basis of its value hash key.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MoserMember extends MoserBaseMetadata implements IMember
{
	/**
	 * Owning level; it is used for connection, parent and dimension only when hier is null, and
	 * getLevel returns it as held.
	 */
	protected MoserLevel level;
	protected String expr ;
	/**
	 * Returned by both getV5UniqueName and getV5MUN.
	 */
	protected String v5UniqueName ;
	protected String uniqueId ;
	protected String caption ;
	/**
	 * When set, this marks the member as calculated and takes precedence over level in each
	 * parent-based lookup. getHierarchy returns only this field, so a member that belongs to a
	 * level reports no hierarchy.
	 */
	protected MoserHierarchy hier ;
	/**
	 * Query item this member belongs to, exposed through getOwnerQueryItem.
	 */
	protected MoserQueryItem ownerQueryItem;

	public MoserMember(long id, String n)
	{
		super(id,n,-1);
		objectType = MetadataType.MEMBER ;
	}

	@Override
	public String getCaption()
	{
		// An explicit caption overrides the caption kept by the base class.
		if (caption != null)
		{
			return caption;
		}
		return super.getCaption();
	}

	@Override
	public Set<String> getAvailableProperties() {
		return Collections.emptySet() ;
	}

	@Override
	public Object getProperty(String propertyName) {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return MemberType.MEMBERTYPE;
	}

	@Override
	public MetadataConnection getConnection() {
		// Checks the hierarchy first, then the level, and returns null when neither is set.
		if (this.hier != null ) {
			return this.hier.getConnection() ;
		} else if ( this.level != null) {
			return this.level.getConnection() ;
		}
		return null ;
	}

	@Override
	public IMetadata getParentObject() {
		if ( this.hier != null ) {
			return this.hier ;
		}
		// Returns null when neither parent has been set.
		return this.level ;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return this.getChildMetadataObjects() ;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return Collections.emptyList() ;
	}

	@Override
	public String getV5UniqueName() {
		return this.v5UniqueName ;
	}

	@Override
	public String getID() {
		return this.getUniqueID() ;
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return false ;
	}

	@Override
	public String getDescription() {
		return this.getName() ;
	}

	@Override
	public String getUniqueID() {
		return this.uniqueId ;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return new BeanPropertySupport(MoserMember.class);
	}

	@Override
	public boolean isDMR() {
		return true ;
	}

	@Override
	public boolean isMFW() {
		return false ;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return this.getParentObject() ;
	}

	@Override
	public boolean isAccessible() {
		return true ;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		// A member's parent cannot be set through this method; every call throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		throw new UnsupportedOperationException() ;
	}

	@Override
	public int compareTo(Object o) {
		// Ordered by objectId; an argument that is not a MoserBaseMetadata makes this member
		// compare as smaller.
		if ( !(o instanceof MoserBaseMetadata) ) return -1 ;
		MoserBaseMetadata other = (MoserBaseMetadata) o ;
		return Long.compare(this.objectId, other.objectId) ;
	}

	/* from IValue */
	@Override public boolean isPrimitive() { return false ;	}
	@Override public boolean isMetadata() { return true ; }
	@Override public boolean isResultSet() { return false ; }
	/**
	 * A member is never a null value, and setNull leaves it unchanged.
	 */
	@Override public boolean isNull() { return false ; }
	@Override public void setNull() {}
	@Override public void toXML(XMLWriter xmlWriter) { throw new UnsupportedOperationException() ; }
	@Override public Object toJSON() { throw new UnsupportedOperationException() ; }
	@Override public Object copy() { throw new UnsupportedOperationException() ; }
	@Override public void copyFrom(IValue value) { throw new UnsupportedOperationException() ; }
	/**
	 * The key combines the object type, fixed to MEMBER in the constructor, with the unique name,
	 * so among this member's own fields only uniqueId affects it.
	 */
	@Override public Object hashKey() { return new MetadataKey(new Object[]{this.getObjectType(),this.getUniqueName()}) ; }
	/**
	 * The collator is ignored, and the key is the same as the one hashKey() returns.
	 */
	@Override public Object hashKey(Collator collator) { return this.hashKey() ; }
	/**
	 * Reuses hashCode instead of deriving a hash from hashKey.
	 */
	@Override public int fastHash() { return this.hashCode() ; }
	/**
	 * Reports the default value-size entry whatever the member holds.
	 */
	@Override public int sizeOf() { return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT); }
	@Override public void release()	{ /* nothing to do */ }

	/* from IMember */
	@Override
	public String getUniqueName() {
		return this.getUniqueID() ;
	}

	@Override
	public IMember getDataMember() {
		return this ;
	}

	@Override
	public String getParentUniqueName() {
		return null ;
	}

	@Override
	public int getParentLevelNumber() {
		return -1 ;
	}

	@Override
	public String getParentObjectUniqueName() {
		String parentUniqueName = null;
        // Goes through getParentObject, so it gives the hierarchy's unique name when hier is set,
        // otherwise the level's, and null when there is neither.
        if(this.getParentObject() != null)
            parentUniqueName = this.getParentObject().getUniqueName();
        return parentUniqueName;
	}

	@Override
	public Object getBusinessKey() {
		throw new UnsupportedOperationException() ;
	}

	@Override
	public Value getBusinessKeyValue() {
		throw new UnsupportedOperationException() ;
	}

	@Override
	public IMember getParent() {
		return null ;
	}

	@Override
	public ILevel getLevel()
	{
		return level ;
	}

	@Override
	public Value getCaptionValue() {
		// Wraps the resolved caption, explicit or inherited, in a new string value on each call.
		Value v = DataValueFactory.createStringValue() ;
		v.set(this.getCaption()) ;
		return v ;
	}

	@Override
	public List<IMember> getChildren() {
		return Collections.emptyList() ;
	}

	@Override
	public int getChildrenCardinality() {
		return 0 ;
	}

	@Override
	public boolean isMeasure() {
		return false;
	}

	@Override
	public boolean isCalculatedMember() {
		// Here, a member counts as calculated exactly when it is attached to a hierarchy.
		return this.hier != null ;
	}

	@Override
	public boolean isExtendedCalculatedMember() {
		return false;
	}

	@Override
	public boolean isExtendedCalculatedMemberTypeChildRef() {
		return false;
	}

	@Override
	public boolean isExtendedCalculatedMemberWithFormula() {
		return false;
	}

	@Override
	public boolean isDataBaseCalculation() {
		return false;
	}

	@Override
	public boolean isContextMember() {
		return false;
	}

	@Override
	public boolean isProviderDefaultMember() {
		return false;
	}

	@Override
	public int getChildIndex(IMember child) {
		return -1 ;
	}

	@Override
	public IMember[] getChildMembers() {
		// Returns a new empty array on each call, whereas getSiblings returns null and getChildren
		// returns an empty list.
		return new IMember[0] ;
	}

	@Override
	public IMember[] getSiblings(boolean includeSelf) {
		return null;
	}

	@Override
	public IMember getChildMember(String name) {
		return null;
	}

	@Override
	public IDimension getDimension() {
		// Unlike getHierarchy, this falls back to the level's dimension, so a member that belongs
		// to a level still reports a dimension.
		if ( hier != null ) {
			return hier.getDimension() ;
		} else if ( level != null ) {
			return level.getDimension() ;
		}
		return null;
	}

	@Override
	public IHierarchy getHierarchy() {
		return this.hier ;
	}

	@Override
	public AggregateTypeEnum getRegularAggregate() {
		return AggregateTypeEnum.NONE ;
	}

	@Override
	public AggregateTypeEnum getSemiAggregate() {
		return AggregateTypeEnum.NONE ;
	}

	@Override
	public IAggregateRule[] getAggregateRules() {
		return new IAggregateRule[0] ;
	}

	@Override
	public int getNumberOfParents() {
		return 0 ;
	}

	@Override
	public MemberTypeEnum getType() {
		// These are fixed values: unknown member type, plain rollup, not suppressed and not
		// relational.
		return MemberTypeEnum.UNKNOWN ;
	}

	@Override
	public RollupTypeEnum getRollupType() {
		return RollupTypeEnum.ROLLUP ;
	}

	@Override
	public boolean isSuppressed() {
		return false ;
	}

	@Override
	public boolean isRelational() {
		return false ;
	}

	@Override
	public String getV5MUN() {
	    return this.v5UniqueName;
	}
	
	public String getExpression() {
        // Returns the stored expression text as held.
        return expr;
    }

	public MoserQueryItem getOwnerQueryItem() {
        return this.ownerQueryItem;
    }
}
