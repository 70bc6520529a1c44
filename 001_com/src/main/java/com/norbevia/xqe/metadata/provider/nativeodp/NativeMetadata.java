package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.ibm.icu.text.Collator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** The base class for the native {@link IMetadata} implementations.
 */
@BeanClassIntrospection(enabled=false)
public abstract class NativeMetadata implements IMetadata {

    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT
    	= new BeanPropertySupport(NativeMetadata.class);
    
    public final static String AUTO_GENERATED = "AUTO_GENERATED";
    
    /** The parent {@link NativeMetadataConnection}. */
	private final NativeMetadataConnection mdConnection;
    
	/** Lazily initialized cached hash code. */
	private int cachedHashCode = Integer.MIN_VALUE;
	
	/** Constructor.
	 * 
	 * @param theMDConnection The parent {@link NativeMetadataConnection}.
	 */
	NativeMetadata(NativeMetadataConnection theMDConnection) {
		// The connection is fixed for the object's life and is shared with every metadata object
		// created from it.
		this.mdConnection = theMDConnection;
	}
	
	 protected abstract MetadataRecord getRecord();
	 
	/** {@inheritDoc} */
	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public Set<String> getAvailableProperties()
	{
		// Returns a new mutable set on each call. Duplicate field names collapse into one entry.
		String[] fieldNames = getRecord().getDynamicFieldNames();
		HashSet<String> result = new HashSet<>();
		for(String field : fieldNames)
		{
			result.add(field);
		}
		return result;
	}
	
    /** NOTE:  The provider is expected to localize (translate) the Caption and Description properties.
     * 
     * @return 
     * The String representing the Caption of the current member metadata 
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
	public String getCaption() {
    	// A missing caption yields null rather than an empty string.
    	LocalizedString localizedStr = getRecord().getCaption();
    	if (localizedStr != null) {
    		return localizedStr.toString();
    	}
        return null;
    }

    /** {@inheritDoc}
     * 
     * @return The parent {@link NativeMetadataConnection} instance
     * 
     * @see #getConnection()
     */
    @Override
	public MetadataConnection getConnection() {
        return mdConnection;
    }
    
    /** Retrieves the parent connection object as a {@link NativeMetadataConnection}. */
    NativeMetadataConnection getNativeConnection() {
    	return mdConnection;
    }
    
    /**
     * Retrieves the parent connection's metadata provider.
     */
    IOLAPMetadataProvider getMetadataProvider() {
    	return getNativeConnection().getMetadataProvider();
    }
    
    /** {@inheritDoc} */
    @BeanMethodIntrospection(enabled=true)
    @Override
	public String getDescription() {
    	return getRecord().getDescription();
    }

    /** {@inheritDoc} */
    @Override
	public String getScreenTip() {
    	return null;
    }

    
    @Override
    public Object getProperty(final String propertyName) {
    	return getRecord().getDynamicField(propertyName);
    }

    @BeanMethodIntrospection(enabled=true)
    @Override
	public String getUniqueID() {
    	return getRecord().getUniqueId();
    }
    
    /** {@inheritDoc}
     * 
     * @see #getUniqueName
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public String getName() {
    	return getRecord().getName();
    }
    
    /** {@inheritDoc}
     * 
     * @see #getName
     */
    @BeanMethodIntrospection(enabled=true)
    @Override
    public String getUniqueName() {
    	// Falls back to the plain name when the record has no unique name. Equality, ordering,
    	// hashing and hashKey all depend on this value.
    	String uniqueName = getRecord().getUniqueName();
    	if (null == uniqueName) {
    		// Native metadata provider does not always supply a unique name!
    		uniqueName = getRecord().getName();
    	}
    	
    	return uniqueName;
    }
    
    /** Not implemented for native metadata.
	 * 
	 * @throws XQERuntimeException always
	 */
    @Override
    public String getV5UniqueName() {
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, "NativeMetadata.getV5UniqueName()");
    }

    /** {@inheritDoc} */
    @Override
	public String getID() {
		// Always throws, because getV5UniqueName is not implemented here.
		return getV5UniqueName();
	}

    /** Compares {@link IMetadata} objects.
     * <p>
     * Objects are sorted by <code>Metadata Type</code> followed by <code>IMetadata UniqueName</code>.
     * 
     * @see IMetadata#compareTo
     */
    @Override
	public int compareTo(final Object other) {
        // A null argument sorts after this object.
        if (null == other) {
        	return -1;
        }

        if (this == other) {
        	return 0;
        }
        
        // Objects that are not metadata sort after this object. Such comparisons are not symmetric
        // with the other object's own compareTo.
        if (!(other instanceof IMetadata)) {
        	return -1;
        }
        
        final IMetadata otherMetadata = (IMetadata) other;
        
        final CompareToBuilder ctb = new CompareToBuilder();
        // Ordering is by object type first, then by unique name. For example, every Level sorts
        // before or after every Member according to the type's natural order, whatever their
        // names.
        ctb.append(getObjectType(), otherMetadata.getObjectType());
        ctb.append(getUniqueName(), otherMetadata.getUniqueName());
        
        return ctb.toComparison();
    }

    /** Returns <code>true</code> if this object is equivalent to <code>other</code>.
     * <p>
     * Equality is determining by comparing <code>Metadata Type</code>
     * followed by <code>IMetadata UniqueName</code>.
     */
    @Override
	public boolean equals(final Object other) {
        if (null == other) {
        	return false;
        }

        if (this == other) {
        	return true;
        }
        
        if (!(other instanceof IMetadata)) {
        	return false;
        }
        
        final IMetadata otherMetadata = (IMetadata) other;
        
        // Types are enum constants, so comparing by identity is enough.
        if (getObjectType() != otherMetadata.getObjectType()) {
        	return false;
        }
        
        // Assumes this object's unique name is non-null. That holds only if the record supplies
        // either a unique name or a name.
        if (!getUniqueName().equals(otherMetadata.getUniqueName())) {
        	return false;
        }
        
        return true;
    }

    /** Returns the hash code for this object.
     * <p>
     * The hash code is built from the ordinal of the <code>Metadata Type</code>
     * and the <code>IMetadata UniqueName</code>, and is cached after the first call.
     * 
	 * @see Object#hashCode
     */
    @Override
	public int hashCode() {
    	// Integer.MIN_VALUE marks "not yet computed". A race between threads only repeats the same
    	// computation, because the object type and unique name that feed the hash come from the
    	// record and a level that are fixed at construction.
    	if(cachedHashCode == Integer.MIN_VALUE) {
	    	final HashCodeBuilder hcb = new HashCodeBuilder();
	    	
	    	hcb.append(getObjectType().ordinal());
	    	hcb.append(getUniqueName());
	
	        cachedHashCode = hcb.toHashCode();
	        // A real hash that happens to equal the sentinel is mapped to 0. Without this, such an
	        // object would recompute its hash on every call.
	        if(cachedHashCode == Integer.MIN_VALUE) {
	        	cachedHashCode = 0;
	        }
    	}
        
        return cachedHashCode;
    }

    /**
     * Returns a fast-hash value for this object. This method must return a
     * value that is a reasonably unique surrogate for this object's value.
     * 
     * @return the fast-hash value
     */
    public int fastHash() {
    	return hashCode();
    }
    
    /**
     * Returns the low-level hash for the object.
     * 
     * @return A non-null hashkey object.
     */
    public Object hashKey() {
    	// The key is built from the same two fields as equals, so equal objects give equal keys.
    	return new MetadataKey(new Object[] { getObjectType(), getUniqueName() });
    }
    
    /**
     * Returns the low-level hash for the object.
     * 
     * @param collator Ignored.
     * @return A non-null hashkey object.
     */
    public Object hashKey(final Collator collator) {
    	// The collator has no effect. Names are keyed exactly, without locale-aware folding.
    	return hashKey();
    }
    
    /** Returns the string representation of this object. */
    @Override
	public String toString() {
    	final StringBuilder buf = new StringBuilder();
    	
    	buf.append('[');
    	buf.append(getObjectType().toString()).append(": ").append(getUniqueName());
    	buf.append(']');
    	
    	return buf.toString();
    }

    /** {@inheritDoc}
     * 
     * @return <code>false</code>
     */
    @Override
	public boolean isDMR() {
		return false;
	}
	/** {@inheritDoc}
	 * @return <code>false</code>
	 */
	@Override
	public boolean isMFW() {
		return false;
	}


	/** {@inheritDoc}
	 * 
	 * @return an empty <code>List</code>.
	 * 
	 * @see IMetadata#getChildMetadataObjects()
	 */
	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return Collections.emptyList();
	}
	
	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}
	
	/** {@inheritDoc} 
	 * 
	 * @return <code>false</code>
	 */
    @Override
	public boolean isAccessible() {
		return false;
	}
    
    /** This is a no-op.
     * 
     * @see IMetadata#setParentMetadataObject(IMetadata)
     */
    @Override
	public void setParentMetadataObject(final IMetadata parent) {
    	/* empty method */
    }

	/** Returns <code>null</code> */
    @Override
	public IMultiRequestHandle[] getHandles()
	{
		return null;
	} 
    
    /**
     * Not supported for native metadata.
     * 
     * @throws UnsupportedOperationException always
     */
    public Object toJSON() {
    	throw new UnsupportedOperationException();
    }
    
    @Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
    	return null;
    }
	
    /**
     * Whether this metadata object is hidden.
     * @return
     * 		Always <code>false</code>
     */
	@Override
	public boolean isHidden() {
		return false;
	}
	
	/**
	 * Whether this metadata object is visible.
     * @return
     * 		Always <code>false</code>
	 */
	@Override
	public boolean isVisible(final boolean inShortcut) {
		return false;
	}

}
