package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Key used to store a set of results of an MDX query in a cache.
 */
public final class ROLAPResultSetCacheKey implements Comparable<ROLAPResultSetCacheKey> {

    // Name of the cube to which cache is associated
    private final String mCubeName;
    
    // Revision of the member cache its associated
    private final int mMemberCacheRevision;

    // Revision of the data cache its associated
    private final int mDataCacheRevision;

    // Security context (authorization key) used to access the cube
    private final String mSecurityContext;
    
    // MDX 
    private final String mMDX;

    // A mapping of MDX parameter names to their (external) values
    private final Map<String, String> mMDXParameters;
    
    // Associated collation key
    private final String localCollationSequenceKey;
 
    // Associated incremental order
    private final int incrementId;

    // computed lazily on first use; -1 means not yet computed
    private int mCachedHashCode = -1;

    /**
     * Instantiates a cache key for a query result in the cache.
     * 
     * @param cubeName cube name
     * @param securityContext what id the security we use to access the cube
     * @param memberCacheRevision which revision of the member cache we use 
     * @param dataCacheRevision which revision of the data cache we use
     * @param mdx the query mdx string
     * @param mdxParameters MDX query parameters  
     * @param collationSequenceKey associated collation key
     * @param theIncrementId incremental order
     */
    public ROLAPResultSetCacheKey(String cubeName, 
                                  String securityContext,
                                  int memberCacheRevision,
                                  int dataCacheRevision,
                                  String mdx,
                                  Map<String, String> mdxParameters,
                                  String collationSequenceKey,
                                  int theIncrementId) {
        mCubeName = cubeName;
        mSecurityContext = securityContext;
        mMemberCacheRevision = memberCacheRevision;
        mDataCacheRevision = dataCacheRevision;
        mMDX = mdx;
        // The parameter map is kept as given; changing it later would change this key's equality
        // and its cached hash.
        mMDXParameters = mdxParameters;
        localCollationSequenceKey = collationSequenceKey;
        incrementId = theIncrementId;
    }

    /**
     * Retrieves the name of the cube associated with the cube revision of
     * this result set.
     * 
     * @return the name of the cube associated with the cube revision of this
     *         result set
     */
    public String getCubeName() {
        return mCubeName;
    }

    /**
     * Retrieves the member cache revision for this result set.
     * 
     * @return the member cache revision for this result set
     */
    public int getMemberCacheRevision() {
        return mMemberCacheRevision;
    }

    /**
     * Retrieves the data cache revision for this result set.
     * 
     * @return the data cache revision for this result set
     */
    public int getDataCacheRevision() {        
        return mDataCacheRevision;
    }

    /**
     * Retrieves the security context used to produce this result set.
     * 
     * @return the security context used to produce this result set
     */
    public String getSecurityContext() {
        return mSecurityContext;
    }

    /**
     * Retrieves the MDX query text for this result set.
     * 
     * @return the MDX query text for this result set
     */
    public String getMDX() {
        return mMDX;
    }

    /**
     * Returns a mapping of MDX parameter names to their (external) values.
     * 
     * @return a mapping of MDX parameter names to their (external) values
     */
    public Map<String, String> getMDXParameters() {
        // The returned map is a read-only view of the stored map, not a copy.
        return Collections.unmodifiableMap(mMDXParameters);
    }

    /**
     * Returns the local collation key.
     * 
     * @return the local collation key
     */
    public String getLocalCollationSequenceKey() {
        return localCollationSequenceKey;
    }
    
    /**
     * Returns the increment Id.
     * 
     * @return the increment Id.
     */
    public int getIncrementId() {
        return incrementId;
    }
       
    /** {@inheritDoc} */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append('[');

        buffer.append("cube=").append(mCubeName);
        buffer.append(", securityContext=").append(mSecurityContext);
        buffer.append(", memberCacheRev=").append(mMemberCacheRevision);
        buffer.append(", dataCacheRev=").append(mDataCacheRevision);
        buffer.append(", mdx=").append(mMDX);
        buffer.append(", mdxParameters=").append(mMDXParameters);
        buffer.append(", localCollationSequenceKey=").append(localCollationSequenceKey);
        buffer.append(", incrementId=").append(incrementId);
        
        buffer.append(']');

        return buffer.toString();
    }

    /** {@inheritDoc} */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (! (o instanceof ROLAPResultSetCacheKey)) {
            return false;
        }

        ROLAPResultSetCacheKey other = (ROLAPResultSetCacheKey)o;
        
        // incrementId is compared first as the cheapest test that most often differs between keys.
        return
            incrementId == other.incrementId &&
            mCubeName.equals(other.mCubeName) &&
            mSecurityContext.equals(other.mSecurityContext) &&
            mMemberCacheRevision == other.mMemberCacheRevision &&
            mDataCacheRevision == other.mDataCacheRevision &&
            mMDX.equals(other.mMDX) &&
            mMDXParameters.equals(other.mMDXParameters) &&
            localCollationSequenceKey.equals(other.localCollationSequenceKey);
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // -1 marks a hash code not yet computed; a computed -1 is stored as 0 so it is not
        // recomputed on every call.
        if (-1 == mCachedHashCode) {
            // let's be lazy:  create it only if somewhere this is required,
            // then cache it (constants won't change)
            HashCodeBuilder hcb = new HashCodeBuilder();
            // incrementId is left out of the hash. Equal keys still hash alike, and keys that
            // differ only by increment share a bucket.
            mCachedHashCode = hcb.
                    append(mCubeName).
                    append(mSecurityContext).
                    append(mMemberCacheRevision).
                    append(mDataCacheRevision).
                    append(mMDX).
                    append(mMDXParameters).
                    append(localCollationSequenceKey).
                    toHashCode();
            // Only a computed -1 is remapped to 0; every other value is stored as it is.
            if (-1 == mCachedHashCode) {
                mCachedHashCode = 0;
            }
        }
        return mCachedHashCode;
    }

    /** {@inheritDoc} */
    public int compareTo(ROLAPResultSetCacheKey other) {
        CompareToBuilder ctb = new CompareToBuilder();
        
        // Fields are compared in the same order as in equals, so compareTo is 0 exactly when
        // equals holds, and the result stops at the first field that differs.
        ctb.append(incrementId, 
                   other.incrementId);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }

        ctb.append(mCubeName, 
                   other.mCubeName);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }

        ctb.append(mSecurityContext, 
                   other.mSecurityContext);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }

        ctb.append(mMemberCacheRevision, 
                   other.mMemberCacheRevision);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }
        
        ctb.append(mDataCacheRevision, 
                   other.mDataCacheRevision);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }

        ctb.append(mMDX, 
                   other.mMDX);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }

        // Most Map types, Flat3Map included, do not implement Comparable, so the parameter maps
        // are compared by their entries in key order.
        ctb.append(compareParameters(mMDXParameters, other.mMDXParameters), 
                   0);
        if (ctb.toComparison() != 0) {
            return ctb.toComparison();
        }

        ctb.append(localCollationSequenceKey, 
                other.localCollationSequenceKey);
        
        return ctb.toComparison();
    }

    private static int compareParameters(Map<String, String> a, Map<String, String> b) {
        if (a.equals(b)) {
            return 0;
        }
        Iterator<Map.Entry<String, String>> ia = new TreeMap<String, String>(a).entrySet().iterator();
        Iterator<Map.Entry<String, String>> ib = new TreeMap<String, String>(b).entrySet().iterator();
        while (ia.hasNext() && ib.hasNext()) {
            Map.Entry<String, String> ea = ia.next();
            Map.Entry<String, String> eb = ib.next();
            int c = new CompareToBuilder().append(ea.getKey(), eb.getKey())
                    .append(ea.getValue(), eb.getValue()).toComparison();
            if (c != 0) {
                return c;
            }
        }
        return ia.hasNext() ? 1 : (ib.hasNext() ? -1 : 0);
    }
}
