/*
 * Defines the string type for dimension unique names as one shared instance, built with byte code
 * 27 through the private constructor, whose toString gives its type name and whose new values are
 * member property values bound to it.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class DimensionUniqueNameType extends StringType {
	static final long						serialVersionUID						= -5117305801160011111L;
	
	public static final String				TYPE_NAME								= "dimensionUniqueName";

	public static final DimensionUniqueNameType			DEFAULTDIMENSIONUNIQUENAMETYPE			= new DimensionUniqueNameType();

	private DimensionUniqueNameType() {
		super((byte) 27);
	}

	@Override
    public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
    public String toString() {
		return getTypeName();
	}

    @Override
    public IValue createValue() {
        return DataValueFactory.createMemberPropertyValue(this);
    }
}
