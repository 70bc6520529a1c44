package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

/**
 * The error an XMLA server reports in place of a cell value: the Error element's ErrorCode and
 * Description. Either may be null when the server leaves it out.
 */
public final class XMLAErrorValue
{
    private final String errorCode;
    private final String description;

    public XMLAErrorValue( String errorCode, String description )
    {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public boolean equals( Object other )
    {
        if ( !( other instanceof XMLAErrorValue ) )
        {
            return false;
        }
        XMLAErrorValue that = (XMLAErrorValue)other;
        // A null field equals only null, so two errors with the same code and description are
        // equal.
        return same( errorCode, that.errorCode ) && same( description, that.description );
    }

    private static boolean same( String a, String b )
    {
        return a == null ? b == null : a.equals( b );
    }

    @Override
    public int hashCode()
    {
        // Null parts hash to 0, matching how same() treats null, so equal values hash alike.
        return ( errorCode == null ? 0 : errorCode.hashCode() ) * 31
                + ( description == null ? 0 : description.hashCode() );
    }

    /**
     * The text written for the error, e.g. "#ERR 1234: Division failed".
     */
    @Override
    public String toString()
    {
        // Null parts print as "null", e.g. "#ERR null: Division failed".
        return "#ERR " + errorCode + ": " + description;
    }
}
