/*
 * Defines the string type for hierarchy unique names as one shared instance, built with byte code
 * 30, that names itself "hierarchyUniqueName" and creates member property values bound to itself.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class HierarchyUniqueNameType extends StringType {
	static final long						serialVersionUID	= -5117305801160099999L;

	public static final String				TYPE_NAME	= "hierarchyUniqueName";

	public static final HierarchyUniqueNameType	DEFAULTHIERARCHYUNIQUENAMETYPE	= new HierarchyUniqueNameType();

	private HierarchyUniqueNameType() {

		super((byte) 30);
	}

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public IValue createValue() {
        return DataValueFactory.createMemberPropertyValue(this);
	}
}
