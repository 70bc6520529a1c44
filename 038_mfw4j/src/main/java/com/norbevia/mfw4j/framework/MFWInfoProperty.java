/*
 * Base for property definitions: it fixes the node type to code 1 and leaves to subclasses the
 * data type, the default value in string, boolean and enum forms, the indexed and dynamic flags,
 * and enum label lookup.
 */
package com.norbevia.mfw4j.framework;

public abstract class MFWInfoProperty extends MFWInfo
{
    /*
     * Property data types.
     */
    public static final short DATA_TYPE_UNKNOWN = 0;
    public static final short DATA_TYPE_STRING = 1;
    public static final short DATA_TYPE_ENUM = 2;
    public static final short DATA_TYPE_BOOLEAN = 4;

    protected MFWInfoProperty(String aName, short aGUID)
    {
        super(aName, aGUID);
    }


    @Override
    public short getNodeType()
    {
        // Code 1 is the value that the sort comment in MFWInfoObjectImpl calls a property node.
        return 1;
    }

    
    public abstract short getDataType();
   
    public abstract String getDefaultValue();
   
    public abstract boolean getDefaultBooleanValue();

    public abstract int getDefaultEnumValue();

    public abstract boolean isIndexed();

    public abstract boolean isDynamic();

    public abstract int getEnumCode(String enumLabel);
   
    @Override
    void destroy()
    {
        super.destroy();
    }
}
