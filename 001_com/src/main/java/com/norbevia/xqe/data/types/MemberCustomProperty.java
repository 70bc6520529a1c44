/*
 * Declares the "memberCustomProperty" string type as a single instance reachable through
 * DEFAULTMEMBERCUSTOMPROPERTY; it adds only its name to StringType.
 */
package com.norbevia.xqe.data.types;

public final class MemberCustomProperty extends StringType
{
    static final long serialVersionUID = -5554445803330082777L;

    public static final String TYPE_NAME = "memberCustomProperty";
    
    public static final MemberCustomProperty DEFAULTMEMBERCUSTOMPROPERTY = new MemberCustomProperty(); 
    
    private MemberCustomProperty()
    {
        // Uses the same byte 1 as MemberRollupType and MultiPartBusinessKeyType.
        super((byte) 1);
    }
    
    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

}
