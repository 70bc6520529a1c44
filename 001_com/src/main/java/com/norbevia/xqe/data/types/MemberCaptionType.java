/*
 * Declares the "memberCaption" string type, reachable only through the shared
 * DEFAULTMEMBERCAPTIONTYPE instance. New values come from the member property factory method.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public final class MemberCaptionType extends StringType
{
    static final long serialVersionUID = -5115555801160082777L;

    public static final String TYPE_NAME = "memberCaption";
    
    public static final MemberCaptionType DEFAULTMEMBERCAPTIONTYPE = new MemberCaptionType(); 
    
    private MemberCaptionType()
    {
        // Byte 26 is fixed for every value of this type, as only one instance exists.
        super((byte) 26);
    }
    
    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    public IValue createValue()
    {
       // Overrides the inherited factory so that new values are member property values.
       return DataValueFactory.createMemberPropertyValue(this);
    }
}
