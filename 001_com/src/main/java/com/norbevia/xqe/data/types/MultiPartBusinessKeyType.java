/*
 * Declares the "MultiPartBusinessKey" string type as one shared instance and overrides toString to
 * return its type name.
 */
package com.norbevia.xqe.data.types;

public final class MultiPartBusinessKeyType extends StringType
{
    static final long serialVersionUID = 1;

    public static final String TYPE_NAME = "MultiPartBusinessKey";

    public static final MultiPartBusinessKeyType DEFAULTMULTIPARTBUSINESSKEYTYPE = new MultiPartBusinessKeyType();
    
    private MultiPartBusinessKeyType()
    {
        super((byte) 1);
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    public String toString()
    {
        // Logs and string concatenation then show "MultiPartBusinessKey" rather than the inherited
        // text.
        return getTypeName();
    }
}
