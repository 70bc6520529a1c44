package com.norbevia.xqe.data.types;

/**
 * Class to represent the queryItemModel String Type
 */
public final class QueryItemModelIDType extends StringType {

    /** Required for serialization */
    static final long serialVersionUID = -5117305877777772777L;


    /** Type name */
    public static final String TYPE_NAME = "queryItemModelID";

    /** Default Type */
    public static final QueryItemModelIDType DEFAULTQUERYITEMMODELIDTYPE = new QueryItemModelIDType();

    /**
     * Constructor for queryItemModelID Type
     */
    private QueryItemModelIDType() {
        // Shares type code 1 with the default string type; only the reported type name tells them
        // apart.
        super((byte) 1);
    }

    /**
     * Gets the Type Name of the Datatype or subtype
     *
     * @return String type name
     */
    public String getTypeName() {
        // Overrides the inherited "string" name, so the id type is reported as "queryItemModelID".
        return TYPE_NAME;
    }

}
