package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Class to represent the ParentUniqueName DataType
 *
 */
public final class ParentUniqueNameType extends StringType {

    /** Required for serialization */
    static final long serialVersionUID = -5117306666660082777L;

    /** Type name */
    public static final String TYPE_NAME = "parentUniqueName";

    /** Default Type */
    public static final ParentUniqueNameType DEFAULTPARENTUNIQUENAMETYPE = new ParentUniqueNameType();

    /**
     * Constructor for parentUniqueName Type
     */
    private ParentUniqueNameType() {
        // Type code 28; the maximum length is set to unbounded (-1) by StringType.
        super((byte) 28);
    }

    /**
     * Gets the Type Name of the Datatype or subtype
     *
     * @return String type name
     */
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Creates the value of the type
     *
     * @return IValue value
     */
    public IValue createValue() {
        // Builds a member property value rather than the plain string value StringType would
        // create, so callers get a different value class for this type.
        return DataValueFactory.createMemberPropertyValue(this);
    }

}
