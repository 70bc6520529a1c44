/*
 * Holds a data type's length and scale, kept as strings, and its nullable flag, all read from the
 * node's attributes and cached before clearDOMNode.
 */
package com.norbevia.cubics.providers.cubingservices.model;

public class CSMetaDatatype extends CSMetaObject {

	
	String length = null;
	String scale = null;
	/**
	 * Marks that nullable has been read, since a false value cannot by itself show whether the
	 * lookup already happened.
	 */
	boolean nullableSet = false;
	boolean nullable = false;
	/**
	 * Constructor for CSMetaDatatype
	 */
	public CSMetaDatatype() {
		super();
	}
	

	/* (non-Javadoc)
	 * @see com.norbevia.cubics.providers.cubingservices.model.CSMetaObject#captureContents(boolean)
	 */
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);		
		this.getLength();
		this.getScale();
		this.getNullable();
		this.clearDOMNode();
	}

	public String getLength() {
		if(this.length == null) {
			this.length = this.captureAttribute("length");			
		}		
		return this.length;
	}
	
	public String getScale() {
		if(this.scale == null) {
			this.scale = this.captureAttribute("scale");
		}
		return this.scale;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so an absent attribute or any
	 * other text yields false.
	 */
	public boolean getNullable() {
		if (this.nullableSet == false ) {
			this.nullable = Boolean.parseBoolean(this.captureAttribute("nullable"));
			this.nullableSet = true;
		}
		return this.nullable;
	}

}
