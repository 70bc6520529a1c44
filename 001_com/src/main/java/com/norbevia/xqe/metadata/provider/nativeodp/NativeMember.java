package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link IMember} implementation for the Native OLAP Data Provider.
 */
@BeanClassIntrospection(enabled=false)
public class NativeMember extends NativeMetadata implements IMember {

    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT
    	= new BeanPropertySupport(NativeMember.class);
    
    /** The authoritative {@link MemberRecord} for this Member. */
    private final MemberRecord record;

    /** The Member's parent Level. */
    private final NativeLevel  level;
    
    /** Lazily initialized parent Member. */
    private volatile NativeMember parent = null;
    /** Lock used to serialize initialization of the Member's parent. */
    private final Object parentInitLock = new Object();
    
    /** Lazily initialized child Members.*/
    private volatile List<NativeMember> children = null;
    /** Lock used to serialize initialization of the Member's Children. */
    private final Object childrenInitLock = new Object();
    
    
    /** Constructs a NativeMember instance.
     */
    public NativeMember(final NativeMetadataConnection theMDConnection,
    				final MemberRecord theRecord,
    				final NativeLevel theLevel) {
    	super(theMDConnection);
    	this.record = theRecord;
    	this.level  = theLevel;
    }

    /** @see NativeMetadata#getRecord() */
    @Override
    protected MetadataRecord getRecord() {
        return record;
    }
    
	/** {@inheritDoc} */
	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}
    
    /** The Member cannot have a business key.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public Object getBusinessKey() {
    	throw new UnsupportedOperationException();
    }

    /** The Member cannot have a business key.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public Value getBusinessKeyValue() {
    	throw new UnsupportedOperationException();
    }
    
    /** Returns a {@link Value} representing this Member's caption.
     * 
     * @return A non-<code>null</code> Value instance.
     */
	@Override
    public Value getCaptionValue() {
    	// Builds a fresh string Value on each call, so changes made by the caller do not touch
    	// this Member. A null caption is passed through to set unchanged.
    	final Value v = DataValueFactory.createStringValue();
    	v.set(getCaption());
        return v;
    }
    
    /** Returns a zero-based index of the supplied child Member.
     * 
     * @param child A {@link IMember} that shares this Member's Hierarchy.
     * 
     * @return The zero-based index, or -1 if the child member does not exist.
     */
    @Override
    public int getChildIndex(final IMember child) {
    	// Uses equals, so an equivalent Member instance from another lookup still matches. Returns
    	// -1 when no child matches.
    	return getChildren().indexOf(child);
    }
    
    /** Returns a child Member by name.
	 * 
     * @param memberName 
     * 			The child member name
     * 
     * @return The matching child Member.
     */
    @Override
    public IMember getChildMember(final String memberName) {
        return (IMember) MetadataUtil.findChild(this, MetadataType.MEMBER, memberName);
    }
    
    /** {@inheritDoc}
     * 
     * @see #getChildren
     */
    @Override
    public IMember[] getChildMembers() {
    	return getChildren().toArray(new IMember[0]);
    }

    /** {@inheritDoc} */
    @Override
    public List<IMember> getChildren() {
    	initializeChildren();
    	// The cached list is shared by all callers, so it is handed out read-only.
    	final List<NativeMember> result = Collections.unmodifiableList(children);
    	return CollectionCast.upcast(result, IMember.class);
    }
    
    /** Returns <code>count</code> child Members starting at <code>startIndex</code>. */
    public List<IMember> getChildren(final int startIndex, final int count) {
    	// Follows List.subList rules. A startIndex below 0, or startIndex + count above the child
    	// count, throws IndexOutOfBoundsException. For example, with 5 children, (3, 2) returns
    	// children 3 and 4, but (3, 3) throws.
    	return getChildren().subList(startIndex, startIndex + count);
    }
    
    /** Returns the cardinality of <code>getChildren()</code>.
     * 
     * @return The number of child Members.
     */
    @Override
    public int getChildrenCardinality() {
        return getChildren().size();
    }

    @Override
    public IMember getDataMember() {
    	final String dataMUN = record.getDataMemberUniqueName();
    	// A data member unique name equal to this Member's own name, or a missing one, means this
    	// Member is its own data member. This avoids a lookup that would return an equivalent
    	// object.
    	if (null != dataMUN && !getUniqueName().equals(dataMUN)) {
	    	final NativeHierarchy hierarchy =
	    			(NativeHierarchy) level.getHierarchy();
	    	return hierarchy.fetchMember(dataMUN);
    	}
        return this;
    }

    /** Returns the Member's parent Dimension.
     * 
     * @return A non-<code>null</code> {@link IDimension} instance.
     */
    @Override
    public IDimension getDimension() {
    	return level.getDimension();
    }

    /** Returns the Member's parent Hierarchy.
     * 
     * @return A non-<code>null</code> {@link IHierarchy} instance.
     */
    @Override
    public IHierarchy getHierarchy() {
    	return level.getHierarchy();
    }

    /** Returns the Member's parent Level.
     * 
     * @return A non-<code>null</code> {@link ILevel} instance.
     */
    @Override
    public ILevel getLevel() {
    	return level;
    }
    
    /** Returns the number of parents for the current Member. 
     * 
     * @return The number of parents.  If greater than 1, this is a multi-parented member. 
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public int getNumberOfParents() {
        // A count greater than 1 means the member has several parents. getParent still yields just
        // one of them.
        return record.getParentCount();
    }

    /** Returns the parent Member of this Member.
     * 
     * @return The <code>IMember</code> instance that was the parent of this one, or <code>null</code> 
     * if this member is the top level member of a Dimension.
     */
    @Override
    public IMember getParent() {
    	initializeParent();
    	return parent;
    }
    
    /** Returns the parent level number of the current Member. 
     * 
     * @return The parent Level number.
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public int getParentLevelNumber() {
       return record.getParentLevelNumber();
    }

    /** {@inheritDoc} */
    @Override
    public String getParentObjectUniqueName() {
    	return record.getParentUniqueName();
    }

    /** Returns the parent unique name for this Member.
     * 
     * @return The string representation of the parent unique name of this Member.
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public String getParentUniqueName() {
    	return record.getParentUniqueName();
    }

    /** Not supported for native Members.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public AggregateTypeEnum getRegularAggregate() {
    	throw new UnsupportedOperationException();
    }
    
    /** Not supported for native Members.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public AggregateTypeEnum getSemiAggregate() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
    public IAggregateRule[] getAggregateRules() {
    	throw new UnsupportedOperationException();
    }

    /** Returns the Member's rollup type. 
     * 
     * @return A non-<code>null</code> {@link RollupTypeEnum} instance.  
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public RollupTypeEnum getRollupType() {
    	return record.getRollupType();
    }
    
    /** Returns an array representing the siblings of the current Member.
     * 
     * @param includeSelf
     *            a boolean indicating whether the current Member should be included in the resulting <code>IMember[]</code>
     * 
     * @return IMember[] 
     *         An array representing the siblings of this Member.  
     */
    @Override
    public IMember[] getSiblings(final boolean includeSelf) {
    	// A Member with no resolvable parent has no siblings, so the result is an empty array even
    	// when includeSelf is true.
    	final IMember theParent = getParent();
        if (null == theParent) {
        	return new IMember[0];
        }
        
        final List<IMember> siblings = new ArrayList<IMember>(theParent.getChildren());
        // This removes by equals, which compares object type and unique name.
        if (!includeSelf) {
        	siblings.remove(this);
        }
        
        return siblings.toArray(new IMember[0]);
    }

    @BeanMethodIntrospection(enabled=true)
    @Override
    public MemberTypeEnum getType() {
    	return record.getType();
    }

    /** Not supported for native Members.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public String getV5MUN() {
        throw new UnsupportedOperationException();
    }

    /** Determines if the Member is a calculated Member.
     * 
     * @return <code>false</code>
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public boolean isCalculatedMember() {
        return false;
    }

    /** Determines if the Member is an <code>ExtendedCalculatedMember</code>.
     * 
     * @return <code>false</code>
     */
    @Override
    public boolean isExtendedCalculatedMember() {
        return false;
    }

    /** Determines if the Member is a childRef <code>ExtendedCalculatedMember</code>.
     * 
     * @return <code>false</code>
     */
    @Override
    public boolean isExtendedCalculatedMemberTypeChildRef() {
        return false;
    }

    /** Determines if the Member is a <code>ExtendedCalculatedMember</code> with a formula property.
     * 
     * @return <code>false</code>
     */
    @Override
    public boolean isExtendedCalculatedMemberWithFormula() {
        return false;
    }
    
    /** Determine if this member the Dimension's provider default member
     * 
     * @return <code>false</code>
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public boolean isProviderDefaultMember() {
    	return false;
    }
    
    /** Determine if this IMetadata represents a context member (set via a set property from the provider)
     * 
     * @return <code>false</code> 
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public boolean isContextMember() {
    	return false;
    }

    
    /** Whether this is a measure.
     * 
     * @return <code>false</code>
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public boolean isMeasure() {
    	return false;
    }

    /** Determine if this member should be suppressed in the UI.
     * 
     * @return <code>false</code>
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public boolean isSuppressed() {
    	return false;
    }

    /**
     * Returns the child Members of this Member as metadata objects, or an
     * empty list if this Member belongs to a leaf Level.
     */
    @Override
    public List<IMetadata> getChildMetadataObjects() {
    	// Leaf-level Members skip the child fetch entirely and return an immutable empty list.
    	if (getLevel().isLeafLevel()) {
    		return Collections.emptyList();
    	}
        
        final List<IMember> result = getChildren();
        return CollectionCast.upcast(result, IMetadata.class);
    }

    /** {@inheritDoc}
     * 
     * @see IValue#getDataType
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public IDataType getDataType() {
    	return DataTypeFactory.getMemberType();
    }

    /** {@inheritDoc}
     * 
     * @see IMetadata#getObjectType()
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public MetadataType getObjectType() {
    	return MetadataType.MEMBER;
    }
    
    /**
     * Returns this Metadata Object's parent Metadata Object.
     */
    @Override
    public IMetadata getParentObject() {
    	// Members of the root level report their Level as the parent object. Deeper members report
    	// their parent Member, which may be null if neither lookup finds it.
    	if (getLevel().isRootLevel()) {
    		return getLevel();
    	}
    	
    	return getParent();
    }
    
    /** {@inheritDoc}
     * 
     * @see IMetadata#hasChildMetadataObjects()
     */
    @Override
    public boolean hasChildMetadataObjects() {
    	// Checking the leaf level first avoids a fetch from the hierarchy for Members that cannot
    	// have children.
    	if (getLevel().isLeafLevel()) {
    		return false;
    	}
    	
    	return getChildren().size() > 0;
    }

    @Override
	public Object copy() {
        // Members are not duplicated. The same instance is returned as its own copy.
        return this;
    }
    
    @Override
	public void copyFrom(final IValue value) {
        throw new ValueMethodNotImplementedException(getClass().getName() + ".copyFrom(IValue)");
    }

    @BeanMethodIntrospection(enabled=true)
    @Override
	public boolean isMetadata() {
    	return true;
    }

    @BeanMethodIntrospection(enabled=true)
	@Override
	public boolean isPrimitive() {
		return false;
	}
	
    @BeanMethodIntrospection(enabled=true)
	@Override
	public boolean isResultSet() {
		return false;
	}

    @BeanMethodIntrospection(enabled=true)
    @Override
	public boolean isNull() {
        return false;
    }
    
    /**
     * Not implemented for Members.
     * 
     * @throws ValueMethodNotImplementedException always
     */
    @Override
	public void setNull() {
    	throw new ValueMethodNotImplementedException(getClass().getName() + ".setNull()");
    }

    @Override
    public int sizeOf() {
    	return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
    }

    /** {@inheritDoc} */
    @Override
    public void toXML(final XMLWriter xmlWriter) {
        // Writes a Member element with a Hierarchy attribute and the child elements UName,
        // Caption, LName and LNum in this order. LNum is the Level's index as decimal text.
        xmlWriter.beginElement("Member", -1);
        xmlWriter.attribute("Hierarchy", getLevel().getHierarchy().getUniqueName());

        xmlWriter.beginElement("UName", -1);
        xmlWriter.data(getUniqueName());
        xmlWriter.endElement();

        xmlWriter.beginElement("Caption", -1);
        xmlWriter.data(getCaption());
        xmlWriter.endElement();

        xmlWriter.beginElement("LName", -1);
        xmlWriter.data(getLevel().getUniqueName());
        xmlWriter.endElement();

        xmlWriter.beginElement("LNum", -1);
        xmlWriter.data(String.valueOf(getLevel().getIndex()));
        xmlWriter.endElement();

        xmlWriter.endElement();
    }
    
    /** {@inheritDoc}
     * 
     * @see NativeMetadata#hashCode()
     */
    @Override
	public int hashCode() {
		// Kept identical to the superclass so that hashing stays consistent with the
		// type-and-unique-name equality used for non-text comparisons.
		return super.hashCode();
	}

	/** {@inheritDoc}
	 * <p>
	 * If <code>other</code> is a {@link TextValue} instance, then this method
	 * attempts to compare as text.
	 * 
	 * @see #compareTo(Object)
	 */
    @Override
    public boolean equals(final Object other) {
    	if (null == other) {
    		return false;
    	}
    	
    	/* Handle comparison as text */
    	if (other instanceof TextValue) {
    		final TextValue otherTextValue = (TextValue) other;
			final String tmp = getCaption();
			if (null == tmp) {
				return otherTextValue.isNull();
			}

			return tmp.equals(otherTextValue.getString());
    	}

    	/* Just use superclass' implementation */
    	return super.equals(other);
    }
    
	/** {@inheritDoc}
	 * <p>
	 * If <code>other</code> is a {@link TextValue} instance, then this method
	 * attempts to compare as text.
	 * 
	 * @see #equals(Object)
	 */
    @Override
    public int compareTo(final Object other) {
    	// A null argument sorts after this Member rather than throwing.
    	if (null == other) {
    		return -1;
    	}

    	/* Handle comparison as text */
    	if (other instanceof TextValue) {
    		final TextValue otherTextValue = (TextValue) other;
			final String tmp = getCaption();
			// A null caption sorts equal to a null text value and before any non-null text.
			if (null == tmp) {
				if (otherTextValue.isNull()) {
					return 0;
				}
				return -1;
			}

			return tmp.compareTo(otherTextValue.getString());
    	}

    	/* Just use superclass' implementation */
    	return super.compareTo(other);
    }

	private void initializeParent() {
		if (null != parent) {
			return;
		}
		
		// Double-checked initialization. The volatile field lets the unsynchronized read above see
		// a fully assigned parent. The lock keeps two threads from both fetching it.
		synchronized(parentInitLock) {
			if (null == parent) {
				// Try to fetch the parent directly by UName
				final NativeHierarchy hierarchy =
						 (NativeHierarchy) level.getHierarchy();
				final String parentMUN = getParentUniqueName();
				// An empty parent unique name is treated like null, so no lookup is made with "".
				if (null != parentMUN && parentMUN.length() > 0) {
					parent = hierarchy.fetchMember(parentMUN);
				}
				
				// Also reached when the direct lookup by parent unique name returned null. If the
				// fallback returns null too, parent stays null and the next call retries both
				// lookups.
				if (null == parent) {
					// Fall back to locating the parent from this Member's unique name
					parent = hierarchy.fetchParentMember(getUniqueName());
				}
			}
		}
	}
	
	private void initializeChildren() {
		if (null != children) {
			return;
		}
		
		// Same double-checked pattern as initializeParent. Children are fetched at most once per
		// Member and then reused for every getChildren call.
		synchronized(childrenInitLock) {
			if (null == children) {
		    	final NativeHierarchy hierarchy =
		    					(NativeHierarchy) level.getHierarchy();
		    	children = hierarchy.fetchChildMembers(getUniqueName());
			}
		}
	}

	@Override
	public boolean isDataBaseCalculation() {
		return false;
	}

    @Override
    public void release()
    {
    	//does nothing
    }
    
    @Override
    public boolean isRelational() 
    {
    	return false;
    }

}
