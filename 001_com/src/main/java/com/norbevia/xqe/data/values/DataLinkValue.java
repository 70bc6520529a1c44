package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataLinkType;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.dom4j.Element;

/**
 * The DataLinkValue is the base implementation of the SQL Type: SQL_TYPE_DATALINK
 */
public class DataLinkValue extends Value
{
    /** local serial version ID. */
    static final long serialVersionUID = -4231132006736867360L;
    
    /** The string value of this datalink. */
    private String value;
    
    /** If we retrieve the URL from the string value, then cache it here. */
    private URL url;

    /**
     * Constructor
     */
    DataLinkValue()
    {
        super( DataLinkType.DATALINKTYPE );
    }

    /** Creates a URL from the string value. */
	public URL getURL() throws MalformedURLException
    {
    	return new URL(value);
    }
	
	/**
	 * set the URL value
	 * @param aValue
	 */
	public void set(URL aValue)
	{
		// Keeping the URL lets getString skip parsing. A null URL throws NullPointerException.
		url = aValue;
		value = url.toExternalForm();
		setNotNull();
	}

	/**
	 * set the string value
	 * @param aUrl
	 */
    public void set( String aUrl )
    {
        value = aUrl;
        // Drops the cached URL so that getString parses the new text.
        url = null;
        setNotNull();
    }
    
    /**@see com.norbevia.xqe.data.values.Value#copyFrom()*/
    public void copyFrom( IValue iValue )
    {
        if( iValue.isNull() )
            setNull();
        else
        {
            // For another datalink, the raw link text is taken. Its getString would fetch the
            // linked content instead.
            String str = iValue instanceof DataLinkValue ? ((DataLinkValue) iValue).value
                : ((Value) iValue).getString();
            set(str);
        }
    }
    
    /**@see com.norbevia.xqe.data.values.IValue#getObject()*/
	public Object getObject()
    {
    	return value;
    }
    
    /** Reads the content the link points to, one line at a time. */
    public String getString()
    {
        String result = null;
        BufferedReader reader = null;
		try 
		{
			// Parses and caches the URL on first use. Every call still opens a new connection.
			if ( url == null && value != null )
	            url = getURL();
	        URLConnection connection = url.openConnection();
	        reader = new BufferedReader( new InputStreamReader(
	            connection.getInputStream() ) );
			String  line = null;
			StringBuilder content = new StringBuilder();
	        // Each line gets a trailing "\n", the last one included, so the original line endings
	        // are lost. Bytes are decoded with the platform default charset.
	        while ((line = reader.readLine()) != null) 
	        {
				content.append(line + "\n");
	        }
	        result = content.toString();
		} 
		catch ( IOException e )
		{
			throw new XQERuntimeException(e);
		}
		finally
		{
			if ( reader != null )
			{
				try
				{
					reader.close();
				}
				catch ( IOException e )
				{
				}
			}
		}
	    return result;
    }
    
	/**@see com.norbevia.xqe.data.values.IValue#hashCode()*/
	public int hashCode()
    {
	    // Hash, equality and ordering use the link text, never the fetched content.
	    return value.hashCode();
    }
	
	/**@see com.norbevia.xqe.data.values.IValue#equals(java.lang.Object)*/
	public boolean equals( Object obj )
    {
	    if ( obj instanceof String )
	    {
	    	return value.equals(obj);
	    }
	    if ( obj instanceof DataLinkValue )
	    {
	    	return value.equals(((DataLinkValue) obj).value);
	    }
	    return false;
    }
	
	/**@see com.norbevia.xqe.data.values.IValue#compareTo(java.lang.Object)*/
	public int compareTo(Object o)
	{
		if ( o instanceof DataLinkValue )
			return value.compareTo(((DataLinkValue) o).value);
		// Anything other than a datalink must be a String, or the cast throws ClassCastException.
		return value.compareTo((String)o);
	}

    /**
     * @see com.norbevia.xqe.data.values.Value#exactlyEquivalent(com.norbevia.xqe.data.values.Value)
     */
	public boolean exactlyEquivalent(final Value otherValue)
    {
		boolean result = super.exactlyEquivalent( otherValue );

		if ( result && isOK() )
		{
	        if (value == null)
	        	result = ((DataLinkValue)otherValue).value == null;
	        else
	        	result = value.equals(((DataLinkValue)otherValue).value);
		}

		return result;
    }

	public String toString()
	{
		// Gives the link text, unlike getString, which fetches the content.
		return value;
	}
	
	/**@see com.norbevia.xqe.data.values.Value#persistAttributes(com.norbevia.xqe.ast.XQEPersistContext)*/
    public void persistAttributes( XQEPersistContext ctx )
    {
        super.persistAttributes( ctx );
    }

    /**@see com.norbevia.xqe.data.values.Value#restore(com.norbevia.xqe.ast.XQERestoreContext, org.dom4j.Element)*/
    public void restore( XQERestoreContext ctx, Element node )
    {
    }
}
