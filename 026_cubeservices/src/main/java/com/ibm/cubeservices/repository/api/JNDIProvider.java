package com.ibm.cubeservices.repository.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.cubeservices.mdx.common.AdminMessage;
import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.mdx.common.ILogAdapter;
import com.ibm.jndisp.util.TextArrayRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The class which contains all the methods to deal with the content of the JNDI repository which contains the metadata
 * for the XMLCubeServer - this includes the cube definition parameters, server configuration parameters, and relational
 * datasource parameters. This class wraps the methods of the InitialContext class to gain a measure of isolation from
 * ongoing changes to the JNDI API. If a different JNDI Provider or Service Provider Interface (SPI) is used in the
 * future, then no changes would be required in the XMLCubeServer code.
 */
public abstract class JNDIProvider
{
    /**
     * The name for the context that keeps all the relevant Relational metadata for different MultiDimensional Cube
     * Schemas.
     */
    public static final String MDSCHEMACONTEXT = "mdschemas";

    /**
     * The name for the container that holds all the relevant cube definition parameters.
     */
    public static final String CUBESCONTEXT = "cubes";

    /**
     * The name for the container that holds all the relevant cube server configuration parameters.
     */
    public static final String SERVERSCONTEXT = "cubeservers";

    /**
     * The name for the container that holds all the relational datasource parameters.
     */
    public static final String DBMSCONTEXT = "data";

    /**
     * The name for the container the holds the DWE resource ID for a cube schema model (DB, Schema, Model).
     */
    public static final String CUBESCHEMASCONTEXT = "cubeschemas";

    /**
     * The name for the container the holds the DWE resource ID for a cube model (Cube Model).
     */
    public static final String CUBEMODELCONTEXT = "cubemodels";

    /**
     * The name for the container that holds the release property Map.
     */
    public static final String RELEASECONTEXT = "releasecontext";

    /**
     * Flag to indicate that a cube property has not been found.
     */
    public static final int CUBEPROP_NULL = -1;

    /**
     * Flag to indicate that the property was found in the ZalneNex Cube XML property file called
     * "<i>cubename</i>.xml".
     */
    public static final int CUBEPROP_ABX = 1;

    /**
     * Flag to indicate that the property was found in the XMLC cube properties file called
     * "<i>cubename</i>.properties".
     */
    public static final int CUBEPROP_XMLC = 2;

    // Internal variable to keep track of whether to print out the contents of the
    // context to the screen (for debugging purposes)
    private boolean traceIt = true;
    
    private ILogAdapter logger;
  
    /**
     * Enable a feature that prints all the contents of the JNDI repository to the screen when the service provider is
     * accessed. This is useful for debugging, but should probably be disabled when used in production.
     * 
     * A "true" value for the traceIt parameter is used for enabling the feature. A "false" value for the same turns it
     * off.
     * 
     * @return true if trace is enabled, false otherwise.
     */
    public boolean traceEnabled()
    {
        return traceIt;
    }
    
    public void enableTrace()
    {
        traceIt = true;
    }

    public void disableTrace()
    {
        traceIt = false;
    }
    
    public void setLogAdapter( ILogAdapter logger )
    {
        this.logger = logger;
        // mDsManager is created with the object, so it is non-null here and receives the same
        // adapter as this class.
        mDsManager.setLogAdapter( logger );
    }
    
    public abstract MessageListener getMessageListener(); 

    public abstract Locale getServerLocale();
    
    public abstract Locale getJNDILocale();
    
    // The environment properties for the JNDI Initial Context
    protected Hashtable mEnvironment = new Hashtable();

    // A link to the JNDI Initial Context
    // It is lightweight and is designed to be used heavily - kind of a database connection pool
    // in principle. No need to set up 'connections' / 'contexts' over and over again.
    protected Context mContext = null;

    // Semaphore that is used to keep track of whether the context has been correctly started
    protected boolean mContextIsEnabled = false;

    // A pointer to the datasource manager for all relational datasources
    // in the JNDI repository
    protected DataSourceManager mDsManager = new DataSourceManager();

    /**
     * Return the internal JNDI Context object so that other objects can use it directly.
     * 
     * @return Context
     */
    public Context getContext()
    {
        return mContext;
    }

    /**
     * Return the current state of the JNDI Context Service Provider.
     * 
     * @return boolean
     */
    public boolean isContextEnabled()
    {
        return mContextIsEnabled;
    }

    public com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider getDWECommonRepository() {
        if (mDsManager != null)
            return mDsManager.getDWECommonRepository();
        else
            return null;
    }
    
    public abstract void setupEnvironment() throws Exception;

    /**
     * Start up the Service Provider interface by setting up the environment and creating the initial context for the
     * JNDI repository. The JNDI environment parameters have to be set before doing this. The Initial Context is
     * lightweight and may be reused to access the JNDI tree. No need to keep closing and re-opening the context over
     * and over again because it is really a 'connection' in itself. In contrast, the Directory context is much more
     * heavy weight and should only be used for heavy LDAP directory browsing, etc.
     * 
     * @exception Exception
     *                Thrown if the context cannot be created or the metadata upgrade fails.
     */
    public void start() throws Exception
    {
    	// A second call after a successful start returns at once, so the environment, context and
    	// upgrade check run only once until close() clears the flag.
    	if ( mContextIsEnabled ) return;
    	mContextIsEnabled = false;
        try {
        	setupEnvironment();
            // setupEnvironment() must fill mEnvironment first; the InitialContext reads the
            // environment only when it is built.
            mContext = new InitialContext(mEnvironment);
            // The datasource manager shares this same context, so it must be set before the DWE
            // common repository is started.
            mDsManager.setCSLocalContext( mContext );
            mDsManager.setLogAdapter( logger );
            mDsManager.startDWECommonRepository();
            mContextIsEnabled = true;        	
        }
        catch ( Exception e )
        {
            // Any failure during setup leaves the provider disabled and rethrows, so callers see
            // the original exception.
            mContextIsEnabled = false;
            throw e;
        }
        
        // Perform version check/security model upgrade if necessary.
        if ( System.getProperty("ignore_security_upgrade") == null ) {
            boolean bNeedsUpgrade = false;
            try {
                Map releasePropMap = getReleasePropertyMap();
                String version = (String) releasePropMap.get("version");
                if ( version	== null ) {
                	bNeedsUpgrade = true;
                }
                else if (	version.compareTo( "9.7.2.0" ) < 0 ) {
                	bNeedsUpgrade = true;
                }
            }
            catch ( NamingException ne ) {
                bNeedsUpgrade = true;
            }
            
            if ( bNeedsUpgrade ) {
                AdminServices adm = new AdminServices( this );
                try {
                    adm.checkAndUpgradeMetaData();
                }
                catch ( Exception e )
                {
                    // The context stays open but is marked disabled, so the text array methods
                    // return early until start() runs again after close().
                    mContextIsEnabled = false;
                    throw e;					
                }
            }
        }
    }

    /**
     * Bind a textArray object to a label (aliasing). This method binds the given text array to a specific ' label'
     * within the repository. In other words, giving an alias to the object. Since the repository has no hierarchy
     * immediately beneath the root context, no concept of container has to apply. All textArray objects have to
     * be given a categorial label perhaps similar to the "folder" concept. Then, within the folder, individual objects
     * can be labeled.
     * 
     * @param textArrayContextName
     *            The top level container for a certain hierarchy of objects.
     * @param textArrayName
     *            The name of the container under which the text array will be stored
     * 
     * @param textArrayRef
     *            The 'text array' object which is represented in a <code>TextArrayRef</code> objects which extends the
     *            Naming Referenceable class. The underlying 'text array' object needs to be serializable.
     */
    public void bindText(String textArrayContextName, String textArrayName, TextArrayRef textArrayRef)
            throws NamingException
    {
        // Only MDSCHEMACONTEXT is accepted; any other container name makes the call do nothing
        // without error.
        if (!validateTextArrayContextName(textArrayContextName))
            return;
        if (!mContextIsEnabled)
            return;

        Context myTextContextName = null;
        Context myTextName = null;
        try
        {
            // The text array container and the named folder are created on demand, so binding into
            // an empty repository builds the path "mdschemas/<name>/<name>.xml".
            myTextContextName = (Context) mContext.lookup(textArrayContextName);
        } catch (NameNotFoundException e)
        {
            myTextContextName = mContext.createSubcontext(textArrayContextName);
        }

        // Create the text array folder container under the text array context
        try
        {
            myTextName = (Context) myTextContextName.lookup(textArrayName);
        } catch (NameNotFoundException e)
        {
            myTextName = myTextContextName.createSubcontext(textArrayName);
        }

        // Write the ".xml" object into the container
        String objName = textArrayContextName + "/" + textArrayName + "/" + textArrayName + ".xml";
        // rebind replaces any object already bound under the same name rather than failing.
        mContext.rebind(objName, textArrayRef);
    }
        
    /**
     * Print the contents of the textArrayContextName container as well as the textArrayName folder.
     * 
     * @param textArrayContextName
     *            The top level container for a certain hierarchy of objects.
     * @param textArrayName
     *            The name of the container under which the text array will be stored
     */
    public void listText(String textArrayContextName, String textArrayName) throws NamingException
    {
        if (traceEnabled())
            logOut( logger, "## Beginning of listing text arrays ##");
        if (!validateTextArrayContextName(textArrayContextName))
            return;
        // First get the root level of the repository
        if (traceEnabled())
            logOut( logger, "## Here is a list of items at the root of the repository ##");
        // Unlike the other text array methods, this one does not check mContextIsEnabled, so a
        // closed provider fails with a NullPointerException here.
        NamingEnumeration items = mContext.list("");
        int level = 0;
        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();
            showJNDIObject(pair, level); // 0 level deep or indented
        }
        if( traceEnabled() ) logOut( logger, "");

        // Now get the textArrayContextName container (one level deep from root)
        if (traceEnabled())
            logOut( logger, "## Here is a list of items in the textArrayFolderName container ##");
        items = mContext.list(textArrayContextName);
        level = 2; // 2 spaces
        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();
            showJNDIObject(pair, level);
        }
        if( traceEnabled() ) logOut( logger, "");

        // Now get the object itself (two levels deep from root)
        if (traceEnabled()) logOut( logger, "## Here is a list of items in the " + textArrayContextName + "/"
                + textArrayName + " container ##");
        items = mContext.list(textArrayContextName + "/" + textArrayName);
        level = 4; // 4 spaces
        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();
            showJNDIObject(pair, level);
        }
        if (traceEnabled())
            logOut( logger, "## End of listing text arrays ##");
    }

    /**
     * Return an ArrayList of text array names for all the text arrays found in the text array context.
     * 
     * @param textArrayContextName
     *            The top level container for a certain hierarchy of objects.
     */
    public ArrayList listAllTexts(String textArrayContextName) throws NamingException, Exception
    {
        if (!validateTextArrayContextName(textArrayContextName))
            return null;
        if (!mContextIsEnabled)
            return null;

        Context myTextContextName = null;
        try
        {
            myTextContextName = (Context) mContext.lookup(textArrayContextName);
        } catch (NameNotFoundException e)
        {
            // The container is created if absent, so a first call returns an empty list rather
            // than failing.
            myTextContextName = mContext.createSubcontext(textArrayContextName);
        }

        ArrayList textArrayList = new ArrayList(2);

        // List the items in the text array context (one level deep from root)
        NamingEnumeration items = mContext.list(textArrayContextName);
        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();
            // Both subcontexts and directly bound TextArrayRef objects count as text array names;
            // anything else in the container is skipped.
            if (pair.getClassName().equals("javax.naming.Context")
                    || pair.getClassName().equals("com.ibm.jndisp.util.TextArrayRef"))
            {
                textArrayList.add(pair.getName());
            }
        }
        return textArrayList;
    }

    /**
     * Retrieve a text array <code>TextArrayRef</code> object from the repository.
     * 
     * @param textArrayContextName
     *            The top level container for a certain hierarchy of objects.
     * @param textArrayName
     *            The name of the container under which the text array will be stored
     * @return TextArrayRef
     */
    public TextArrayRef getText(String textArrayContextName, String textArrayName) throws NamingException
    {
        if (!validateTextArrayContextName(textArrayContextName))
            return null;
        if (!mContextIsEnabled)
            return null;

        String objName = textArrayContextName + "/" + textArrayName + "/" + textArrayName + ".xml";

        TextArrayRef textRef = (TextArrayRef) mContext.lookup(objName);
        return textRef;
    }

    /**
     * Remove the specified text array object from the repository. First remove the object, then the textArrayName
     * container.
     * 
     * @param textArrayContextName
     *            The top level container for a certain hierarchy of objects.
     * @param textArrayName
     *            The name of the container under which the text array will be stored
     */
    public void removeText(String textArrayContextName, String textArrayName) throws NamingException
    {
        if (!validateTextArrayContextName(textArrayContextName))
            return;
        if (!mContextIsEnabled)
            return;

        // The lookup only makes a missing object raise NameNotFoundException before anything is
        // unbound, so the folder is never destroyed without its object.
        String objName = textArrayContextName + "/" + textArrayName + "/" + textArrayName + ".xml";
        try
        {
            TextArrayRef textRef = (TextArrayRef) mContext.lookup(objName);
        } catch (NameNotFoundException e)
        {
            throw e;
        }
        mContext.unbind(objName);
        objName = textArrayContextName + "/" + textArrayName;
        // The folder is destroyed only after its ".xml" object is unbound, because a subcontext
        // must be empty to be destroyed.
        mContext.destroySubcontext(objName);
    }

    /**
     * Utility function which checks whether the specified context (container) name is the text array context
     * (MDSCHEMACONTEXT).
     * 
     * @param name
     *            The container name to verify if it is a valid container for text arrays in this repository
     * @return boolean
     */
    public boolean validateTextArrayContextName(String name)
    {
        // Throws NullPointerException on a null name, since equals is called on the argument.
        if (name.equals(MDSCHEMACONTEXT))
            return true;

        // There is a problem with name matching
        if (traceEnabled())
            logOut( logger, "## Unknown text array context name ##");
        return false;
    }

    /**
     * Before calling an operation, verify that the repository is still reachable. If listing the root fails, the
     * context is closed and started again.
     * 
     */
    public synchronized void checkServiceProviderState() throws Exception
    {
        // Listing the root is used as a liveness probe; any exception, not just a NamingException,
        // triggers a full close and restart.
        try
        {
            mContext.list("");
        } catch (Exception ne)
        {
            try
            {
                // Errors while closing are ignored so that start() still gets a chance to
                // reconnect.
                close();
            } catch (Exception igne)
            {
            }
            // Clearing mContextIsEnabled, even when close() failed, lets start() run the full
            // setup again instead of returning early.
            mContextIsEnabled = false;
            start();
        }
    }

    /**
     * Save a particular cube definition to the repository using the name given. This represents the use of the
     * <code>java.util.Map</code> interface to the repository. The map interface is serializable and thus may be
     * stored in JNDI repositories.
     * 
     * @param myCubeName
     *            The name that this cube is to be associated with
     * @param cubeDefMap
     *            The map object that contain the cube definition parameters in <name,value> pairs
     */
    public void bindCubeDef(String myCubeName, Map cubeDefMap) throws NamingException
    {
        Context Cubes = null;
        Context myCube = null;
        // First create the subcontext for all cube definitions
        try
        {
            Cubes = (Context) mContext.lookup(CUBESCONTEXT);
        } catch (NameNotFoundException e)
        {
            Cubes = mContext.createSubcontext(CUBESCONTEXT);
        }
        // Next create the subcontext for this particular cube
        try
        {
            myCube = (Context) Cubes.lookup(myCubeName);
        } catch (NameNotFoundException e)
        {
            myCube = Cubes.createSubcontext(myCubeName);
        }

        // Write the cube definition parameters into the properties map object
        // (convert to a PropertyMap object)
        PropertyMap map = new PropertyMap(cubeDefMap);

        // Rebind or bind the properties map object and deployment map object
        myCube.rebind("properties", map);

        // Ensure that the Deployment Map object is present
        // Only a failed lookup creates an empty deployment map, so saving a cube definition
        // keeps its list of deployed servers.
        try
        {
            getServersForCube(myCubeName);
        }
        catch (NamingException e)
        {
            PropertyMap deploymap = new PropertyMap();
            myCube.rebind("deployment.properties", deploymap);
        }

        if (traceEnabled())
            logOut( logger, AdminMessage.getMessage("CUBE_DEF_SAVED", myCubeName));
    }

    /**
     * Save a particular cube definition to the repository using the name given. This represents the use of the
     * <code>java.util.Map</code> interface to the repository. The map interface is serializable and thus may be
     * stored in JNDI repositories.
     * 
     * @param myCubeName
     *            The name that this cube is to be associated with
     * @param cubeIdMap
     *            The map object that contain the cube identification information that identifies the physical cube
     * @param replaceDeployment
     *            Replace the existing deployment map with an empty one
     */
    public void bindCube(String myCubeName, Map cubeIdMap, boolean replaceDeployment) throws NamingException
    {
        Context Cubes = null;
        Context myCube = null;
        // First create the subcontext for all cube definitions
        try
        {
            Cubes = (Context) mContext.lookup(CUBESCONTEXT);
        } catch (NameNotFoundException e)
        {
            Cubes = mContext.createSubcontext(CUBESCONTEXT);
        }
        // Next create the subcontext for this particular cube
        try
        {
            myCube = (Context) Cubes.lookup(myCubeName);
        } catch (NameNotFoundException e)
        {
            myCube = Cubes.createSubcontext(myCubeName);
        }

        // The cubeId map is bound as given, without PropertyMap conversion, unlike the other
        // property objects.
        myCube.rebind("cubeId.properties", cubeIdMap);

        // Optionally replace the Deployment Map object with an empty one
        if (replaceDeployment)
        {
            PropertyMap deploymap = new PropertyMap();
            myCube.rebind("deployment.properties", deploymap);
        }

        if (traceEnabled())
            logOut( logger, AdminMessage.getMessage("CUBE_DEF_SAVED", myCubeName));
    }
    
    /**
     * Save a particular server configuration to the repository with the given server name associated with the given
     * Map parameters. THis represents the use of the <code>java.util.Map</code> interface to the repository. This
     * Map interface is serializable and thus can be directly stored in external repositories. This is similar to how
     * cube defintion parameters are also kept in the repository.
     * 
     * @param csName
     *            The server name that this cube server is to be associated with
     * @param params
     *            The map object that contain the cube server configuration parameters in <name,value> pairs
     */
    public void bindServerParams(String csName, Map params) throws NamingException
    {
        // First get the parent root context for all the server contexts
        Context cubeservers = null;
        Context mycubeserver = null;
        try
        {
            cubeservers = (Context) mContext.lookup(SERVERSCONTEXT);
        } catch (NameNotFoundException e)
        {
            cubeservers = mContext.createSubcontext(SERVERSCONTEXT);
        }
        // Next create the subservers for this particular cube server
        try
        {
            mycubeserver = (Context) cubeservers.lookup(csName);
        } catch (NameNotFoundException e)
        {
            mycubeserver = cubeservers.createSubcontext(csName);
        }

        // Write the server configuration parameters into the properties map object
        // (convert to a PropertyMap object)
        PropertyMap paramsmap = new PropertyMap(params);

        // Rebind or bind the properties map object
        mycubeserver.rebind("server.properties", paramsmap);
        
        // Ensure that the Cubes Map object is present.
        // If we rebind it it'll wipe out the existing cubes.
        try 
        {
            // Only a failed lookup creates an empty cubes map; rebinding unconditionally would
            // erase the cubes already deployed on an existing server.
            getCubesForServer(csName);
        }
        catch (NamingException e)
        {
        	// Couldn't get the cube map (possibly because we are creating a new server)
            PropertyMap cubesmap = new PropertyMap();
        	mycubeserver.rebind("cubes.properties", cubesmap);
        }

        if (traceEnabled())
            logOut( logger, AdminMessage.getMessage("SERVER_DEF_SAVED", csName));
    }

    /**
     * Rebind an entire instance of server parameters stored in the repository. THis is a convenience method
     * which replaces the previous instance of <code>server.properties</code> by binding the given Map
     * onto the /cubeservers/<i>serverName</i>/server.properties object. This is a generic method which allows
     * the user to set an entire Map content in a single call without worrying about what might have been left
     * from a previous state.
     * 
     * @param p The <i>server.properties</i> file represented in a Map that contains all the parameters that
     *        are to be replaced for this server instance.
     * @param serverName The name of the server to which these parameters will be set to.
     */
    public boolean rebindServerParams(Map p, String serverName)
    {
        // Unlike bindServerParams, this never throws: any naming failure returns false, and it
        // leaves cubes.properties untouched.
        Context cubeservers = null;
        Context mycubeserver = null;
        try
        {
        	cubeservers = (Context)mContext.lookup(SERVERSCONTEXT);
        }
        catch( NameNotFoundException e )
        {
        	try
        	{
        		cubeservers = mContext.createSubcontext(SERVERSCONTEXT);
        	}
        	catch( NamingException ne )
        	{
        		return false;
        	}
        }
        catch ( NamingException e )
        {
        	return false;
        }
        
        try
        {
        	mycubeserver = (Context)cubeservers.lookup(serverName);
        }
        catch( NameNotFoundException e )
        {
        	try
        	{
        		mycubeserver = cubeservers.createSubcontext(serverName);
        	}
        	catch( NamingException ne )
        	{
        		return false;
        	}
        }
        catch ( NamingException e )
        {
        	return false;
        }

        PropertyMap pm = new PropertyMap( p );
        try
        {
        	mycubeserver.rebind( "server.properties", pm );
		} 
        catch (NamingException e) 
        {
			return false;
		}
        
        return true;
    }

    /**
     * Get the server parameters and their values as a Map using the specified server name.
     *   
     * @param csName
     *            The name of the cube server that the server parameters should be associated with
     * @return Map
     */
    public Map getServerParams(String csName) throws NamingException
    {
        String paramskey = SERVERSCONTEXT + "/" + csName + "/" + "server.properties";

        Map params = (Map) mContext.lookup(paramskey);
        return params;
    }

    /**
     * Remove the entire server context along with the contained <i>server.properties</i>,
     * <i>cubes.properties</i> and <i>logging.properties</i> objects using the given cube server name.
     */
    public void removeServerParams(String csName) throws NamingException
    {
        Context serverContext = null;

        // Look up this server's context
        String myCsName = SERVERSCONTEXT + '/' + csName;
        serverContext = (Context) mContext.lookup(myCsName);

        // remove the basic server properties.
        String paramskey = "server.properties";
        // Objects are unbound one by one before the context is destroyed, because
        // destroySubcontext needs an empty context.
        serverContext.unbind(paramskey);

        // remove the tuning params of the cubes deployed on this server.
        String cubeskey = "cubes.properties";
        // The per-cube tuning objects are named "<cube>.tuning.properties" from the keys of
        // cubes.properties, so they must be removed before that map itself is unbound.
        Map cubesMap = (Map) serverContext.lookup(cubeskey);
        Iterator iter = cubesMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String cubeName = (String) entry.getKey();
            String cubeTuningKey = cubeName + ".tuning.properties";
            serverContext.unbind(cubeTuningKey);
        }

        // remove the list of cubes
        serverContext.unbind(cubeskey);

        // remove the logging parameters
        String logparamskey = "logging.properties";
        serverContext.unbind(logparamskey);

        // remove the specified server name that points to the server context.
        mContext.destroySubcontext(myCsName);

        if (traceEnabled())
            logOut( logger, AdminMessage.getMessage("REMOVED_SERVER_DEF", csName));
    }

    /**
     * Save the list of cubes into the context using the cube server name. These cubes are the ones that will be
     * served by the cube server.
     *
     * @param csName String
     * @param cubes Map
     * @exception NamingException
     */

    // Cube servers physically deploy cubes.
  	// Save the list of cubes into the context using the cubeserver name.
  	public void bindCubesToServer( String csName, Map cubes )
        throws NamingException
 	{
        Context cubeservers = null;
        Context mycubeserver = null;
        // first get the parent root context for all the server contexts
        try
        {
            cubeservers = (Context) mContext.lookup(SERVERSCONTEXT);
        } catch (NameNotFoundException e)
        {
            cubeservers = mContext.createSubcontext(SERVERSCONTEXT);
        }
        // next create the subservers for this particular Cube server
        try
        {
            mycubeserver = (Context) cubeservers.lookup(csName);
        } catch (NameNotFoundException e)
        {
            mycubeserver = cubeservers.createSubcontext(csName);
        }

        // write the list of cubes into the cubes map object
        // (convert to a PropertyMap object)
        PropertyMap cubesmap = new PropertyMap(cubes);

        // rebind or bind the cubes map object
        mycubeserver.rebind("cubes.properties", cubesmap);

        if (traceEnabled())
            logOut( logger, AdminMessage.getMessage("CUBES_DEPLOYED", csName));
    }

    /**
     * Save the DWE ResourceID into the DWE context
     *
     * @param MDSchemaID String
     * @param CubeModelId String
     * @param dweResourceIDmap Map
     * @param writeDbId Boolean 
     * @exception NamingException
     */
    
	public void bindDWEResourceIDToCubeModel(String MDSchemaID,
			String CubeModelId, Map dweResourceIDmap, boolean writeDbId)
			throws NamingException {
		Context schemas = null;
		try {
			schemas = (Context) mContext.lookup(CUBESCHEMASCONTEXT);
		} catch (NameNotFoundException e) {
			schemas = mContext.createSubcontext(CUBESCHEMASCONTEXT);
		}
		Context myschema = null;
		try {
			myschema = (Context) schemas.lookup(MDSchemaID);
		} catch (NameNotFoundException e) {
			myschema = schemas.createSubcontext(MDSchemaID);
		}
		Context cubemodel = null;
		try {
			cubemodel = (Context) myschema.lookup(CUBEMODELCONTEXT);
		} catch (NameNotFoundException e) {
			cubemodel = myschema.createSubcontext(CUBEMODELCONTEXT);
		}
		Context mycubemodel = null;
		try {
			mycubemodel = (Context) cubemodel.lookup(CubeModelId);
		} catch (NameNotFoundException e) {
			mycubemodel = cubemodel.createSubcontext(CubeModelId);
		}

		// When writeDbId is false the call only makes sure the context path exists.
		if (writeDbId) {
			PropertyMap paramsmap = new PropertyMap(dweResourceIDmap);
			// Rebind or bind the resource ID map object
			mycubemodel.rebind("dbresource.properties", paramsmap);
		}
	}
    
    /**
     * Fetch the DWE Resource ID from the JNDI Context
     *
     * @param MDSchemaId String
     * @param CubeModelID String
     * @exception NamingException
     * @return Map
     */
    public Map getDWEResourceId(String MDSchemaId, String CubeModelID)
            throws NamingException
    {
    	String cmkey = CUBESCHEMASCONTEXT + '/'+MDSchemaId+'/'+ CUBEMODELCONTEXT+'/'+CubeModelID;
        // This lookup makes a missing cube model throw, while a model without
        // dbresource.properties returns null below.
        mContext.lookup(cmkey);        
        String dbkey = cmkey+'/'+"dbresource.properties";
        Map idmap = null;
        try
        {
            idmap = (Map)mContext.lookup(dbkey);
        }
        catch( NamingException ne )
        {
            ;
        }
        return idmap;        
    }    
    
    /**
     * Get all the MDSchemaID contexts present in the JNDI repository.
     *  
     * @return An ArrayList which contains all the MDSchemaID contexts
     * under the cube schemas context in the JNDI repository.
     */
    public ArrayList<String> getMDSchemaIDList() throws NamingException
    {
        ArrayList<String> list = null;
        NamingEnumeration items = null;
        
        try
        {
            items = mContext.list( CUBESCHEMASCONTEXT );
        }
        catch( NamingException e )
        {
            // A missing container yields an empty list; other naming errors are passed on.
            if( e instanceof NameNotFoundException )
            {
                list = new ArrayList<String>();
                return list;
            }
            else
                throw e;
        }

        assert(items != null);
        
        list = new ArrayList<String>();
        while( items.hasMore() )
        {
            NameClassPair pair = (NameClassPair)items.next();
            
            // Only subcontexts are reported; objects bound directly under the container are
            // skipped.
            if( pair.getClassName().equals("javax.naming.Context") )
                list.add( pair.getName() );            
        }
        
        return list;
    }
    
    /**
     * Get all the CubeModelID contexts present in the JNDI repository.
     * 
     * @param MDSchemaID
     * - the MDSchemaID which the cubemodel contexts
     *               present under
     *  
     * @return An ArrayList which contains all the CubeModelID contexts
     * under MDSchemaID context in the JNDI repository.
     */
    public ArrayList<String> getCubeModelIDList( String MDSchemaID ) throws NamingException
    {
        ArrayList<String> list = null;
        NamingEnumeration items = null;
        
        try
        {
            items = mContext.list( CUBESCHEMASCONTEXT+'/'+MDSchemaID+'/'+CUBEMODELCONTEXT );
        }
        catch( NamingException e )
        {
            if( e instanceof NameNotFoundException )
            {
                list = new ArrayList<String>();
                return list;
            }
            else
                throw e;
        }

        assert(items != null);
        
        list = new ArrayList<String>();
        while( items.hasMore() )
        {
            NameClassPair pair = (NameClassPair)items.next();
            
            if( pair.getClassName().equals("javax.naming.Context") )
                list.add( pair.getName() );            
        }
        
        return list;
    }
    
    /**
     * Recursively remove a CubeModel_Subtree from the repository. This includes
     * all the cubemodel subcontexts under the specified MDSchema subcontext. Remove the
     * MDSchemaID context as well.
     * 
     * @param MDSchemaID - the id of the MSchema resource whose subcontextual 
     *                    resources are to be deleted
     *                    
     * @exception NamingException
     */
    public void removeMDSchemaSubtree( String MDSchemaID ) throws NamingException
    {
        ArrayList<String> cmlist = getCubeModelIDList( MDSchemaID );
        
        for( int i=0; i<cmlist.size(); i++ )
        {
            String CubeModelID = cmlist.get(i);
            // Each cube model loses its dbresource.properties and then its own context, so the
            // containers above are empty when destroyed.
            removeCubeModel(MDSchemaID, CubeModelID);
        }
        
        // The cubemodels container is destroyed before its parent schema context because a context
        // must be empty to be destroyed.
        mContext.destroySubcontext( CUBESCHEMASCONTEXT+'/'+MDSchemaID+'/'+CUBEMODELCONTEXT );
        mContext.destroySubcontext( CUBESCHEMASCONTEXT+'/'+MDSchemaID );
    }
    
    public void removeCubeModel( String MDSchemaID, String CubeModelID) throws NamingException
    {
    	String cmkey = CUBESCHEMASCONTEXT + '/'+MDSchemaID+'/'+ CUBEMODELCONTEXT+'/'+CubeModelID;
        String dbkey = cmkey+'/'+"dbresource.properties";
        // Throws if the model has no dbresource.properties or holds any other object, since the
        // destroy below needs an empty context.
        mContext.unbind(dbkey);
        mContext.destroySubcontext(cmkey);
    }

    /*
    * Retrieve all the cube names that are deployed on a particular cube server
    * using the given cube server name.
    *
    * @param csName
    * -
    * the name of the cube server whose cubes
    * are to be fetched
    *
    * @return A Map of the cubes deployed on the cube server.
    *
    * @exception NamingException
    */
    // Retrieve all the cube names that are deployed on a particular cube server
    // using the given cube server name.
    public Map getCubesForServer(String csName)
            throws NamingException
    {
        String cubeskey = SERVERSCONTEXT + '/' + csName + '/' + "cubes.properties";

        Map cubesmap = (Map) mContext.lookup(cubeskey);
        return cubesmap;
    }

    /**
     * Map the list of severs to the given cube. This is used for the purposes
     * of maintaining a list of deployable servers for each cube.
     * 
     * @param cubeName
     * - the name of the cube to map to the servers
     *                 
     * @param deployMap
     * - Map<serverName,isDiscoverable> which contains the deployable server list and whether each
     *                  server in that list is Discoverable ("Y" or "N"). 
     */
    public void bindServersToCube( String cubeName, Map deployMap ) throws NamingException
    {
        // First get the parent cube context
        String cubeKey = CUBESCONTEXT + '/' + cubeName;
        // The cube context must already exist; this method does not create it.
        Context myCube = (Context) mContext.lookup( cubeKey );

        // Rebind or bind the map object for the deployment map
        myCube.rebind( "deployment.properties", deployMap );
    }

    /**
     * Get the list of servers that a given cube is deployed on as a Map.
     * 
     * @param cubeName
     * - the name of the cube to the server list
     * are to be fetched
     *                  
     * @return A Map which contains all the server names as keys and
     * the discoverable ("Y" or "N") for each of those servers.
     * 
     * @exception NamingException
     */
    public Map getServersForCube( String cubeName ) throws NamingException
    {
        String deployKey = CUBESCONTEXT + '/' + cubeName + '/' + "deployment.properties";
        Map deployMap = (Map) mContext.lookup( deployKey );
        return deployMap;
    }

    /**
     * List all the cubes currently in the repository. The cube properties need to be stored in the
     * /cubes/<i>cubeName</i> context.
     * 
     */
    public void listCubes() throws NamingException
    {
        if( traceEnabled() ) logOut( logger, "#### Listing cube definitions in the repository ####");

        // Printing out the contents of the tree
        recursiveListing(CUBESCONTEXT, 0);
        if (traceEnabled())
            logOut( logger, "#### End of listing cube definitions ####");
    }

    /**
     * Recursively list the contents of the given context name (start from root) and the level of indentation. This is
     * useful if one needs to list the contents of given subcontexts. The contextName parameter can be specified as a
     * string with / (forward slashes) separating the ancestral hierarchy levels.
     * 
     * @param contextName
     *            String - the context name (start from root)
     * @param level
     *            int
     * 
     */
    public void recursiveListing(String contextName, int level) throws NamingException
    {
        String indent = "";
        // Builds one space per level, so level 2 indents by two spaces.
        for (int i = 0; i < level; i++)
        {
            indent += " ";
        }

        if (traceEnabled())
            logOut( logger, indent + "#### Beginning of recursiveListing() function. ####");
        NamingEnumeration items = mContext.list(contextName);
        if (traceEnabled())
            logOut( logger, indent + "Here is a list of items in the \"" + contextName + "\" container");
        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();
            showJNDIObject(pair, level);
            // Both subcontexts and entries reported as java.util.Map are descended into, each one
            // indentation step deeper.
            if (pair.getClassName().equals("javax.naming.Context") || pair.getClassName().equals("java.util.Map")) // suppose
                                                                                                                          // it
                                                                                                                          // is
                                                                                                                          // a
                                                                                                                          // HashMap
            {
                // temp variable
                String newContextName;

                // first build the new context name
                if (contextName.length() == 0)
                {
                    newContextName = pair.getName();
                } else
                {
                    newContextName = contextName + '/' + pair.getName();
                }
                // recursively call this function on the object
                recursiveListing(newContextName, level + 2);
            }
        }
        if (traceEnabled())
            logOut( logger, indent + "#### End of recursiveListing() function. ####" + '\r' + '\n');
    }

    /**
     * Get the cube's properties and their values as a Map using the specified cube name. The /properties object must
     * contain the cube definition parameters name value pairs as expected by the CubeModelLoader classes.
     * 
     * @param name
     * -
     * the name of the cube whose properties are to be fetched.
     *                
     * @return Map
     * 
     * @exception NamingException
     * 
     */
    // Get the cube's properties and their values using the specified cube name.
    public Map getCubeDefinition(String name) throws NamingException
    {
        String cubeName = name;
        String myCubeProperties = CUBESCONTEXT + '/' + cubeName + "/properties";

        Map map = (Map) mContext.lookup(myCubeProperties);
        if (traceEnabled())
            logOut( logger, "#### Retrieved cube definition of " + cubeName +
                         " from the repository ####" + '\r' + '\n');

        return map;
    }

    /**
     * Get the cube's cubeId map and their values as a Map using the specified cube name. 
     *
     * @param cubeName
     * -
     * the name of the cube whose cubeId map is to be fetched.
     *
     * @return Map
     *
     * @exception NamingException
     *
     */
    public Map getCubeIdMap(String cubeName) throws NamingException
    {
        String myCubeProperties = CUBESCONTEXT + '/' + cubeName + "/cubeId.properties";

        Map map = (Map) mContext.lookup(myCubeProperties);
        if (traceEnabled())
            logOut( logger, "#### Retrieved cubeId of " + cubeName +
                      " from the repository ####" + '\r' + '\n');

        return map;
    }

    /**
     * Return true if the cube is already present in the repository using the specified cube name. This method will
     * return true even if the cube properties are in ZalneNex Cube file format (.xml).
     * 
     * @param cubeName
     *            -- the name of the cube to be checked
     * @return boolean
     */
    public boolean isCubePresent(String cubeName)
    {
        return getCubePropertyType( cubeName ) != CUBEPROP_NULL;
    }
    
    /**
     * Return true if the cube has already been deployed 
     * on any cube server. It is determined by looking at the
     * deployment.properties map for the given cube.
     * 
     * @param cubeName
     *            -- the name of the cube to be checked
     * @return boolean
     */
    public boolean isCubeDeployed( String cubeName ) throws NamingException
    {
    	// look at the deployment map
    	Map deploymentMap = getServersForCube( cubeName );
    	
    	// The deployment map has cube server entries in it,
    	// then it means that the cube is deployed somewhere.
    	return deploymentMap.size() > 0;
    }
    
    /**
     * Return true if the cube is already deployed 
     * on the given cube server. It is determined by looking at the
     * deployment.properties map for the given cube.
     * 
     * @param cubeName String - the name of the cube to be checked
     * @param serverName String - the name of the cube server to be checked
     * @return boolean
     */
    public boolean isCubeDeployedToServer( String cubeName, String serverName ) throws NamingException
    {
    	// look at the deployment map
    	Map deploymentMap = getServersForCube( cubeName );
    	
    	// check if given server exists in the deployment map as an entry
    	return deploymentMap.containsKey( serverName );
    }

    /**
     * Returns an int that defines the format or type of the cube definition property.
     * 
     * @param cubeName
     *            String -- the name of the cube to retrieve the property type
     * @return int - <i>CUBEPROP_NULL</i> if does not yet exist<br>
     *         <i>CUBEPROP_ABX</i> if only a "properties" object is present.<br>
     *         <i>CUBEPROP_XMLC</i> if a "cubeId.properties" object is present.<br>
     */
    public int getCubePropertyType(String cubeName)
    {
        // cubeId.properties wins over "properties": a cube with both is reported as CUBEPROP_XMLC.
        int format = CUBEPROP_NULL;
        try {

            //try to read cubeId.properties
            Map cubeIdMap = null;
            cubeIdMap = getCubeIdMap(cubeName);
            if (cubeIdMap != null) {
               return CUBEPROP_XMLC;
            }
        } catch (NamingException e)
        {
            try {

                // Try to read the "properties" object
                Map cubeMap = null;
                String myCubeProperties = CUBESCONTEXT + '/'+cubeName + "/properties";
                cubeMap = (Map) mContext.lookup(myCubeProperties);
                if (cubeMap != null) {
                    return CUBEPROP_ABX;
                }
            }
            catch (NamingException ne){}
        }
        return format;
    }
    
    /**
     * Get all defined cubes from the repository. 
     * 
     * @param cubeDef
     * - a switch the determines whether to check and capture
     * cubes that have valid cube definitions only. If false, returns
     * all the defined contexts under cubes regardless of whether they
     * have the right cube definition or not.
     * 
     * @param cubeMapList
     * - When <code>cubeDef</code> is set to <code>true</code>, then this 
     * parameter is used to return the list of cube definitions for each
     * cube found in the respository cubes container. If <code>cubeDef</code>
     * is set to <code>false</code>, then this parameter is ignored.
     * 
     * @return An ArrayList containing all the cube names found in the
     * repository cubes container.
     * 
     * @exception NamingException
     */
    public ArrayList getAllCubes( boolean cubeDef, ArrayList cubeMapList ) throws NamingException
    {
        ArrayList cubeList = null;
        NamingEnumeration items = null;
        
        try
        {
            items = mContext.list( CUBESCONTEXT );
        }
        catch( NamingException e )
        {
            if( e instanceof NameNotFoundException )
            {
                return new ArrayList();
            }
            else
                throw e;
        }

        assert(items != null);
        
        cubeList = new ArrayList();
        while( items.hasMore() )
        {
            NameClassPair pair = (NameClassPair)items.next();
            
            if( pair.getClassName().equals("javax.naming.Context") ||
            	pair.getClassName().equals("java.util.Map") )
            {
            	// With cubeDef true, cubeList and cubeMapList are filled in step, so index i of
            	// each refers to the same cube; cubeMapList must then be non-null.
            	if(cubeDef)
            	{
            		// We want to return validated cube definitions only
            		String lookupKey = CUBESCONTEXT+'/'+pair.getName()+"/properties";
            		Map map = null;
					try 
					{
						map = (Map)mContext.lookup( lookupKey );
					}
					catch ( NamingException e )
					{
						// Cubes without a readable "properties" object are skipped rather than
						// failing the whole listing.
						continue;
					}
					
					if( map != null )
					{
						cubeList.add( pair.getName() );
						cubeMapList.add( map );
					}
            	}
            	else
            	{        	
            		// We want to return all the context names under the cubes container
            		// without validation.
            		cubeList.add( pair.getName() );
            	}
            }            
        }
        
        return cubeList;
    }

    /**
     * Get all defined cubes from the repository. Only cubes that have a cube definition
     * ("properties" object) under the cubes container are returned.
     * 
     * @return An ArrayList containing all the cube names found in the
     * repository cubes context.
     * 
     * @exception NamingException
     */
    public ArrayList getAllCubes() throws NamingException
    {
    	return getAllCubes( true, new ArrayList() );
    }
    
    /**
     * Get all maps found under the cubes container. A map object is returned for
     * each subcontext that is found under the /cubes container with a "cubeId.properties"
     * object.
     * 
     * @return Map<String,Map> - a cubeMap for each entry in the /cubes container.
     * @throws NamingException
     */
    public Map getAllCubeIdMaps() throws NamingException
    {
    	HashMap cubeMap = new HashMap();
        NamingEnumeration items = null;
        
        try
        {
            items = mContext.list( CUBESCONTEXT );
        }
        catch( NamingException e )
        {
            if( e instanceof NameNotFoundException )
            {
                return cubeMap;
            }
            else
                throw e;
        }

        assert(items != null);
               
        while( items.hasMore() )
        {
            NameClassPair pair = (NameClassPair)items.next();
            
            if( pair.getClassName().equals("javax.naming.Context") ||
            	pair.getClassName().equals("java.util.Map") )
            {
        		// We want to return only the cubeId.properties
        		// for each entry under /cubes.
        		String lookupKey = CUBESCONTEXT+'/'+pair.getName()+"/cubeId.properties";
        		Map cubeIdMap = null;
				try 
				{
					cubeIdMap = (Map)mContext.lookup( lookupKey );
				}
				catch ( NamingException e )
				{
					// Cubes without cubeId.properties are left out of the result.
					continue;
				}
				
				// set the cube name and the generated map as an entry
				cubeMap.put( pair.getName(), cubeIdMap );
            }            
        }
        
        return cubeMap;
    }
    
    /**
     * Remove a particular cube definition from the repository with a particular cube name. The removal is permanent.
     * 
     */
    // Remove a particular cube specified by its name. Permanent removal.
    public void removeCube(String name) throws NamingException
    {
        // remove cube tuning parameters
    	String cubeName = name;
    	// The cube-level tuning object must exist, otherwise unbinding it throws before anything
    	// else is removed.
    	removeCubeTuningParams( cubeName, null );

    	// remove cube properties
        String myCubeProperties = CUBESCONTEXT + '/' + cubeName + "/" + "properties";
        // Unbinding a name that is not bound is a no-op in JNDI, so a missing properties or cubeId
        // object does not stop the removal.
        mContext.unbind(myCubeProperties);

        // remove cube id map
        String myCubeIdProperties = CUBESCONTEXT + '/' + cubeName + "/" + "cubeId.properties";
        mContext.unbind(myCubeIdProperties);

        // remove any deployment properties
        String deployProps = CUBESCONTEXT + '/' + cubeName + "/" + "deployment.properties";
        mContext.unbind(deployProps);

        // remove the specified cube name that points to the cube context
        String myCubeName = CUBESCONTEXT + '/' + cubeName;
        // The cube context must be empty by now; any other object left under it makes this fail.
        mContext.destroySubcontext(myCubeName);

        if (traceEnabled())
            logOut( logger, AdminMessage.getMessage("REMOVED_CUBE_DEF", cubeName));
    }

    /**
     * Return the HashMap containing all the cube server names as keys and the server configuration parameters Map as the
     * instance.
     * 
     */
    // Return the HashMap containing all the cube server names as keys
    // and the server configuration parameters HashMap as the instance
    public HashMap getAllCubeServers() throws NamingException
    {
        NamingEnumeration items = null;
        HashMap cubeserverMap = null;

        try
        {
            items = mContext.list(SERVERSCONTEXT);
        } catch (NamingException e)
        {
            if (e instanceof NameNotFoundException)
                return new HashMap();
            else
                throw e;
        }

        assert (items != null);

        cubeserverMap = new HashMap();

        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();

            if (pair.getClassName().equals("javax.naming.Context") || pair.getClassName().equals("java.util.Map")) // suppose
                                                                                                                          // the
                                                                                                                          // cubeserver
                                                                                                                          // is
                                                                                                                          // stored
                                                                                                                          // as
                                                                                                                          // a
                                                                                                                          // map
            {
                String contextName;
                contextName = SERVERSCONTEXT + '/' + pair.getName() + '/' + "server.properties";
                // Unlike the cube listings, a server without server.properties makes the whole
                // call throw.
                Map map = (Map) mContext.lookup(contextName);
                cubeserverMap.put(pair.getName(), map);
            }
        }

        return cubeserverMap;
    }

    /**
     * Bind the given datasource and name to the DWE WRS Datasources
     * 
     * @param dataname
     *            -- the name of the datasource (URL id in our case)
     * @param params
     *            -- the datasource parameters which should be put into the repository; includes both DWE and ZalneNex
     *            datasource parameters.
     */
    public void bindRelDataSources(String dataname, Map params) throws NamingException
    {
        mDsManager.bindRelDataSources(dataname, params);
    }
    
    /**
     * Use this method to bind a datasource map object to a metadata folder outside of the DWE WRS Datasources context. 
     * This method must be called by a user who knows exactly which metadata folder must be used.
     * This is particularly needed when distinguishing between the 2 sets of Zalnenex containers, old and new. 
     * @param dataname the name of the datasource (URL id in our case)
     * @param params a multi-value datasource map 
     */
    public void bindACDataSources(String dataname, Map params) throws NamingException
    {
        mDsManager.bindACDataSources(dataname, params);        
    }
    
    /**
     * Use this method to get back the datasources that have been found underneath the old Zalnenex metadata folder
     * in the current JNDI repository. 
     * @return a map of AC datasource maps indexed according to their names.
     */
    public HashMap getOldACDataSources() throws NamingException
    {
        return mDsManager.getOldACRelDataSources();
    }

        
    // For DWE WRS: the datamap object is retrieved from the DS Manager
    /**
     * Retrieve the datasource parameters given the name or label.
     * 
     * @param dataname
     *            -- name/label of the datasource. In our case we use the JDBC URL id.
     * @return Map -- containing the datasource parameters with the corresponding values.
     */
    public synchronized Map getRelDataSource(String dataname) throws NamingException
    {
        return mDsManager.getRelDataSource(dataname);
    }

    // For DWE WRS: the datamap object is retrieved from the DS Manager
    /**
     * Retrieve the DWE WRS relational datasource JDBC URL given the name or label. If no DWE WRS datasource was found, then it
	 * will retrieve the ABX datasource and return the JDBC URL.
     * 
     * @param dataname
     *            -- name/label of the datasource. In our case we use the JDBC URL id.
     * 
     * @return String -- containing the JDBC URL of the datasource.
     */
    public String getRelDataSourceUrl(String dataname) throws NamingException
    {
        Map datamap = mDsManager.getDWECommonRelDataSource(dataname);
        // The DWE common datasource is tried first; the older datasource is used only when it
        // gives no JDBC_URL.
        String db_url = (String)datamap.get("JDBC_URL");
        
        if ( db_url == null ) {
            datamap = getRelDataSource(dataname);
            db_url = (String)datamap.get("JDBC_URL");        	
        }
        
        return db_url;
    }

    /**
     * Remove a particular datasource from the DWE WRS Datasource repository.
     */
    // Remove a particular datasource from the DWE WRS Datasource repository.
    public void removeRelDataSource(String dataname) throws NamingException
    {
        mDsManager.removeRelDataSource(dataname);
    }
    
    /**
     * Remove an Zalnenex registered datasource from the JNDI. Note that this method performs the removal
     * without consideration to which metadata folder the datasources are found in: old or new.
     */
    public void removeACDataSource(String dataname) throws NamingException
    {
        mDsManager.removeDWECommonRelDataSource(dataname);      
    }    

    /**
     * Return a HashMap containing all the datasources in the repository. The datasource names are keys and the
     * datasource parameters are the instances. This method only returns datasources found under the new WRS metadata
     * container. 
     */
    // Return a HashMap containing all the datasources in the repository.
    // The datasource names are keys and the datasource parameters are the
    // instances. This method only returns datasources found under the new
    // WRS metadata container.
    public HashMap getAllRelDataSources() throws NamingException
    {
        NamingEnumeration items = null;
        HashMap relDataSourceMap = null;

        try
        {
            items = mContext.list(DBMSCONTEXT);
        } catch (NamingException e)
        {
            if (e instanceof NameNotFoundException)
                return new HashMap();
            else
                throw e;
        }

        assert (items != null);

        relDataSourceMap = new HashMap();

        while (items.hasMore())
        {
            NameClassPair pair = (NameClassPair) items.next();

            if (pair.getClassName().equals("javax.naming.Context") || pair.getClassName().equals("java.util.Map")) // suppose
                                                                                                                          // the
                                                                                                                          // datamap
                                                                                                                          // is
                                                                                                                          // stored
                                                                                                                          // as
                                                                                                                          // a
                                                                                                                          // map
            {
                String contextName;
                contextName = DBMSCONTEXT + '/' + pair.getName() + '/' + pair.getName() + ".properties";
            }
        }

        // The listing above only checks that the data container can be read; the returned map
        // comes from the datasource manager.
        return mDsManager.getAllRelDataSources();
    }

    /**
     * Check to see if the datasource is already present in the repository.
     * 
     * @return boolean
     */
    public boolean isRelDataSourcePresent(String dataname) throws NamingException
    {
        return mDsManager.isRelDataSourcePresent(dataname);
    }

    /**
     * Return a HashMap containing all the datasources in the repository. The datasource names are keys and the
     * datasource parameters are the instances.
     */
    // Return a HashMap containing all the datasources in the repository.
    // The datasource names are keys and the datasource parameters are the
    // instances.
    public HashMap getAllRelDataSourcesHashedByURL() throws NamingException
    {
        return mDsManager.getAllRelDataSourcesHashedByURL( );
    }
    
    /**
     * Get the JDBC URL Id of the datasource from the URL or JDBC URL.<br>
     * 
     * If datasource was not found in the JNDI, this function returns the same input URL string without any
     * modification.
     * 
     * @param dataname
     * - the URL to look up in the JNDI context
     * @return String - returns the DWE datasource definition name associated with this URL
     * @throws NamingException
     */
    public String getDWEDataSourceURLId( String dataname ) throws NamingException
    {
        return mDsManager.getDWEDataSourceSimpleURL( dataname );
    }
    
    /**
     * Get the Full JDBC URL of the datasource from the JDBC URL
     * @param dataname
     * - the JDBC URL to look up in the JNDI context
     * @return String
     * - returns the full JDBC url found in the datasource known by this URL
     * @throws NamingException
     */
    public String getDWEDataSourceFullURL( String dataname ) throws NamingException
    {
        return mDsManager.getDWEDataSourceFullURL( dataname );
    }
    
    /**
     * Show the NameClassPair returned in an enumeration from the list call to the initial context. Indent the display
     * based on the level passed in.
     * 
     * @param ncp
     *            -- the NameClassPair list element as returned from the enumeration
     */
    public void showJNDIObject(NameClassPair ncp, int level)
    {
        String indent = "";
        for (int i = 0; i < level; i++)
        {
            indent += " ";
        }
        String className = ncp.getClassName();
        String name = ncp.getName();
        if (traceEnabled())
            logOut( logger, indent + "className: " + className + "; name: " + name);

    }

    /**
     * Ensure that the server context exists for the given server name and return its logging parameters. The
     * logging.properties may include: message.user_level, message.dev_level,
     * log.console.limit, log.file.limit, log.archive.file_format, log.archive.name_format, log.archive.count,
     * log.archive.size. All those are Zalnenex logger specific names.
     * 
     * @param serverName -- The XMLCS server name whose logging parameters are to be fetched
     * @return Map -- the logging parameters, or null if they could not be retrieved
     */
    public Map bindServerLogParams(String serverName) 
    {
        //first get the parent root context for all the server contexts
        Context cubeservers = null;
        Context mycubeserver = null;
        Map p = null;
        
        // Creates the server context if needed, then returns its logging map, or null when it is
        // missing or any naming step fails.
        try
        {
        	cubeservers = (Context)mContext.lookup(SERVERSCONTEXT);
        }
        catch( NameNotFoundException e )
        {
        	try
        	{
        		cubeservers = mContext.createSubcontext(SERVERSCONTEXT);
        	}
        	catch( NamingException ne )
        	{
        		return p;
        	}
        }
        catch ( NamingException e )
        {
        	return p;
        }
        
        //next create the subservers for this particular XMLCS server
        try
        {
        	mycubeserver = (Context)cubeservers.lookup(serverName);
        }
        catch( NameNotFoundException e )
        {
        	try
        	{
        		mycubeserver = cubeservers.createSubcontext(serverName);
        	}
        	catch( NamingException ne )
        	{
        		return p;
        	}
        }
        catch ( NamingException e )
        {
        	return p;
        }
        
        //get the logging properties from the server
        String key = SERVERSCONTEXT+"/"+serverName+"/"+"logging.properties";  
        try
        {
        	p = (Map)mContext.lookup( key );
        }
        catch( NamingException e ) {}
        
        return p;
    }

    /**
     * Rebind the given server logging parameters and bind the Map instance. 
     * 
     * @param p -- The Map object that contains the XMLCS Server's logging parameters
     * @param serverName -- The XMLCS server name to bind the parameters to
     * @return true if the parameters were bound, false otherwise
     */
    public boolean rebindServerLogParams(Map p, String serverName)
    {
        Context cubeservers = null;
        Context mycubeserver = null;
        
        try
        {
        	cubeservers = (Context)mContext.lookup(SERVERSCONTEXT);
        }
        catch( NameNotFoundException e )
        {
        	try
        	{
        		cubeservers = mContext.createSubcontext(SERVERSCONTEXT);
        	}
        	catch( NamingException ne )
        	{
        		return false;
        	}
        }
        catch ( NamingException e )
        {
        	return false;
        }
        
        //next create the subservers for this particular XMLCS server
        try
        {
        	mycubeserver = (Context)cubeservers.lookup(serverName);
        }
        catch( NameNotFoundException e )
        {
        	try
        	{
        		mycubeserver = cubeservers.createSubcontext(serverName);
        	}
        	catch( NamingException ne )
        	{
        		return false;
        	}
        }
        catch ( NamingException e )
        {
        	return false;
        }
        
        //write the logging parameters into the properties map object
        //(convert to a PropertyMap object)
        PropertyMap pm = new PropertyMap(p);
        
        //rebind or bind the logging properties map object
        try 
        {
			mycubeserver.rebind("logging.properties", pm);
		} 
        catch (NamingException e) 
        {
			return false;
		}
        return true;
    }

    /**
     * Get the server logging parameters Map for the particular server given the server's name. 
     * The server's logging parameters are specific to that server only. This determines
     * where the system logs are written and at which level.
     * 
     * @return Map -- The Map object holding the XMLCS server's logging parameters. Some parameter examples:
     * message.user_level, message.dev_level, log.archive.limit, log.archive.file_format, log.archive.name_format,
     * log.archive.count, log.archive.size and log.console.limit.
     * @exception NamingException
     */
    public Map getServerLogParams(String csName) throws NamingException
    {
        String paramsKey = SERVERSCONTEXT+"/"+csName+'/'+"logging.properties";
        
        return (Map)mContext.lookup( paramsKey );
    }

    /**
     * Save a particular cube's tuning parameters into the context using the given server context name and cube name.
     * Save the tuning parameters as a map. When a server name is given, the parameters are stored in the server's
     * context as a map for each cube deployed on that server.
     * 
     * @param cubeName
     *            -- the name of the cube whose properties are to be changed.
     * @param csName
     *            -- the name of the server this cube is deployed to. This is necessary since a cube can be deployed to
     *            many servers with each deployment having his own set of tuning parameters in its own server.
     *            <i>null</i> if cube is not deployed to any server.
     * @param params
     *            -- a map of all the tuning parameters and their values.
     */
    public void bindCubeTuningParams(String cubeName, String csName, Map params) throws NamingException
    {
        // create the properties map for the given cube properties
        Context myCube = null, cubes = null;
        // A null server name stores tuning under the cube, a non-null one under the server as
        // "<cube>.tuning.properties", so each deployment keeps its own values.
        if (csName == null)
        {
            // set the properties in the cube's properties file
            String myCubeName = CUBESCONTEXT + '/' + cubeName;
            // The cube or server context must already exist; this method does not create it.
            myCube = (Context) mContext.lookup(myCubeName);

            // Write the tuning parameters into the properties map object
            // (convert to a PropertyMap object)
            PropertyMap paramsmap = new PropertyMap(params);

            // rebind or bind the tuning properties map object
            myCube.rebind("tuning.properties", paramsmap);
        } else
        {
            // set the tuning parameters in the cube server's properties file
            // first get the cubeserver's context
            String myCsName = SERVERSCONTEXT + '/' + csName;
            Context myCubeServer = (Context) mContext.lookup(myCsName);

            // write the tuning parameters into the properties map object
            // (convert to a PropertyMap object)
            PropertyMap paramsmap = new PropertyMap(params);

            // rebind or bind the tuning properties map object
            String cubeTuningKey = cubeName + ".tuning.properties";
            myCubeServer.rebind(cubeTuningKey, paramsmap);
        }
    }

    /**
     * Get the Cube's tuning parameters and their values as a map using the specified cube and server names. The
     * /tuning.properties object must contain the name value pairs that the cube tuning parameters are expected to be in.
     * 
     * @param cubeName
     *            -- The name of the cube for which its tuning parameters are to be retrieved
     * @param csName
     *            -- the name of the server this cube is deployed to. This is necessary since a cube can be deployed to
     *            many servers with each deployment having his own set of tuning parameters in its own server.
     *            <i>null</i> if cube is not deployed to any server.
     * @return Map
     * 
     * @exception NamingException
     */
    public Map getCubeTuningParams(String cubeName, String csName) throws NamingException
    {
        String paramskey = null;
        Map params = null;
        if (csName == null)
        {
            paramskey = CUBESCONTEXT + '/' + cubeName + '/' + "tuning.properties";

            params = (Map) mContext.lookup(paramskey);
        } else
        {
            paramskey = SERVERSCONTEXT + '/' + csName + 
            			'/' + cubeName+".tuning.properties";
            params = (Map) mContext.lookup(paramskey);
        }

        return params;
    }

	/**
     * Create the release context where the cube server metadata revision, release information are kept.
     */
    public void createReleasePropertyMapContext( ) throws NamingException
    {
        // Throws NameAlreadyBoundException if the release context already exists; callers that may
        // repeat this must look it up first.
        mContext.createSubcontext( RELEASECONTEXT );
    }

    /**
     * Return the release information Map containing release information about the CubeServices.
     */
    public Map getReleasePropertyMap() throws NamingException
    {
        Map map = (Map)mContext.lookup( RELEASECONTEXT+'/'+"releaseInfo.properties" );
        return map;
    }
    
    /**
     * This methods gets the release context.
     * @throws NamingException
     */
    public void getReleaseContext() throws NamingException
    {
    	mContext.lookup( RELEASECONTEXT );
    }

    /**
     * This method removes the Zalnenex version map from the JNDI under the release context.
     * @throws NamingException
     */
    private void removeReleaseMap() throws NamingException {
    	// This is private and unused here.
    	mContext.unbind(RELEASECONTEXT+'/'+"releaseInfo.properties");
	}

    /**
     * This method removes the releasecontext from the Zalnenex WRS JNDI repository.
     * @throws NamingException
     */
    public void removeReleaseContext() throws NamingException{
    	mContext.destroySubcontext(RELEASECONTEXT);
    }
    /**
     * Bind (write) the given release information to the release context.The release information must include 
     * version, build date and build time.
     * 
     * @param map Map Object containing all release information.
     * @exception NamingException
     */
    public void bindReleasePropertyMap(Map map) throws NamingException {

        // rebind or bind the release information map object
        Context releaseContext = (Context)mContext.lookup(RELEASECONTEXT);
        releaseContext.rebind("releaseInfo.properties", map);
      }

 
    
    /**
     * Remove a particular cube's tuning parameters from the repository with a particular cube name. The removal is
     * permanent. These parameter include cube tuning and processing parameters.
     * 
     * @param cubeName
     *            -- the name of the cube whose tuning parameters are to be removed.
     * @param csName
     *            -- the name of the tuning parameters are to be removed. This will be non-null only if the cube is
     *            located on the server. Otherwise, it will be set to <i>null</i> in which case it is taken to mean
     *            cube-only.
     */
    public void removeCubeTuningParams(String cubeName, String csName) throws NamingException
    {
        // Delete the cube's param file
        if (csName == null)
        {
            // context name: <cubesContext>/<cubeName>/<cubeParamsName>
            String paramskey = CUBESCONTEXT + '/' + cubeName + '/' + "tuning.properties";
            mContext.unbind(paramskey);

        } else
        {
            // context name: <serversContext>/<csName>/<cubeName>.tuning.properties
            String paramskey = SERVERSCONTEXT + '/' + csName + '/' + cubeName + ".tuning.properties";
            mContext.unbind(paramskey);
        }
    }

    /**
     * Create the initial contexts responsible for containing the metadata for Xmlcubeserver (cube server, cube, and
     * datasource information). Note that each context is created only if it hasn't already been created.
     * Note that contexts are created at the top level containers.
     * 
     * @param contexts -
     *            the JNDI Hierarchical xPath to the container to create.
     */
    public void createInitialContexts( String contexts[] ) throws NamingException
    {
        Context thiscontext = null;
        for (int i = 0; i < contexts.length; i++)
        {
            String contextName = contexts[i];
            try
            {
                // Existing contexts are kept as they are, so calling this repeatedly is harmless.
                thiscontext = (Context) mContext.lookup(contextName);

            } catch( NameNotFoundException e )
            {
                thiscontext = mContext.createSubcontext( contextName );
            }

        }
    }

    /**
     * Close the InitialContext so that the JNDI Service Provider is closed down properly, and close the DWE common
     * repository if one is present. It is important to note that this context is not the same as the DirectoryContext
     * which allows additional properties to be set on JNDI objects. In our case, where we allow the context to persist,
     * it makes more sense to persist with the InitialContext instead. It is more lightweight and closer to a
     * 'connection' object.
     * 
     */
    public void close()
    {
        if (mContext != null)
        {
            try
            {
                // mContext is set to null only when close succeeds; on failure it stays set and
                // the provider remains enabled.
                mContext.close();
                mContext = null;
                mContextIsEnabled = false;

            } catch (NamingException e)
            {
                e.printStackTrace();
            }
        }
        
        // The DWE common repository is closed even when this context was already closed.
        if ( mDsManager != null ) {
        	com.ibm.datatools.dwe.jndiprovider.api.JNDIProvider dweCommonRepos = mDsManager.getDWECommonRepository();
        	if ( dweCommonRepos != null )
        		dweCommonRepos.close();
        }
    }

    /**
     * Called by Java Virtual Machine when this class is being garbage collected. Call the close() method from here to
     * close the context and die gracefully.
     */
    @Override
    protected void finalize()
    {
        // close() is safe to repeat, so an explicit close followed by finalization does not close
        // the context twice.
        close();
    }
    
    private static void logOut( ILogAdapter logger, String s )
    {
        // Without a log adapter, output goes to standard out.
        if( logger != null ) logger.printOut( s );
        else  System.out.println(s);
    }
}
