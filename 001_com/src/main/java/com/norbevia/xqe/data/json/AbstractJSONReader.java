/*
 * Base for readers that turn a source into a JSON InputStream and then pass that stream and a path
 * expression to the subclass's initialize method. The package-private content constructor picks
 * the stream from the content value's type code, and the public one reads straight from an open
 * URLConnection. Both call initialize from inside the constructor, so subclass setup runs before
 * any subclass field initializers do.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import net.minidev.json.JSONObject;

public abstract class AbstractJSONReader implements JSONReader
{
    /**
     * Does not call initialize, so a subclass that uses this constructor must set up its own
     * reading state.
     */
    AbstractJSONReader(){}
    
    AbstractJSONReader(AbstractConnection connection, IValue content, String pathExpr) throws IOException 
    {    	
    	InputStream iStream = null;
    	// The type code picks the source: inline text, a wrapped byte stream, a plain URL, or
    	// otherwise a property map used with the named connection.
    	byte cclTypeCode = content.getDataType().getCCLTypeCode();
        if (cclTypeCode == DataTypeCode.CCLDTYPEEXTERNALBUFFER || cclTypeCode == DataTypeCode.CCLDTYPEJSON) // path or json document
        {
            // getBytes() with no argument encodes with the platform default charset.
            iStream = new ByteArrayInputStream(content.toString().getBytes());
        }
        else if (cclTypeCode == DataTypeCode.CCLDTYPEJAVAOBJECT && ((Value)content).getObject() instanceof ByteArrayInputStream )
        {
            iStream = (ByteArrayInputStream)((Value)content).getObject();
        }
        else
        {
        	URLConnection urlConnection = null;
            if (cclTypeCode == DataTypeCode.CCLDTYPEURL) // URL
            {
                //URL without properties
                urlConnection = AuthenticationHelper.createSimpleURLConnection(content.toString());
            }
            else // named connection
            {
				// Any other type code must wrap a JSONObject holding the connection properties for
				// the named connection.
				Map<String, Object> properties = (JSONObject)((Value)content).getObject();
                urlConnection = AuthenticationHelper.createURLConnection(connection, properties);
            }
            iStream = JSONUtil.getInputStream(urlConnection);
        }   
        
        initialize(iStream, pathExpr);
    }
    
    public AbstractJSONReader(URLConnection connection, String pathExpr)throws IOException
    {
        initialize(JSONUtil.getInputStream(connection), pathExpr);
    }

    /**
     * Runs inside the superclass constructor, before the subclass's own field initializers.
     */
    protected abstract void initialize(InputStream iStream, String pathExpr);

    /**
     * {@inheritDoc}
     */
    public void remove()
    {
    }
    
    /**
	 * {@inheritDoc}
	 */
    public void release()
    {
    }
}
