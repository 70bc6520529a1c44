package com.norbevia.xqebifw.bibushandler.content.CMCacheService;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.QueryCacheResult;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqebifw.bibushandler.content.BaseCMCommand;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;
import com.norbevia.xqebifw.bibushandler.content.CMSession;
import com.norbevia.xqebifw.bibushandler.content.CMSessionIdentity;
import com.norbevia.xqebifw.bibushandler.content.CMUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;

/**
 * @see CMSession
 * Session implementation that obtains the session identities and tenant ID
 * by querying the CM Cache Service.
 */
public final class CMSessionViaCMCService extends CMSession
{
	/**
	 * The SearchPath parameter used for querying the CM in order to return the desired objects
	 */
	private static final String SEARCH_PATH = "~"; 

	/**
	 * The ClassEnum's that will be used for the searchType and searchObjects parameters
	 */
	private static final ClassEnum ACCOUNT_CLASSENUM = ClassEnum.fromString("account");
	private static final ClassEnum SESSION_CLASSENUM = ClassEnum.fromString("session");

	/**
	 * Factory serves to construct an instance of this class.
	 * @return CMSession
	 */
	public static CMSession create(IRequestEnvironment env)
	{
		CMSession cmSession = null;
		
		try
		{
			cmSession = new CMSessionViaCMCService(env);
			
			// The session is always built first, so the CM query runs and may set the
			// cache-service flag before this check; null means the caller should not use the CM
			// Cache Service path.
			if(CMEntityPool.tryUsingCMCacheService())
			{
				return cmSession;
			}
			else
			{
				return null;
			}
		}
		catch (final XQERuntimeException e)
		{
			throw e;
		}
		
	}

	/**
	 * Method to construct a CMSessionViaCMCService instance by delegating a task to a cm request executor
	 * so that a query against the CM can take place within the executor's proxy request envelope
	 */
	private CMSessionViaCMCService(final IRequestEnvironment env)
	{
		Timer timer = CMQuery.getAndStartTimerForUsageStats();
		try
		{
			((RequestEnvironment) env).getCMRequestExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					((RequestEnvironment) env).resetEnvelopeFromExecutor();
					queryForCMInfo(env);
				}
			});
		}
		finally 
		{
			// Usage stats are updated in finally so the timer is recorded even when the query
			// throws.
			CMQuery.updateCMUsageStats(timer);
		}		
	}
		
	
	private void queryForCMInfo(final IRequestEnvironment env)
	{
		BiBusHeader bibusHeader = CMUtils.buildBiBusHeader(env);

		ContentManagerCacheService_PortType port = null;
		
		try
		{
			port = BaseCMCommand.getContentManagerCacheServicePort(bibusHeader);	
		
			/**
			 * Set up the parameters for querying the CM Cache Service
			 */
			
			final SearchPathSingleObject searchPathSingleObject = new SearchPathSingleObject();
			searchPathSingleObject.set_value(SEARCH_PATH);
			
			final ClassEnum searchType = ACCOUNT_CLASSENUM;
			
			final ClassEnum[] entries = {SESSION_CLASSENUM};
			
			List<Option> optionList = new ArrayList<Option>();
			CMUtils.setOptionsForQueryCache(optionList, env);
			
			Option[] options = new Option[0];
	        if(optionList.size() > 0)
	        {
	        	options = optionList.toArray(new Option[optionList.size()]);
	        }
		
			
			QueryCacheResult qcResult = port.queryCache(searchPathSingleObject, searchType, entries, options);	
			
			/**
			 * Note: after making the queryCache() call we know that the CM Cache Service is running
			 * and available and CM Cache Service options have been set.  Since an exception has not been thrown to this 
			 * point, the data should also be accurate so set this flag to true.
			 */
			CMEntityPool.setIsCMCacheServiceEnabled(true);
			
			CMUtils.updateCMCacheContext(qcResult.getOptions(), env);
			
			BaseClass[] resultObjects = qcResult.getObjects();
			
			for (BaseClass object : resultObjects)
			{
				// Only session objects are read; tenant ID is overwritten by each session found,
				// so the last one wins.
				if (object.getObjectClass().getValue() == SESSION_CLASSENUM)
				{
					Session session = (Session) object;
					final BaseClassArrayProp identity = session.getIdentity();
					if (identity.getValue() != null)
					{
						// The identity value array is only read after the null check above; each
						// entry lacking a search path or search path value is skipped rather than
						// failing the whole query.
						final BaseClass[] idProps = identity.getValue();
						
						for (final BaseClass idProp : idProps)
						{
							if (idProp.getSearchPath() != null && idProp.getSearchPath().getValue() != null)
							{
								final CMSessionIdentity sessionIden = new CMSessionIdentity(idProp.getSearchPath().getValue(), getType(idProp));
								identities.add(sessionIden);
							}
							
						}
						
					}
					if (session.getTenantID() != null)
					{
						sessionTenantID = session.getTenantID().getValue();
					}
				}
			}
			
		}
		catch (RemoteException e)
		{
			boolean bIsCMCacheDisabled = false;
			if (e instanceof AxisFault)
			{
				bIsCMCacheDisabled = CMUtils.parseFaultForDisabledCMCache((AxisFault)e);
			}
			
			// A fault recognized as a disabled cache is swallowed, leaving identities empty and
			// the enabled flag unset.
			if (!bIsCMCacheDisabled)
			{
				//if it's not a disabled cache scenario...ie genuine error so throw the error
				
				throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveSessionIdentities, e);
			}
				
		}
		catch (Exception e)
		{
			throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveSessionIdentities, e);
		}
		
	}
	
	/**
	 * Derives the type from the identity's toString() text: the part between the last '.' and the
	 * last '@', lower-cased. For "x.y.Account@1a2b" this gives "account". The text must contain an
	 * '@' after any '.', or substring throws.
	 */
	private static String getType(final BaseClass identity)
	{
		final String objName = identity.toString();
		
		final int lastDotIndex = objName.lastIndexOf('.');
		
		final int lastAtIndex = objName.lastIndexOf('@');
		
		String trimmedObjName = objName.substring(lastDotIndex + 1, lastAtIndex);
		return trimmedObjName.toLowerCase();
	}
	

}
