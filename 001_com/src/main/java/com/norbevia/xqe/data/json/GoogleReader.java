/*
 * Chooses a paging reader from the URL's host and path and delegates iteration and release to it.
 * Paths under PLUS_V1 or YOUTUBE_V3 on WWW_GOOGLEAPIS_COM page through an items array with the
 * generic PagingReader. Place searches on MAPS_GOOGLEAPIS_COM, other than place details, use
 * GooglePlacesReader, which reads a results array and retries while the service answers with an
 * invalid request. Items are cast to JSONObject on the way out.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.authentication.AuthenticationHelper;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.minidev.json.JSONObject;

public class GoogleReader implements JSONReader
{
    private static final String WWW_GOOGLEAPIS_COM = "www.googleapis.com";
    private static final String MAPS_GOOGLEAPIS_COM = "maps.googleapis.com";
    private static final String MAPS_API_PLACE = "/maps/api/place";
    private static final String MAPS_API_PLACE_DETAILS = "/maps/api/place/details";
    private static final String PLUS_V1 = "/plus/v1";
    private static final String YOUTUBE_V3 = "/youtube/v3";
    
    private JSONReader reader;
    
    GoogleReader(AbstractConnection connection, Map<String, Object> properties, String pathExpr) throws IOException
    {
        String connectionURL = (String) properties.get("URL");
        URL url = new URL(connectionURL);
        String host = url.getHost();
        String path = url.getPath();

        // Paths are matched by prefix here, not by the substring test in contains.
        if (host.equals(WWW_GOOGLEAPIS_COM) && (path.startsWith(YOUTUBE_V3) || path.startsWith(PLUS_V1)))
        {
            reader = new PagingReader(connection, properties, pathExpr, "items", "pageToken", "nextPageToken");
        }
        else if (host.equals(MAPS_GOOGLEAPIS_COM) && path.startsWith(MAPS_API_PLACE) && !path.startsWith(MAPS_API_PLACE_DETAILS))
        {
            reader = new GooglePlacesReader(connection, properties, pathExpr);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {
        return reader.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject next() {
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
     * Overrides getContent so that each page request can be retried. It parses the page header
     * itself, sets the inherited pageToken and leaves the inherited parser on the first result.
     */
    private class GooglePlacesReader extends PagingReader
    {
        private static final String STATUS = "status";
        private static final String INVALID_REQUEST = "INVALID_REQUEST";
        private static final int MAX_TRIES = 5;
        private static final int SLEEP_TIME = 5000;
        
        /**
         * Reset to MAX_TRIES on every page request, so retries spent on earlier pages do not
         * reduce those of later pages.
         */
        private int tries = MAX_TRIES;
        
        GooglePlacesReader(AbstractConnection connection, Map<String, Object> properties, String path) throws IOException
        {
            super(connection, properties, path, "results", "pagetoken", "next_page_token");
        }

        @Override
        protected void getContent(String url)
        {
            JsonFactory factory;
            JsonToken token;
            
            HttpURLConnection urlConnection = null;
            try
            {
                tries = MAX_TRIES;
                
                // Post-decrement gives five attempts. During the last attempt tries is already 0,
                // and that is what lets INVALID_REQUEST finally throw.
                while (tries-- > 0)
                {
                    // The page URL is written into the shared properties map before each
                    // connection is built.
                    properties.put("URL", url);
                    urlConnection = (HttpURLConnection) AuthenticationHelper.createURLConnection(connection, properties);                
                    
                    InputStream iStream = urlConnection.getInputStream();                
                    
                    factory = new JsonFactory(); 
                    // Closes the previous attempt's or page's parser before replacing it.
                    if(this.parser != null)
                    {
                        this.parser.close();
                    }
                    this.parser = factory.createParser(iStream);
                    
                    // With this feature, closing the parser also closes the response stream.
                    this.parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
                    
                    //get the next page url
                    token = this.parser.nextToken();//start object
                    // Cleared so that a page without the next-page field leaves it null instead of
                    // keeping the previous page's token.
                    pageToken = null;
                    while (null != token)
                    {
                        token = this.parser.nextToken();
                        if (token == JsonToken.FIELD_NAME)
                        {
                            String name = this.parser.getCurrentName();
                            // The token is only seen if its field comes before the data array,
                            // because the scan stops at the data key.
                            if (name.equals(nextPageKey))
                            {
                                this.parser.nextToken();
                                pageToken = JSONUtil.parseValue(this.parser);                                
                                continue;
                            }
                            else if (name.equals(dataKey))
                            {
                                this.parser.nextToken();//start array
                                break;
                            }
                        }
                    }
                    
                    token = this.parser.nextToken();//first item in the array or values end
                    // A first result object means the page is usable, and the parser stays on it.
                    if (token == JsonToken.START_OBJECT)
                    {
                        return;
                    }
                    
                    // An empty results array is followed by a status field that decides whether to
                    // stop, fail or retry.
                    if (token == JsonToken.END_ARRAY)
                    {
                        this.parser.nextToken();//field after the array
                        if (this.parser.getCurrentName().equals(STATUS))
                        {
                            this.parser.nextToken();//move to status value
                            String status = (String)JSONUtil.parseValue(this.parser);
                            // OK and ZERO_RESULTS return with no items to read.
                            if (status.equals("OK") || status.equals("ZERO_RESULTS"))
                            {
                                return;
                            }
                            else if (!status.equals(INVALID_REQUEST) || (tries == 0))
                            {
                                throw new IOException(status);
                            }
                        }
                    }
                    // Reaching this point means a retry: the parser is closed and the loop waits
                    // SLEEP_TIME milliseconds, five seconds, before asking again.
                    this.parser.close();
                    Thread.sleep(SLEEP_TIME);
                }
            }
            catch (IOException e)
            {
                try
                {
                    if (urlConnection != null)
                    {
                        // A 401 response becomes a logon failure instead of a generic read error.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        {
                            throw new LogonFailureException(LogonFailureException.SubCodeEnum.UNAUTHORIZED, (String)null);
                        }
                        InputStream eStream = urlConnection.getErrorStream();
                        if (eStream != null)
                        {
                            String error = JSONUtil.readResponse(eStream);
                            // The body of the error stream is attached as the cause so the
                            // service's message is kept.
                            e.initCause(new IOException(error));
                        }
                    }
                    // Rethrown into the inner catch, which wraps it as an unchecked exception.
                    throw e;
                } 
                catch (IOException e1)
                {
                    throw new XQERuntimeException(e1);
                }
            }
            catch (InterruptedException e)
            {
                //interrupted while waiting between tries; stop retrying
            } 
        }
    }
    
    /**
     * True when value contains any element of array as a substring.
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
}
