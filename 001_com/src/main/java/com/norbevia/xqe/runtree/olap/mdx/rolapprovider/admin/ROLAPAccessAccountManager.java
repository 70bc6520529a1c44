package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.mfw4j.utilities.IMFWCMRequestExecutor;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.content.CMException;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.context.Context;

import java.util.Iterator;
import java.util.List;

import org.apache.axis.AxisFault;
import org.dom4j.Element;

/**
 * Handles all access account management including logon and logoff of the access account for ROLAP cube/datasource.
 * Use {@link #execute(Runnable)} to run operations needing re-logon on access account failure.
 *
 */
public class ROLAPAccessAccountManager implements IMFWCMRequestExecutor
{
    /**
     * Debug mode is on whenever the system property exists, whatever its value.
     */
    private static final boolean ACCT_MANAGER_DEBUG_MODE = (System.getProperty("acctManagerDebugMode") != null);
    private static final String DATASOURCEACCESSACCOUNT_PROPERTY = "dataSourceAccessAccount";
    private static final String CAMPASSPORT_ELEMENT_NAME = "CAMPassport";
    private static final String ID_ELEMENT_NAME = "id";
    private static final String ITEM_ELEMENT_NAME = "item";
    private static final String SEARCHPATH_ELEMENT_NAME = "searchPath";
    private static final String CREDENTIAL_STEP = "/credential";
    protected static final String CAM_ELEMENT_NAME = "CAM";
    protected static final String ACTION_ELEMENT_NAME = "action";
    /**
     * A data source whose access account resolves to this anonymous id is treated as having no
     * account.
     */
    public static final String ANONYMOUS_CAMID = "CAMID(\"::Anonymous\")";
    public static final String CAMCREDENTIALPATH_ELEMENT_NAME = "CAMCredentialPath";
    protected static final String SEARCH_PATH = "~";
    protected static final String APOS = "'";
    
    /**
     * The BIBusHeader as expected by BI Bus APIs containing the access account CAMID and CAMPassport.  This will be null if we are not currently logged on to the access account.
     */
    protected Element validBiBusHeader;
    
    /**
     * The BIBusEnvelope constructed from the validBiBusHeader element.  This will be null if we are not currently logged on to the access account.
     */
    protected BIBusEnvelope validBIBusEnvelope;
    
    /**
     * The name of the cube using this instance of the account manager.
     */
    private String mCubeName;
    /**
     * The path of the data source of the cube using this instance of the account manager.
     */
    private String mDataSourcePath;
    
    /**
     * Taken from the CAM/CAMPassport/id element of the current header. It is not cleared on
     * logoff.
     */
    private String mCAMPassport;
    
    static
    {
	if (ACCT_MANAGER_DEBUG_MODE)
	{
	    XQEDebugLog.err.println("Running in Account Manager Debug Mode");
	}
    }
    

    /**
     * Constructor for ROLAPAccessAccountManager.  Takes the name of the cube and the path of the cube's data source.
     * @param cubeName
     * @param dataSourcePath
     */
    public ROLAPAccessAccountManager(String cubeName, String dataSourcePath)
    {
	mCubeName = cubeName;
	mDataSourcePath = dataSourcePath;

    }
    
    /**
     * Copies only the cube name and data source path, so the copy starts logged off.
     */
    public ROLAPAccessAccountManager(ROLAPAccessAccountManager accountManager)
    {
        mCubeName = accountManager.mCubeName;
        mDataSourcePath = accountManager.mDataSourcePath;
    }

    /**
     * Logs onto the access account for the cube/datasource tied to this instance of the account manager.  Takes a param indicating if a new prompt
     * out of the content manager should be requested to set up the BiBusEnvelope.  The logged on account will be global to all requesters of this
     * instance of the account manager via hidden context calls to this class.
     * @param forceAccountSetup Whether to force setting up account and prompting fresh from content manager
     */
    public synchronized void setUpBiBusEnvelope(boolean forceAccountSetup)
    {
	// The cached envelope is reused unless a fresh logon is forced. Since the method is
	// synchronized, concurrent callers log on only once.
	if ( forceAccountSetup || (validBIBusEnvelope == null) )
	{
	    // Here we need to log on to the account
	    String accessAccount = null;
	    try
	    {
		ROLAPLog.log("ROLAPCubes.Management", String.format(
			"Signing into the access account for cube '%s'",
			mCubeName));
	

		// Log onto the access account for the data source
		// Retrieve supplied access account for log on (if none, get the default, admin account)
		accessAccount = getDataSourceAccessAccount();
		// A null account means the content manager falls back to its default account.
		validBIBusEnvelope = ContentManager.logonToAccessAccount(accessAccount);
		if (validBIBusEnvelope == null)
		{
		    // no content manager (a cube whose model is named in the cube properties): no account
		    return;
		}
		
		// Set up the header to be cloned so we don't need to create a new element each time
		validBiBusHeader = validBIBusEnvelope.getBIBusHeader().createCopy();

	    } catch (CMException e)
	    {
	        // Grab more information from the nested SOAP fault if we have it
	        String details = null;
	        Throwable cause = e.getCause();
	        if (cause instanceof SoapFaultException)
	        {
	            details = ((SoapFaultException)cause).getDetail();
	        }
	        else
	        {
	            // Assumes a CMException always carries a cause. A missing cause would throw a
	            // NullPointerException here.
	            details = cause.getMessage();
	        }
	                
		ROLAPLog.logError(
                    "ROLAPCubes.Management", 
                    "Error logging into access account '" + accessAccount + "', error details: '" + details + "'");
		
		// Picks the message from the state of the account. A named account failed either through
		// unstored credentials or through a general logon error, while no account at all gets the
		// "not specified" message.
		if(accessAccount != null && !accessAccount.isEmpty())
		{
		    // If it's a missed credentials exception, give the user helpful information about where to store their credentials
		    // MAKE SURE WE HAVE THE EXPECTED CREDENTIAL STRING 'CREDENTIAL_STEP' (/credential) TO SEE IF THIS IS BEING THROWN FOR LEGACY 
		    // CREDENTIALS OR THE NEW /CAMPWDS STEP
		    if ( (details != null) && details.contains("CM-HDR-4012") && details.contains(CREDENTIAL_STEP) )
		    {
			throw new XQERuntimeException(XQEMessageKeys.ROL_UserCredentialNotStored, e, new ROLAPCubeNameWrapper(mCubeName));
		    }
		    else
		    {
			throw new XQERuntimeException(XQEMessageKeys.ROL_UnableToLogonToAccessAccount, e, new ROLAPCubeNameWrapper(mCubeName));
		    }
		}
		else
		{
		    throw new XQERuntimeException(XQEMessageKeys.ROL_AccessAccountNotSpecified, e, new ROLAPCubeNameWrapper(mCubeName));
		}
	    }
	}

	// Get Passport from the BiBusHeader
	Element camElem = validBiBusHeader.element(CAM_ELEMENT_NAME);
	// Each level may be missing. In that case the earlier passport value is kept.
	if (null != camElem)
	{
		Element camPassportElem = camElem.element(CAMPASSPORT_ELEMENT_NAME);
		if (null != camPassportElem)
		{
			Element id = camPassportElem.element(ID_ELEMENT_NAME);
			if (null != id)
			{
				mCAMPassport = id.getText();
			}
		}
	}
    }
    
    /**
     * @return The access account for the given data source, or null if none is present (will use default content manager/cube account in this case)
     */
    private String getDataSourceAccessAccount()
    {
	String account = null;
	try
	{
	    // Retrieve the dataSourceAccessAccount property value and expand it
	    List<CMClass> resultList = ContentManager.getProperties(mDataSourcePath, DATASOURCEACCESSACCOUNT_PROPERTY);
	    Iterator<CMClass> it = resultList.iterator();
	    if (it.hasNext())
	    {
		CMClass cls = it.next();
		if (cls.getCMClassName().equals("cm:rolapDataSource") || cls.getCMClassName().equals("cm:rolapVirtualDataSource"))
		{
		    // Extract the account from the properties
		    Element item = cls.getItemElement();
		    Element dsAccessAccount = item.element(DATASOURCEACCESSACCOUNT_PROPERTY);
		    if(dsAccessAccount.hasContent())
		    {
			// Assumes the value/item/searchPath/value path exists once the property has content;
			// any missing level throws a NullPointerException.
			account = dsAccessAccount.element("value").element(ITEM_ELEMENT_NAME).element(SEARCHPATH_ELEMENT_NAME).element("value").getText();
			if (ANONYMOUS_CAMID.equals(account))
			{
			    // This means additional authentication required from Set Credential of ReportStudio
			    account = null;
			}
		    }
		}

	    }

	    return account;
	}
	catch (CMException ce)
	{
	    // The cause is passed on, not the CMException itself.
	    throw new XQERuntimeException(XQEMessageKeys.ROL_UnableToRetrieveAccessAccount, ce.getCause(), new ROLAPCubeNameWrapper(mCubeName));
	}

    }

    /**
     * Logs off of the access for this cube.  The logged on account will be global to all requesters of this
     * instance of the account manager via hidden context calls to this class.
     */
    public synchronized void logoffAccessAccount()
    {
	// The header and envelope are cleared even if logoff fails, so the next use logs on again.
	if (validBiBusHeader != null)
	{
	    try
	    {
		ContentManager.logOffAccessAccount(validBiBusHeader);
	    } catch (CMException cme)
	    {
		ROLAPLog.logError("ROLAPCubes.Security", "Failed to logoff access account.", cme.getCause());
	    } finally
	    {
		validBiBusHeader = null;
		validBIBusEnvelope = null;
	    }
	}
    }
    
    /**
     * Lets debug mode force the re-logon path after a successful run.
     */
    private static class SimulatedLogonException extends RuntimeException {};
    
    /**
     * Marks the current thread as running inside execute() for a given cube, so envelope and
     * header getters can refuse calls made outside it.
     */
    static class AccessAccountContext extends Context
    {
        private String mName;

        AccessAccountContext(String name)
        {
            mName = name;
        }
        
        @Override
        protected boolean isTransferable()
        {
            // Don't transfer this context -- 
            // we want the acct manager to throw this even if the top context is transferable
            return false;
        }

        @Override
        protected Context transferableClone() throws UnsupportedOperationException
        {
            throw new UnsupportedOperationException();
        }
        
        @Override
        protected void onEnter()
        {
        }

        @Override
        protected void onExit()
        {
        }
        
        public static AccessAccountContext enter(String name)
        {
            AccessAccountContext ctx = new AccessAccountContext(name);
            Context.enter(ctx);
            return ctx;
        }

        public static AccessAccountContext exit()
        {
            return (AccessAccountContext)Context.exit(AccessAccountContext.class);
        }
        
        /**
         * Throws unless the innermost context of this type exists and its name equals the cube
         * name.
         */
        public static void checkCallingFromAcctManager(String name)
        {
            AccessAccountContext context = getCurrent(AccessAccountContext.class);
            if (context == null)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
                "Using access account for cube " +
                    name +
                    " requires that we use an encompassing " + AccessAccountContext.class.getSimpleName() + ".execute() call so that we could re-log in and retry the operation if the passport has expired or have become invalid due to CM failover.");
            }
            else if (!(context.getName() != null && context.getName().equals(name)))
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
               "Account context name '" +
                    context.getName() +
                    "' does not match expected name '" + name + "'");
            }
        }
        
        private String getName()
        {
            return mName;
        }
    }
    
    /**
     * Executes the indicated operations within a try/catch block -- if there is an access account error, 
     * this will try to re-establish the log-on and re-try the operations.
     * @param operations
     */
    @Override
    public void execute(Runnable operations)
    {
        // The context is entered first and exited in finally, so it is removed even when the retry
        // throws.
        try
        {
            AccessAccountContext.enter(mCubeName);
            
            try
            {
                operations.run();
                
                // In debug mode every successful run is followed by a forced re-logon and a second
                // run, so the operations must tolerate running twice.
                if (ACCT_MANAGER_DEBUG_MODE)
                {
                    // For testing, simulate a logon error so we can check our logoff/logon/retry functionality.
                    throw new SimulatedLogonException();
                }
                return;
                
            }
            catch (SimulatedLogonException e)
            {
                // Simulated logon error: fall through to the re-logon and retry below
            }
            catch (RuntimeException e)
            {
                // This is usually a RuntimeException wrapping a SoapFaultException.  We need to check if its cause is the
                // access account error we are looking for.
                Throwable ex = e.getCause();
                // Walks the whole cause chain, since the fault is usually wrapped one or more
                // levels deep. Matching is by CM error-code text.
                boolean authException = false;
                
                // Traverse the cause chain
                while (ex != null)
                {
                    // For testing, we use a different exception
                    if (ex instanceof SimulatedLogonException)
                    {
                        authException = true;
                        break;
                    }
                    
                    // Check CM access error
                    if (ex instanceof SoapFaultException)
                    {
                        String details = ((SoapFaultException)ex).getDetail();
                        if (details != null && details.contains("CM-CAM-4005"))
                        {
                            // this is the access account error log info we are looking for
                            authException = true;
                            break;                            
                        }
                    }
                    
                    // Check CMWS error that Bulk File Storage throws 
                    if (ex instanceof AxisFault)
                    {
                        String message = ex.getMessage();
                        if (message != null && message.contains("CM-REQ-4342"))
                        {
                            // this is the access account error log info we are looking for
                            authException = true;
                            break;                            
                        }
                    }

                    ex = ex.getCause();
                }
                
                if (!authException)
                {
                    // Anything other than an account failure is rethrown unchanged, with no retry.
                    throw e;
                }
                // Clean up from the auth exception that just occurred, and mark this as a forced reset
                // (to reset the BIBusHeader and BIBusEnvelope with fresh CAM passport data)
            }

            ROLAPLog.log("ROLAPCubes.Management", String.format(
            	"Account logon for cube '%s' is no longer valid or has expired",
            	mCubeName));
            	
            // A forced logon replaces the expired passport. Only one retry is made, and its
            // failure propagates.
            setUpBiBusEnvelope(true);
            
            // Retry the operations after we have resolved the auth exception
            operations.run();
        }
        finally
        {
            AccessAccountContext.exit();
        }
    }

    @Override
    public BIBusEnvelope getEnvelope()
    {
        // Calling this is a convenient way to check if we are inside an encompassing execute() call so we can handle cases where the
        // update is many layers deep (e.g. bulk file storage).
        AccessAccountContext.checkCallingFromAcctManager(mCubeName);
        // Only logs on if no envelope is cached.
        setUpBiBusEnvelope(false);
        return validBIBusEnvelope;
    }

    @Override
    public Element getHeader()
    {
        // Indicate that we are executing a ReL operation, so we can throw an appropriate wrapped validation exception if we find a
        // violation of capabilities
        ROLAPContext.setRelQueryExecuting();
        
        // Called after the ReL flag is set, so the flag stays set even when the context check
        // throws.
        AccessAccountContext.checkCallingFromAcctManager(mCubeName);
        setUpBiBusEnvelope(false);
        
        // Return a clone to prevent modifying the header stored in the online account manager
        return (Element)validBiBusHeader.clone();
    }
    
    public String getPassport()
	{
		AccessAccountContext.checkCallingFromAcctManager(mCubeName);
		setUpBiBusEnvelope(false);

		// May be null if the header had no passport id.
		return mCAMPassport;
	}

    /**
     * Overwritten on the next setUpBiBusEnvelope call that finds a passport id in the header.
     */
    public void setPassport(String mCAMPassport)
	{
		this.mCAMPassport = mCAMPassport;
	}


}
