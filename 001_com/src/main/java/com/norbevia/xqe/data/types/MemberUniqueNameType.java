/*
 * Declares the "memberUniqueName" string type as one shared instance. Its createValue hands off to
 * the member property method of DataValueFactory instead of the StringType default.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class MemberUniqueNameType extends StringType
{
    /**
     * Serialization version id; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    static final long serialVersionUID = -5117305801160082777L;

    public static final String TYPE_NAME = "memberUniqueName";
    
    public static final MemberUniqueNameType DEFAULTMEMBERUNIQUENAMETYPE = new MemberUniqueNameType(); 

    private MemberUniqueNameType()
    {
        super((byte) 25);
    }
    
    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    public IValue createValue()
    {
        return DataValueFactory.createMemberPropertyValue(this);
    }
}
