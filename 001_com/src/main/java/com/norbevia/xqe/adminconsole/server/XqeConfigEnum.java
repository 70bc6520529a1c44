/*
 * Holds one allowed value of an enumerated setting, with the value, the text shown to users and a
 * name.
 */
package com.norbevia.xqe.adminconsole.server;

public class XqeConfigEnum
{
    private String mValue = null;
    private String mDisplayName = null;
    private String mName = null;

    XqeConfigEnum(String name, String displayName, String value)
    {
        mName = name;
        mValue = value;
        mDisplayName = displayName;
    }

    public String getValue()
    {
        return mValue;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public String toString()
    {
        // The name is left out of this text, so only the value and the display name appear.
        return "[ value = " + mValue + " ,displayName = " + mDisplayName + "]";
    }
}
