/*
 * Holds three strings given at construction: a security context, an effective key date range and
 * an additional metadata retrieval context. Only the last can be replaced afterwards, through its
 * setter. The constructor does not check its arguments, so any of them may be null.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

public class SALContext
{
	private String securityContext = null;
	private String effectiveKeyDateRange = null;
	private String additionalMetadataRetrievalContext = null;
	

	public SALContext(String securityCtx, String keyDateRange,
			String additionalMetadataRetrievalCtx) {
		this.securityContext = securityCtx;
		this.effectiveKeyDateRange = keyDateRange;
		this.additionalMetadataRetrievalContext = additionalMetadataRetrievalCtx;
	}
	
	public String getSecurityContext() {
		return securityContext;
	}
	
	public String getEffectiveKeyDateRange()
	{
		return this.effectiveKeyDateRange;
	}

	public String getAdditionalMetadataRetrievalContext() {
		return additionalMetadataRetrievalContext;
	}
	
	/**
	 * Replaces only the metadata retrieval context; the other two fields have no setter.
	 */
	public void setAdditionalMetadataRetrievalContext(
			String additionalMetadataRetrievalCtx) {
		this.additionalMetadataRetrievalContext = additionalMetadataRetrievalCtx;
	}


}
