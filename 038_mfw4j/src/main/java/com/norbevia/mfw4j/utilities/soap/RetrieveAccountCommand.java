/*
 * Looks up an Account object by querying the content manager at the search path "~".
 * queryForAccount builds a header and port, requests either the caller's properties or a default
 * set of name, user name and ancestors, and returns the first Account among the results. It
 * returns null when none is found, and checked failures are rethrown as CCLRuntimeException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

public class RetrieveAccountCommand extends AxisSoapCommand {

    public RetrieveAccountCommand(
        String passport, 
        String contentLocale,
        String productLocale, 
        BiBusHeader bibusHeader)
    {
        super (contentLocale, productLocale, passport, bibusHeader);
    }
    
    public Account queryForAccount()
    {
        // Passing null selects the default property set.
        return queryForAccount(null);
    }
    
    public Account queryForAccount(PropEnum[] accountProps)
    {
		PropEnum props[] = accountProps;
		
        try
        {
			BiBusHeader header = buildSimpleHeader();
			ContentManagerService_PortType port = getContentManagerServicePort(header);
			SearchPathMultipleObject smo = new SearchPathMultipleObject("~");

			// Only null triggers the defaults; an empty array is sent to the service as given.
			if (props == null)
			{
				props = getDefaultProps();
			}
			
            BaseClass res[] = port.query(smo, props, null, null);
            for (int i=0; i<res.length; i++)
            {
                BaseClass baseClass = res[i];
                // Results of other types are ignored, and the first Account in result order is
                // returned.
                if (baseClass instanceof Account)
                {
                    return (Account) baseClass;    
                }
            }
        }
        catch(ServiceException se)
        {
            throw new CCLRuntimeException(se, se.getMessage()); 
        }
        catch(MalformedURLException mu)
        {
            throw new CCLRuntimeException(mu, mu.getMessage()); 
        }
        catch(RemoteException re)
        {
            throw this.handleRemoteException(re);    
        }
   		catch(CCLConfigurationException ce)
   		{
   			throw new CCLRuntimeException(ce, ce.getMessage()); 
   		}
        
        // Reached only when the query returned no Account.
        return null;
    }
    
	private PropEnum[] getDefaultProps()
	{
		// Used only when the caller supplies no properties; returns a new array on each call.
		PropEnum props[] = new PropEnum[3];
		props[0] = PropEnum.defaultName;
		props[1] = PropEnum.userName;
		props[2] = PropEnum.ancestors;
		
		return props;
	}
}
