/*
 * Describes a filter attached to metadata: its expression, whether it applies before or after
 * automatic aggregation, the security objects it is based on, and the object and model view it
 * refers to.
 */
package com.norbevia.xqe.metadata;

import java.util.List;

public interface IEmbeddedFilter extends IMetadata {
	static final String PROP_STRING_AS_NEEDED = "asNeeded";
	
	// enumerated values
	public static enum FilterApplicationEnum {
		BEFORE_AUTO_AGGREGATION,
		AFTER_AUTO_AGGREGATION
	}
	
	public String getApplyAttribute ();
	public FilterApplicationEnum getApplicationAttribute ();
	public String getExpression();
	public List<ISecurityObject> getSecurityObject();
	public List<ISecurityFilterBasedOn> getSecurityFilterBasedOn();
	public IMetadata getRefObject();
	public String getModelViewReference();
}
