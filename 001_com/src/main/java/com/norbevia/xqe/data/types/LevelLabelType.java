/*
 * Defines the "levelLabel" string type as one shared instance, since the private constructor
 * prevents any other construction.
 */
package com.norbevia.xqe.data.types;

public final class LevelLabelType extends StringType
{
    static final long serialVersionUID = -5117305801160000000L;
    
    public static final String TYPE_NAME = "levelLabel";
    
    public static final LevelLabelType DEFAULTLEVELLABELTYPE = new LevelLabelType();
    
    private LevelLabelType()
    {
        // The byte 34 is fixed for this type, because only the single default instance exists.
        super((byte) 34);
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

}
