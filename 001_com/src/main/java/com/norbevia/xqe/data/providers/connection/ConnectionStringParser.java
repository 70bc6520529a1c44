package com.norbevia.xqe.data.providers.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class will tokenize a connection string and parse through them. Most methods accept TokenHandler implementation
 * object that has callback methods that will be called when a token is found in the connection string. If the connection
 * string contains a non-key/value pair (that is, a simple value) it is treated as a key=value pair where both the key
 * and value are the value.
 */
public final class ConnectionStringParser
{
    /**
     * This is a boolean token key.
     */
    public static final String LOCAL = "LOCAL";

    /**
     * This is the placeholder value used to indicate where user-id and password should be filled in in the clear text
     * version of the connection string.
     */
    public static final String PLACEHOLDER = "%s";

    /**
     * This is the token key used to identify the provider type.
     */
    public static final String PROVIDER_TYPE = "PROVIDER_TYPE";

    /**
     * This is the character sequence used to separate tokens in the connection string.
     */
    private static final String DELIMITER = ";";

    /**
     * Error message used when the connection string is null.
     */
    private static final String ERRMSG_CONNECTIONSTRING_WAS_NULL = "The connection string was null";

    /**
     * Error message used when a {@link TokenHandler} is null.
     */
    private static final String ERRMSG_HANDLER_WAS_NULL = "The callback handler was null";

    // Ensure the class can't be instantiated as all methods are static
    private ConnectionStringParser()
    {
    }

    /**
     * Read a connection string and call the TokenHandler methods as tokens are encountered. Handles key/value 
     * (passed to onKeyValueToken) and standalone values (passed to onSimpleToken).
     * 
     * @param connectionString
     *            the connection string to tokenize
     * @param handler
     *            the handler used to pull tokens from the connection string
     */
    public static void parse(String connectionString,
                             TokenHandler handler)
    {
        // An empty string is accepted and produces no callbacks.
        if (null == connectionString) {
            throw new NullPointerException(ERRMSG_CONNECTIONSTRING_WAS_NULL);
        }

        if (null == handler) {
            throw new NullPointerException(ERRMSG_HANDLER_WAS_NULL);
        }

        // Only parse connection strings with some content
        if (connectionString.length() > 0)
        {
        	parseSequenceToHandler(connectionString, handler);
        }
    }

    /**
     * Read a connection string into a Map. Keys in the map are the token keys. The value will be same as the key for simple values.
     * The special Provider Type token will be saved to the map with the key PROVIDER_TYPE (constant PROVIDER_TYPE)
     * 
     * @param connectionString
     *            the connection string to tokenize
     * 
     * @return A Map of the key=value pairs found in the connection string
     */
    public static Map<String, String> parse(final String connectionString)
    {
        if (null == connectionString)
        {
            throw new NullPointerException(ERRMSG_CONNECTIONSTRING_WAS_NULL);
        }

        // A key seen twice keeps its last value, because HashMap.put overwrites.
        final Map<String, String> connectionParameters = new HashMap<String, String>();
        
        // Create a handler to eat the key/value tokens
        TokenHandler mapHandler = new TokenHandler()
        {
            public void onKeyValueToken(String key,
                                        String value)
            {
                connectionParameters.put(key, value);
            }

            public void onSimpleToken(String value)
            {
                connectionParameters.put(value, value);
            }
        };
        
        // The first 3 tokens (the empty one before the leading ";", LOCAL, and the provider, i.e. PC) are positional. Extract those tokens
        ExtractPositionalArgumentsTokenHandler positionalHandler = new ExtractPositionalArgumentsTokenHandler();
        positionalHandler.setNextHandler(mapHandler);
        // Parse the string using the chain
        parseSequenceToHandler(connectionString, positionalHandler);
        // The third positional token is the provider type
        connectionParameters.put(PROVIDER_TYPE, positionalHandler.getProviderType());
        return connectionParameters;
    }
    
    /**
     * Read a connection string into a Map. Keys in the map are the token keys. The value will be same as the key for simple values.
     * The special Provider Type token will be saved to the map with the key PROVIDER_TYPE (constant PROVIDER_TYPE).
     * 
     * @param connectionString
     *            the connection string to tokenize
     * @param allowedTokens
     *            the tokens that will be added to the Map. All others are dropped.
     * 
     * @return A Map of the key=value pairs found in the connection string
     * 
     * @throws NullPointerException
     *             If the connection string is null
     */
    public static Map<String, String> parse(final String connectionString,
                                              final Set<String> allowedTokens)
    {
        if (null == connectionString)
        {
            throw new NullPointerException(ERRMSG_CONNECTIONSTRING_WAS_NULL);
        }

        final Map<String, String> connectionParameters = new HashMap<String, String>();

        // Create a handler to eat the key/value tokens
        TokenHandler mapHandler = new TokenHandler()
        {
            public void onKeyValueToken(String key,
                                        String value)
            {
                connectionParameters.put(key, value);
            }

            public void onSimpleToken(String value)
            {
                connectionParameters.put(value, value);
            }
        };
        
        // The first 3 tokens (the empty one before the leading ";", LOCAL, and the provider, i.e. PC) are positional. Extract those tokens
        ExtractPositionalArgumentsTokenHandler positionalHandler = new ExtractPositionalArgumentsTokenHandler();
        // Next filter out the tokens that are not allowed
        FilteringTokenHandler filteringHandler = new FilteringTokenHandler(allowedTokens);
        // The positional handler must come first, so the leading tokens are counted before any
        // filtering drops them.
        positionalHandler.setNextHandler(filteringHandler);
        // Finally, capture any tokens not filtered out in the map.
        filteringHandler.setNextHandler(mapHandler);
        // Parse the string using the chain
        parseSequenceToHandler(connectionString, positionalHandler);
        // The third positional token is the provider type
        connectionParameters.put(PROVIDER_TYPE, positionalHandler.getProviderType());
        return connectionParameters;
    }

    /**
     * Parse a sequence.  Iterate over the string breaking it into token as needed.
     * @param sequence The sequence of tokens.
     * @param handler The token handler.
     */
    private static void parseSequenceToHandler(String sequence, TokenHandler handler)
    {
        // split at the delimiter
        String[] elements =  sequence.split(DELIMITER);
        for (int index = 0; index < elements.length; index++)
        {
            parseTokenToHandler(elements[index], handler);
        }
    }

    /**
     * Parse a token. Will look for "=" to determine if it is a key/value pair or a simple value.
     * @param token the token to process
     * @param handler the handler
     */
    private static void parseTokenToHandler(String token, TokenHandler handler)
    {
        // Only the first "=" splits, so "a=b=c" gives key "a" and value "b=c". "=x" gives an empty
        // key.
        int equalIndex = token.indexOf('=');
        if (equalIndex != -1) {
            String key = token.substring(0, equalIndex);
            String value = token.substring(equalIndex + 1);
            handler.onKeyValueToken(key, value);
        } else {
            handler.onSimpleToken(token);
        }
    }

    /**
     * Simple interface used to provide callbacks when pulling tokens out of connection strings
     */
    public interface TokenHandler
    {
        /**
         * Will be called in the case of a simple, or non-key value pair, token. It is up to the implementer
         * to determine the key.
         *
         * @param value
         *            the token value that is not a key/value pair.
         */
        void onSimpleToken(final String value);

        /**
         * Called when the string parser encounters a token that is a key=value pair.
         *
         * @param key
         *            the key of the token
         * @param value
         *            the value of the token. This may include the %s sequence. It is up to the calling method
         *            to know what the different tokens mean in a particular context
         */
        void onKeyValueToken(final String key,
                             final String value);

    }

    /**
     * Abstract base class useful when creating chained token handlers.  The next handler
     * handles all tokens that the current handler did not.
     */
    public static abstract class ChainedTokenHandler implements TokenHandler
    {
        private TokenHandler nextHandler = null;
        
        /**
         * Set the next handler for tokens that this handler did not handle
         * @param theNextHandler The next handler in the chain
         */
        public void setNextHandler(TokenHandler theNextHandler)
        {
            nextHandler = theNextHandler;
        }
        
        /**
         * Handle the next token or pass on if not handled
         */
        public final void onKeyValueToken(String key, String value)
        {
            // When the next handler is null, unhandled tokens are silently dropped.
            if (!handleKeyValueToken(key, value) && null != nextHandler)
            {
                nextHandler.onKeyValueToken(key, value);
            }
        }

        /**
         * Handle the next token or pass on if not handled
         */
        public final void onSimpleToken(String value)
        {
            if (!handleSimpleToken(value) && null != nextHandler)
            {
                nextHandler.onSimpleToken(value);
            }
        }

        /**
         * Can the key/value pair be handled
         * @param key The key
         * @param value The value
         * @return True if pair was handled, false otherwise
         */
        public abstract boolean handleKeyValueToken(String key, String value);

        /**
         * Can the token be handled
         * @param value The token
         * @return True if token was handled, false otherwise
         */
        public abstract boolean handleSimpleToken(String value);
    }

    /**
     * Special handler that filters out any tokens not listed as allowed.
     */
    public static class FilteringTokenHandler extends ChainedTokenHandler
    {
        private Set<String> allowedTokens = null;

        /**
         * Creates a {@link FilteringTokenHandler} object.
         * 
         * @param theAllowedTokens
         *            The set of allowed tokens.
         */
        public FilteringTokenHandler(final Set<String> theAllowedTokens)
        {
            allowedTokens = theAllowedTokens;
        }

        /**
         * Filters the next token or pass on if not filtered out
         */
        public boolean handleKeyValueToken(String key, String value)
        {
            return !allowedTokens.contains(key);
        }
        
        /**
         * Filters the next token or pass on if not filtered out
         */
        public boolean handleSimpleToken(String value)
        {
            return !allowedTokens.contains(value);
        }
    }
    
    /**
     * Special handler that pulls out the positional arguments found at the start of a connection String
     */
    public static class ExtractPositionalArgumentsTokenHandler extends ChainedTokenHandler
    {
        private static final int FIRST_PART = 1;
        private static final int SECOND_PART = 2;
        private static final int THIRD_PART = 3;
        
        private boolean local = false;
        private String providerType = null;
        private int part = 0;
        
        /**
         * What was the local part of the connection string
         * @return True if connecting to a local data source, false otherwise
         */
        public boolean isLocal()
        {
            return local;
        }
        
        /**
         * What is the provider type
         * @return The provider type
         */
        public String getProviderType()
        {
            return providerType;
        }

        /**
         * Will update the part number and pass the token on.
         */
        public boolean handleKeyValueToken(String key, String value)
        {
            // Key/value tokens also advance the count. A pair before the third simple token shifts
            // positions, and the provider type is then never set.
            part++;
            
            // Key/value tokens are always passed on
            return false;
        }
        
        /**
         * Will update the part number and extract the positional information based on the
         * number of parts seen so far
         */
        public boolean handleSimpleToken(String value)
        {
            part++;
            
            // Update the positional information
            if (FIRST_PART == part) {
                // The empty token before the leading delimiter
                return true;
            } else if (SECOND_PART == part) {
                // Determines if it is a local / remote connection
                local = LOCAL.equals(value);
                return true;
            } else if (THIRD_PART == part) {
                // The provider type
                providerType = value;
                return true; 
            } else {
                // Send the token along for processing
                return false;
            }
        }
    }
}
