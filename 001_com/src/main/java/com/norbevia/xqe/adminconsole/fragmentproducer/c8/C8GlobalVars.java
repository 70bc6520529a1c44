/*
 * Reads the "gateway" configuration value once, when the class is first initialized, and keeps it
 * in a static field. getGatewayProtocol later parses that stored value as a URL and returns its
 * scheme. resolveEffectivePath passes a path straight to the configuration object.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.c8;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.net.MalformedURLException;
import java.net.URL;

public class C8GlobalVars
{
	private static final String GATEWAY_URL_LOAD_ERROR =
			"Error: Failed to load Gateway Url";
	private static String sGatewayURL;	// Load this on startup

    static
    {
        ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
        try {
            sGatewayURL = cclConfig.getValue("gateway",false);
        } catch (Exception e){
            // Any failure while reading leaves the field null, so the problem only shows up later,
            // when getGatewayProtocol throws.
            sGatewayURL = null;
        }
    }

	public static String getGatewayProtocol()
	{
		if (sGatewayURL == null)
		{
			throw new RuntimeException(GATEWAY_URL_LOAD_ERROR);
		}
		return extractProtocol(sGatewayURL);
	}
	
	private static String extractProtocol(String urlStr) 
	{
		String protocol = "";
		try 
		{
			URL url = new URL(urlStr);
			protocol = url.getProtocol();		
		} 
		catch (MalformedURLException e) 
		{
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException,e);
		}
		return protocol;
	}
	
	public static String resolveEffectivePath(String sPath)
	{
        ICCLConfiguration cclConfig = CCLConfigurationFactory.getInstance();
        return cclConfig.resolveEffectivePath(sPath);
	}

}
