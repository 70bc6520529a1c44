/*
 * Declares the "levelUniqueName" string type as one shared instance. Its values come from the
 * member property method of DataValueFactory rather than from the inherited createValue.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class LevelUniqueNameType extends StringType
{
    static final long serialVersionUID = -5555305801160082777L;
    
    public static final String TYPE_NAME = "levelUniqueName";
    
    public static final LevelUniqueNameType DEFAULTLEVELUNIQUENAMETYPE = new LevelUniqueNameType();
    
    private LevelUniqueNameType()
    {
        super((byte) 32);
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    public IValue createValue()
    {
       // Passing this lets the factory build a value for this specific type.
       return DataValueFactory.createMemberPropertyValue(this);
    }
}
