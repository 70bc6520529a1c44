package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqebifw.bibushandler.content.CMCacheService.CMSessionViaCMCService;
import com.norbevia.xqebifw.bibushandler.content.Dispatcher.CMSessionViaDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Session data is represented here. Helper methods for
 * retrieving useful data about the session are provided here.
 * 
 */
public class CMSession
    {
    /**
     * Obtains a session by first trying the content manager cache service when it is enabled, then
     * falling back to the dispatcher. An XQERuntimeException from either path is rethrown
     * unchanged and never triggers the fallback.
     */
    public static CMSession create(
            IRequestEnvironment env)
        {
        CMSession cmS = null;
        
        if ( CMEntityPool.tryUsingCMCacheService() )
            {                
            try
                {
                cmS = CMSessionViaCMCService.create( env );
                }
            catch(XQERuntimeException e)
                {
                throw e;  
                }
            }
        
        // A null result, whether from a cache miss or because the cache service was not tried,
        // sends the request to the dispatcher. The result is returned as is, so null is still
        // possible if the dispatcher also yields null.
        if ( cmS == null ) // null check here will catch cache misses
            {
            try
                {
                cmS = CMSessionViaDispatcher.create( env );
                }
            catch(XQERuntimeException e)
                {
                throw e;  
                }
            }
        
        return cmS;
        }
    
    
    
    
    /** keep all identity information for the session in this List **/
    protected volatile List<ICMSessionIdentity> identities = null;
    
    // stores the session's identities based on defaultName, searchPath, and objectClass (stored separately)
    protected volatile List<ICMSessionIdentity> identitiesForMacroProcessing = null;
    
    /** for optimization store the cms user class ids in a string **/
    private volatile String userClassIds = null;
    
    /** tenant ID of this session */
    protected volatile String sessionTenantID = "";
    
    /** global parameters (effective) **/
    protected volatile Map<String, Parameter> effectiveGlobalParametersMap = null;
    
    /** 
     * Constructor is protected so as not to allow direct instantiation.  Currently, 
     * subclasses are responsible for their own instantiation.
     */
    protected CMSession(
            )
        {
        this.identities = new ArrayList<ICMSessionIdentity>();
        }
    
    
    /**
     * 
     * @param filters  a list of ICMSessionIdentity types to exclude
     * @return a list of defined ICMSessionIdentity(ies)
     */
    public List<ICMSessionIdentity> getIdentitiesList(
            List<String> filters
            )
        {
        // without filters the identities are returned as an unmodifiable view
        List<ICMSessionIdentity> ans =  Collections.unmodifiableList( identities );
        
        // A null or empty filter list skips filtering and returns a read-only view that follows
        // later changes to the identities. A non-empty list returns a fresh, modifiable copy
        // without the excluded types.
        if (filters != null && filters.size( ) > 0)
            {
            //someone has passed us a filter list to sift the identities against
            ans= new ArrayList<ICMSessionIdentity>();
            
            Iterator<ICMSessionIdentity> ite = identities.iterator();
            while ( ite.hasNext() )
                {
                ICMSessionIdentity
                id = ite.next();
                // Filters match against getType(). For identities built from a search path this is
                // the object class, so an identity with a null type is kept unless the filter list
                // itself contains null.
                if (!filters.contains( id.getType()))
                    {
                    ans.add(id);
                    }                
                }
            
            }
        
        return ans;
        }
    
    /**
     * 
     * @return a list of defined ICMSessionIdentity(ies)
     */
    public List<ICMSessionIdentity> getIdentitiesList(
            )
        {
        // An empty filter list means the result is the unmodifiable view of every identity.
        List<String>   filters= new ArrayList<String>();
        return getIdentitiesList( filters );
        }
    
    /*
     * returns the identities of the session, each followed by a semicolon.
     */
    public
    String getUserClassIDs(
            )
        {
        List<String>   filters= new ArrayList<String>();
        return getUserClassIDs( filters);
        }
    
    /**
     * 
     * @param filters  a list of ICMSessionIdentity types to exclude
     * @return string
     */
    public String getUserClassIDs(
            List<String> filters
            )
        {
        // The string is computed once and then cached, so filters passed on later calls are
        // ignored. The first caller's filters decide the cached result for all callers.
        if (this.userClassIds == null? true: false )
            {
            List<ICMSessionIdentity>
            ids = getIdentitiesList( filters );
            if (ids != null)
                {
                StringBuilder buffer = new StringBuilder();
                for (ICMSessionIdentity obj : ids)
                    {
                    // Each identity is followed by a semicolon. For example, identities "a" and
                    // "b" give "a;b;", and an empty list gives "".
                    buffer.append( obj.getIdentity() );
                    buffer.append(";");
                    }
                userClassIds = buffer.toString();
                }
            }
        return this.userClassIds;
        }
    
    /** Get the tenant ID of the session
     * @return string **/
    public String getSessionTenantID () 
        {
        return sessionTenantID;
        }
    
    /**  Get the global prompt effective parameters
     * @return map **/
    public Map<String, Parameter> getEffectiveGlobalParametersMap()
        {
        return effectiveGlobalParametersMap;
        }
    
    
    /**
     * Retrieves the session identities from content manager and stores them locally
     * in identitiesForMacroProcessing. They are only queried the first time.
     * @param env
     * @return the session identities that have a default name
     */
    public synchronized List<ICMSessionIdentity> loadIdentityDefaultNamesFromCM(
            IRequestEnvironment env
            )
        {
        // if the local variable identitiesForMacroProcessing has not been retrieved
        // do so now
        if (null == identitiesForMacroProcessing)
            {
            // Results are collected in a temporary list and published only after the whole query
            // succeeds, so callers never see a partly filled list.
            List<ICMSessionIdentity> identitiesForMacroProcessingTemp = new ArrayList<ICMSessionIdentity>();
        
            // Build a bibusHeader 
            BiBusHeader bibusHeader = CMUtils.buildBiBusHeader( env );
            
            ContentManagerService_PortType  port = null;
            
            try
                {
                port = BaseCMCommand.getContentManagerServicePort( bibusHeader );
                
                // query the session
                SearchPathMultipleObject smo= new SearchPathMultipleObject( "~~" );
                PropEnum [] props = {PropEnum.identity};
                PropEnum referenceProps [] = {PropEnum.searchPath , PropEnum.defaultName, PropEnum.objectClass};
                Sort sortOrder[] = { new Sort(OrderEnum.ascending, PropEnum.identity) };     
                RefProp[] refPropArray = new RefProp[1];
                refPropArray[0] = new RefProp( referenceProps, PropEnum.identity);
                QueryOptions options = new QueryOptions();
                options.setRefProps( refPropArray );   
                
                // invoke the port
                BaseClass[] res = port.query( smo, props, sortOrder, options);
                    
                // process the results. 
                for (int i=0; i<res.length; i++)
                    {
                    BaseClass baseClass = res[i];
                    
                    // Anything other than a Session in the result is skipped.
                    if (baseClass instanceof Session)
                        {
                        // Get the identity property when we have a session
                        Session  session = (Session)baseClass;
                        BaseClassArrayProp identity = session.getIdentity();           
                        BaseClass[] values = identity.getValue();
                        
                        // Iterate through the identities
                        for ( BaseClass bclass : values)
                            {
                            String  defaultName = null;
                            String  searchPath = null;
                            String objectClass = null;
                           
                            // Each reference property may be absent, so each is read separately
                            // and left null when it is missing.
                            if ( null != bclass.getDefaultName() )
                                {
                                defaultName = bclass.getDefaultName().getValue();
                                }
                            
                            if ( null != bclass.getSearchPath())
                                {
                                searchPath = bclass.getSearchPath().getValue();
                                }
                            
                            if (
                                (  null != bclass.getObjectClass() ) &&
                                (  null != bclass.getObjectClass().getValue() ) 
                                )
                                {                            
                                objectClass =  bclass.getObjectClass().getValue().getValue();
                                }
                        
                            // if default name is not null, keep it
                            if ( null != defaultName )
                                {
                                ICMSessionIdentity id = new CMSessionIdentity( defaultName, searchPath, objectClass );               
                                identitiesForMacroProcessingTemp.add( id );
                                }
                            }
                        }
                    }
                }
            
                catch( Exception e)
                    {
                    // Every failure, including a failure to obtain the port, is rethrown as an
                    // XQERuntimeException.
                    throw  XQERuntimeException.wrap( e ); 
                    }
                
                
                identitiesForMacroProcessing = identitiesForMacroProcessingTemp;
                
                }
            
            return identitiesForMacroProcessing;
        }
    
    /**
     * Replaces the identities of the session
     * @param idList
     */
    public void setIdentitiesList(
            List<ICMSessionIdentity> idList
            )
        {
        // The caller's list is stored directly, not copied. The cached userClassIds string is not
        // reset here, so it can remain out of step with the new list.
        identities = idList;
        }
    
}
