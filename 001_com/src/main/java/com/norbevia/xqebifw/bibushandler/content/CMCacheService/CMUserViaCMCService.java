package com.norbevia.xqebifw.bibushandler.content.CMCacheService;

import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.QueryCacheResult;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UserPreferenceVar;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.ParameterMapCM;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqebifw.bibushandler.content.BaseCMCommand;
import com.norbevia.xqebifw.bibushandler.content.CMEntityPool;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;
import com.norbevia.xqebifw.bibushandler.content.CMUser;
import com.norbevia.xqebifw.bibushandler.content.CMUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.axis.AxisFault;

/**
 * @see CMUser
 * User implementation that obtains the account details and tenant ID
 * by querying the CM Cache Service.
 */
public final class CMUserViaCMCService extends CMUser
{	
	/**
	 * The ClassEnum's that will be used for the searchType and searchObjects parameters
	 */
	private static final ClassEnum ACCOUNT_CLASSENUM = ClassEnum.fromString("account");
	private static final ClassEnum SESSION_CLASSENUM = ClassEnum.fromString("session");
	
	/**
	 * Factory serves to construct an instance of this class.
	 * @return CMUser
	 */
	public static CMUser create(IRequestEnvironment env)
	{
		CMUser cmUser = null;
		
		try
		{
			cmUser = new CMUserViaCMCService(env);
			
			if(CMEntityPool.tryUsingCMCacheService())
			{
				return cmUser;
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
	 * Method to construct a CMUserViaCMCService instance by delegating a task to a cm request executor
	 * so that a query against the CM can take place within the executor's proxy request envelope
	 */
	private CMUserViaCMCService(final IRequestEnvironment env)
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
			final String SEARCH_PATH = "~"; 
			searchPathSingleObject.set_value(SEARCH_PATH);
			
			final ClassEnum searchType = ACCOUNT_CLASSENUM;
		
			// Both accounts and sessions are requested: the account supplies personal fields and
			// the session supplies tenant ID.
			final ClassEnum[] entries = {ACCOUNT_CLASSENUM, SESSION_CLASSENUM};
			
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
			
			// Tracks whether the account supplied a time zone, so the header's user preferences
			// are consulted only as a fallback.
			boolean foundAccountTimeZoneID = false;
			
			BaseClass[] resultObjects = qcResult.getObjects();
			params = new HashMap<>();
			
			for (BaseClass object : resultObjects)
			{
				if (object instanceof Session)
				{
					if (object.getTenantID() != null && object.getTenantID().getValue() != null)
					{
						// populate ParamMap with tenantID
						addToParmMap( "tenantID", object.getTenantID().getValue());
					}
				}
				else if (object instanceof Account)
				{
					// populate ParamMap with Account field values
					Account account = (Account)object;
					if(account.getGivenName() != null && account.getGivenName().getValue() != null)
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.GIVEN_NAME.getKey(), 
							account.getGivenName().getValue());
					}
					if(account.getSurname() != null && account.getSurname().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.SURNAME.getKey(), 
							account.getSurname().getValue());
					}
					// Unlike the other fields, a default name wrapper with a null value is still
					// stored, so userName and its map entry may be null.
					if(account.getDefaultName() != null) 
					{
						userName = account.getDefaultName().getValue();
						addToParmMap( "account." + ParameterMapCM.EPROPERTY.DEFAULT_NAME.getKey(), 
							userName);
					}
					if(account.getBusinessPhone() != null && account.getBusinessPhone().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.BUSINESS_PHONE.getKey(), 
							account.getBusinessPhone().getValue());
					}
					if(account.getEmail() != null && account.getEmail().getValue() != null) 
					{ 
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.EMAIL.getKey(), 
							account.getEmail().getValue());
					}
					if(account.getFaxPhone() != null && account.getFaxPhone().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.FAX_PHONE.getKey(), 
							account.getFaxPhone().getValue());
					}
					if(account.getHomePhone() != null && account.getHomePhone().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.HOME_PHONE.getKey(), 
							account.getHomePhone().getValue());
					}
					if(account.getMobilePhone() != null && account.getMobilePhone().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.MOBILE_PHONE.getKey(), 
							account.getMobilePhone().getValue());
					}
					if(account.getPagerPhone() != null && account.getPagerPhone().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.PAGER_PHONE.getKey(), 
							account.getPagerPhone().getValue());
					}
					if(account.getPostalAddress() != null && account.getPostalAddress().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.POSTAL_ADDRESS.getKey(), 
							account.getPostalAddress().getValue());
					}
					if(account.getTimeZoneID() != null && account.getTimeZoneID().getValue() != null) 
					{
						addToParmMap("account.personalInfo." + ParameterMapCM.EPROPERTY.TIMEZONE_ID.getKey(), 
							account.getTimeZoneID().getValue());
						foundAccountTimeZoneID = true;
					}
					if(account.getUserName() != null && account.getUserName().getValue() != null) 
					{
						addToParmMap( "account.personalInfo." + ParameterMapCM.EPROPERTY.USERNAME.getKey(), 
							account.getUserName().getValue());
					}
								
					// LDAP Parameters require different processing.
					if(account.getParameters() != null && account.getParameters().getValue() != null) 
					{
						loadLDAPVariables( account.getParameters().getValue());
					}
					
					// The store ID value is itself a wrapper, so its inner value is unwrapped with
					// get_value().
					if(account.getStoreID() != null && account.getStoreID().getValue() != null)
					{
						addToParmMap("account." + ParameterMapCM.EPROPERTY.STORE_ID.getKey(), 
								account.getStoreID().getValue().get_value());
					}
				}
			}
			
			/**
			 * If the timezone is not set in Account, then try setting it again from
			 * the UserPrefernce settings
			 */
			if (!foundAccountTimeZoneID)
			{
				UserPreferenceVar[] userPreferences = bibusHeader.getUserPreferenceVars();
				if (userPreferences != null)
				{
					for (UserPreferenceVar aUserPref : userPreferences)
					{
						// Every preference named timeZoneID is added in order, so a later match
						// replaces an earlier one; a preference with a null name would throw here.
						if (aUserPref.getName().equals("timeZoneID"))
						{	
							addToParmMap("account.personalInfo." + ParameterMapCM.EPROPERTY.TIMEZONE_ID.getKey(), 
									aUserPref.getValue());
						}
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
			
			// A disabled-cache fault is swallowed and leaves the user with whatever fields were
			// set before the call, since the flag and map are filled only after queryCache
			// succeeds.
			if (!bIsCMCacheDisabled)
			{
				//if it's not a disabled cache scenario...ie genuine error so throw the error
				throw new XQERuntimeException(e);					
			}
		}	
		catch (Exception e)
		{
			// Any other failure, including one inside result processing, is rethrown wrapped as a
			// runtime exception.
			throw XQERuntimeException.wrap(e);
		}
		
	}
	
	/**
	 * Stores each named parameter as a list of the use strings from its simple value items; other
	 * item kinds and null uses are ignored.
	 */
	private void loadLDAPVariables( final ParameterValue[] parms)
	{
		
		for (final ParameterValue parameter:parms)
		{
			if(parameter.getName() != null && parameter.getValue() != null) 
			{
				ArrayList<String> useValues = new ArrayList<String>();
				
				final ParmValueItem[] vItems = parameter.getValue();
				
				for(final ParmValueItem item: vItems)
				{
					if(item instanceof SimpleParmValueItem)
					{
						SimpleParmValueItem simplePVItem = (SimpleParmValueItem)item;
						if(simplePVItem.getUse() != null)
						{
							useValues.add(simplePVItem.getUse());
						}
					}
				}
				
				// A parameter with no usable values gets no entry at all rather than an empty
				// list.
				if(useValues.size() > 0)
				{
					// Writes directly into params, which is expected to have been created
					// before this is called.
					params.put("account." + "parameters." + parameter.getName(), useValues);
				}
			}
		}
	}
}
