package com.norbevia.mfw4j.framework;

import java.util.Arrays;

/**
 *  The gateway reuse indicator captures the clusters that make up a gateway, so that
 *  two gateways built from the same clusters compare as equal.
 */
public final class MFWGatewayReuseIndicator {
	
    private StringBuilder mDigest = null;
    private byte[] mDigestValue = null;

    MFWGatewayReuseIndicator() {
    }

    void addCluster(String aClusterReuseIndicator) {
    	if (mDigest == null) {
    		mDigest = new StringBuilder();
    	}
    	mDigest.append(aClusterReuseIndicator);
    }

    /**
     * Must run after all clusters are added: equals and hashCode read only the digest bytes, so
     * clusters added afterwards are ignored until digest() runs again. It fails if no cluster was
     * added. getBytes() uses the platform default charset.
     */
    void digest() {
    	mDigestValue = mDigest.toString().getBytes();
    }
    
    @Override
    public boolean equals(Object aOther) {
    	// Two indicators that were never digested have null bytes, and Arrays.equals treats them
    	// as equal.
    	if (aOther instanceof MFWGatewayReuseIndicator) {
        	return Arrays.equals(mDigestValue, ((MFWGatewayReuseIndicator)aOther).mDigestValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
    	if (mDigestValue == null) {
    		return 0;
    	}
    	return Arrays.hashCode(mDigestValue);
    }
}
