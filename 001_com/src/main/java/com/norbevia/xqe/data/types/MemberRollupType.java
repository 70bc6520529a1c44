/*
 * Declares a string type named "rollupType", kept as one shared instance because its constructor
 * is private.
 */
package com.norbevia.xqe.data.types;

public final class MemberRollupType extends StringType
{
    static final long serialVersionUID = -5555305803330082777L;

    /**
     * The name drops the Member prefix that the class name carries.
     */
    public static final String TYPE_NAME = "rollupType";
    
    public static final MemberRollupType DEFAULTMEMBERROLLUPTYPE = new MemberRollupType();
    
    private MemberRollupType()
    {
        super((byte) 1);
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

}
