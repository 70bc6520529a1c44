/*
 * Collects the names of model views under a model path that the current session may execute,
 * adding each name once to a list the caller supplies. getViews builds a header, obtains the
 * content manager port, queries only the default name property, and wraps checked failures in
 * CCLRuntimeException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.TokenProp;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

public class RetreiveViewsCommand extends AxisSoapCommand {
    
    public RetreiveViewsCommand(
        String passport, 
        String contentLocale,
        String productLocale, 
        BiBusHeader bibusHeader)
    {
        super (contentLocale, productLocale, passport, bibusHeader);
    }
    
    public void getViews(String modelPath, List<String> views)
    {
    	// Example: model path "M" gives the query "M/modelView[permission('execute')]", so views
    	// without execute permission are filtered by the service.
    	String modelViewPath = 
    			modelPath + "/modelView[permission('execute')]";
    	
        try
        {
        	BiBusHeader header = buildSimpleHeader();
        	ContentManagerService_PortType port = getContentManagerServicePort(header);
        	SearchPathMultipleObject smo = new SearchPathMultipleObject(modelViewPath);
            PropEnum props[] = new PropEnum[1];
            props[0] = PropEnum.defaultName;
                    
            // Only the default name is requested; the remaining query arguments are passed as
            // null.
            BaseClass res[] = port.query(smo,props, null, null);
            for (int i=0; i<res.length; i++)
            {
                BaseClass baseClass = res[i];
                TokenProp defName = baseClass.getDefaultName();
                // Results without a default name are skipped. The contains check also covers names
                // the caller already had in the list, and it scans the list once per result.
                if (defName != null)
                {
                    String val = defName.getValue();
                    if (!views.contains(val))
                    {
                    	views.add(val);
                    }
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
            // Remote faults go through the inherited handler; the other failures are wrapped
            // directly.
            throw this.handleRemoteException(re);
        }
   		catch(CCLConfigurationException ce)
   		{
   			throw new CCLRuntimeException(ce, ce.getMessage()); 
   		}
    }
}
