/*
 * Reads the whole path result into memory and then iterates over it. initialize evaluates the path
 * expression on the stream once and keeps the result as a JSONArray, and hasNext and next walk
 * that array with a row index.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.json.JsonPathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class BasicJSONReader extends AbstractJSONReader
{
    /**
     * Set by initialize during the super constructor, so it must keep having no initializer: field
     * initializers run after the super constructor and would overwrite it.
     */
    private JSONArray jsonObj;
    private int nRows = 0;
        
    BasicJSONReader(AbstractConnection connection, IValue content, String pathExpr) throws IOException {
    	super (connection, content, pathExpr);
    }
    
    BasicJSONReader(URLConnection connection, String pathExpr) throws IOException {
        super(connection, pathExpr);        
    }

	@Override
	protected void initialize(InputStream iStream, String pathExpr) {
		try
        {
            readFromInputStream(iStream, pathExpr);
        }
        catch (IOException e)        
        {
            // initialize cannot throw IOException, so read failures leave the constructor as an
            // unchecked wrapper.
            throw new XQERuntimeException(e);
        }
	}
    
    /**
     * {@inheritDoc}
     */
    public boolean hasNext()
    {       
        return nRows < jsonObj.size();
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject next()
    {
        // Post-increment returns the current row and then advances; with 3 rows the calls return
        // indexes 0, 1 and 2, and hasNext then turns false.
        return (JSONObject)jsonObj.get(nRows++);
    }
    
    /**
     * Parse an inputstream to get the requested json value
     *
     */            
    private void readFromInputStream(InputStream iStream, String pathExpr) throws IOException
    {                                 
    	Object jObj = JsonPathUtils.readFromInputStream(iStream, pathExpr);
        if (jObj instanceof JSONArray)                      
            jsonObj = (JSONArray)jObj;
        else
        {
            // A single non-array result is wrapped in a one-element array so iteration works the
            // same way.
            jsonObj = new JSONArray();
            jsonObj.add((JSONObject)jObj);
        }  
    }
}
