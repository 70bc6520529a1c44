package com.norbevia.cubics.providers.cubingservices.model;

/**
 * Holds a default member's name and its parent's name, taken from the "name" and "parentName"
 * attributes. Both are read on first use and cached before clearDOMNode runs.
 */
public class CSMetaDefaultMemberRef extends CSMetaObject  {
	
    private String defaultMemberName = null;
    private String defaultMemberParentIdentifier = null;
    
	public CSMetaDefaultMemberRef() {
		super();
	}
	
	public String getDefaultMemberName() {
		if (defaultMemberName == null)
			defaultMemberName = this.captureAttribute("name");			
		return defaultMemberName;
	}
	
	public String getDefaultMemberParentIdentifier() {
		if (defaultMemberParentIdentifier == null)
			defaultMemberParentIdentifier = this.captureAttribute("parentName");			
		return defaultMemberParentIdentifier;
	}
	
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		this.getDefaultMemberName();
		this.getDefaultMemberParentIdentifier();
		this.clearDOMNode();
	}

}
