/*
 * Chooses between a paging reader and a plain streaming reader from the path of the URL connection
 * property, then delegates iteration and release to it. Paths containing one of the cursor-based
 * segments get the inner CollectionReader. That reader positions the parser at the first item of
 * the top-level data array and later scans the remaining tokens for the next-page link. Items are
 * cast to JSONObject on the way out.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import net.minidev.json.JSONObject;

public class FacebookReader implements JSONReader
{       
    /**
     * Matched by contains as substrings of the URL path, not as whole path segments.
     */
    private static final String[] CURSOR_BASED_APIS = {"/posts", "/statuses", "/feed", "/photos","/videos", "/links"};

    private JSONReader reader;
    
    FacebookReader(AbstractConnection connection, Map<String,Object> properties, String thePathExpr) throws IOException
    {
        String connectionURL = (String)properties.get("URL");
        String path = new URL(connectionURL).getPath();
        // A path of /me/feed contains "/feed" and is read page by page, while /me/friends matches
        // none and is streamed.
        if (contains(CURSOR_BASED_APIS, path))
        {
            reader = new CollectionReader(connection, properties, thePathExpr);
        }
        else
        {
            reader = new StreamingJSONReader(connection, properties, thePathExpr);
        }
    }
 
    /**
     * {@inheritDoc}
     */
    public boolean hasNext() 
    {
        return reader.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject next()
    {
        return (JSONObject)reader.next();
    }

    /**
     * {@inheritDoc}
     */
    public void remove() {}
    
    /**
     * {@inheritDoc}
     */
    public void release() {
        reader.release();
    }
    
    /**
     * Linear scan that returns true on the first element found anywhere inside value; an empty
     * array gives false.
     */
    protected static boolean contains(String[] array, String value)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (value.contains(array[i]))
            {
                return true;
            }
        }
        return false;
    }
    
    private class CollectionReader extends PagingReader
    {
        private static final String DATA = "data";
        private static final String NEXT = "next";
        private static final String CURSORS = "cursors";

        CollectionReader(AbstractConnection connection, Map<String, Object> properties, String path)
        {
            super(connection, properties, path);
        }                

        @Override
        protected String getNextPageURL()
        {        
            String nextPageURL = null;
            JsonToken token;
            try
            {
                // Reads forward from wherever the parser stands and stops at the first next field.
                // If the stream ends without one, nextPageURL stays null.
                while (null != (token = parser.nextToken()))
                {                
                    if (token == JsonToken.FIELD_NAME)
                    {
                        String name = parser.getCurrentName();
                        // The whole cursors object is skipped so that its nested fields are never
                        // taken for the next-page link.
                        if (name.equals(CURSORS))
                        {
                            parser.nextToken();//cursors value
                            parser.skipChildren();//skip cursors next & before
                        }
                        else if (name.equals(NEXT))
                        {
                            parser.nextToken();
                            nextPageURL = (String)JSONUtil.parseValue(parser);
                            break;
                        }
                    }
                }
            }
            catch(IOException e)
            {
                throw new XQERuntimeException(e);
            }
            return nextPageURL;
        }
        
        @Override            
        protected void getContentImpl()
            throws IOException
        {
            // Expects the page to open with an object whose first field is data; otherwise the
            // parser is left on that first token.
            parser.nextToken();//start object
            JsonToken token = parser.nextToken();
            if (token == JsonToken.FIELD_NAME && parser.getCurrentName().equals(DATA))
            {
                parser.nextToken();//start array
                // Leaves the parser on the first item's START_OBJECT token.
                parser.nextToken();//start object
            }
        }
    }      
}
