/*
 * Represents a content-manager user as a name plus a map from parameter keys to value lists, which
 * subclasses fill through addToParmMap. The static create factory picks the source: it tries the
 * cache-service variant when CMEntityPool allows it, and falls back to the dispatcher variant when
 * that yields nothing.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICMUser;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqebifw.bibushandler.content.CMCacheService.CMUserViaCMCService;
import com.norbevia.xqebifw.bibushandler.content.Dispatcher.CMUserViaDispatcher;

import java.util.ArrayList;
import java.util.Map;

public class CMUser implements ICMUser
    {
    
    // for local parameters
    protected static final String ACCOUNT_PREFIX = "account.";
    /**
     * Both prefixes extend ACCOUNT_PREFIX, giving "account.personalInfo." and
     * "account.parameters.".
     */
    protected static final String PERSONAL_PREFIX = ACCOUNT_PREFIX + "personalInfo.";
    protected static final String PARAMETERS_PREFIX = ACCOUNT_PREFIX + "parameters.";
    protected static final String SEARCH_PATH = "~";

    protected volatile String userName;
    protected volatile Map<String, ArrayList<String>>  params;

    
    public static  CMUser create(
            IRequestEnvironment env
            )
    {
    CMUser cmU = null;
    
    if ( CMEntityPool.tryUsingCMCacheService() )
        {                
        try
            {
            cmU =  CMUserViaCMCService.create( env );
            }
        catch(XQERuntimeException e)
            {
            throw e;  
            }
        }
    
    // A null here means the cache service was skipped or missed, so the dispatcher path runs; an
    // XQERuntimeException from either path propagates unchanged.
    if ( cmU == null ) // null check here will catch cache misses
        {
        try
            {
            cmU =  CMUserViaDispatcher.create( env );
            }
        catch(XQERuntimeException e)
            {
            throw e;  
            }
        }
    
    return cmU;
    }



    @Override
    public String getName()
        {
        return this.userName;
        }
    
    @Override
    public void setName(String name)
        {
        this.userName = name;
        }
    
    /**Returns the user's parameters
     * @return Map -- Parameters
     */
    @Override
    public Map<String, ArrayList<String>> getParameterMap()
        {
        return this.params;
        }

    /**Adds the parameter to the parameter Map
     * @param key is the parameter to set
     * @param value is the value of the parameter
     */
    protected void addToParmMap(
            String key,
            String value
            )
        {
        // Each call stores a fresh one-element list, so a repeated key replaces earlier values
        // instead of appending; params must already be non-null, since it is never created here.
        ArrayList<String> values = new ArrayList<String>();
        values.add( value );
        this.params.put( key, values );
        }

    
    }
