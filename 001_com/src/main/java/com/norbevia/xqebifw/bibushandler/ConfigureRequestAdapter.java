/*
 * Applies a configuration delivered in a configure request. The queryResult element is parsed into
 * a dispatcher configuration, and its CCL configuration is passed to log indications, the XQE
 * configuration (created on the first call and updated afterwards), the content manager node id,
 * the dispatcher MBeans, the dataset manager and the Zipi bridge, in that order. The response is
 * an envelope carrying only the request's header.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.datasets.DatasetManager;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqebifw.cubingservices.V5ServerProcessException;
import com.norbevia.xqebifw.management.XqeAgent;

import java.io.IOException;
import java.util.Collections;

import org.dom4j.Element;

public class ConfigureRequestAdapter extends RequestAdapter {
	
	private static final String INTERNAL_DISP = "internalDispatcher";
	
	/**
	 * Name of XML configure element.
	 */
	public static final String CONFIGURE_ELEMENT_NAME = "configure";

	@Override
	public ResponseAdapter executeRequest( RequestEnvironment environment ) throws XQEException, IOException
	{
		BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
		Element configureElement = requestEnvelope.getBody().element(CONFIGURE_ELEMENT_NAME);
		// A missing configure element, or a missing queryResult below it, is reported as a runtime
		// configuration error before any state is touched.
		if (configureElement == null){
			throw new V5ServerProcessException(XQEMessageKeys.INI_RuntimeConfigurationError);
		}
		// dom4j returns null for an absent attribute, so lastConfigureRequestType may be stored as
		// null.
		String requestType = configureElement.attributeValue("requestType");
		Element cmConfigElement = configureElement.element("queryResult");
		if (cmConfigElement == null)
				throw new V5ServerProcessException(XQEMessageKeys.INI_RuntimeConfigurationError);
		
		com.norbevia.pogo.config.ConfigurationImpl dispatcherConfiguration = new com.norbevia.pogo.config.ConfigurationImpl();
		dispatcherConfiguration.reconfigure(cmConfigElement);
		ICCLConfiguration cclConfig = dispatcherConfiguration.getICCLConfiguration();
		
		//Log Indication properties
		LogIPFControl.configure(cclConfig);
		
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// On the first configure there is no XQE configuration yet, so a default one is built from
		// the CCL values and registered; later calls update the existing one.
		if (config == null)
		{
			config = XQECCLConfigurationAdapter.createDefaultConfiguration(cclConfig);
			XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, config);
			config.setProperty("lastConfigureRequestType", requestType);
		}
		else
		{
			config.setProperty("lastConfigureRequestType", requestType);
			config.update(cclConfig);
		}
		
	    try {
	    	// The internal dispatcher URL is turned into the content manager node id; a CCL lookup
	    	// failure is rethrown unchecked and stops the remaining steps.
	    	String cmURL = cclConfig.getValue(INTERNAL_DISP, false);
	    	NodeIdGuidMapper.setContentManagerNID(NodeID.getNodeID(cmURL));
	    }
        catch(CCLConfigurationException ce) {
            throw new XQERuntimeException(ce);
        }
	    
		// Dispatcher MBeans are updated from the configuration only while no XQE JMX URL has been
		// registered.
		if (!XqeAgent.isXqeJmxUrlRegistered())
		{
			XqeAgent.updateDispatcherMBeans(cclConfig);
		}
		DatasetManager.getInstance().initializeFlintServerManager();
		
		ZipiBridge.reconfigure(cclConfig);
		
		BIBusEnvelope responseEnvelope = new BIBusEnvelope();

		// Move the request header into the response.
		responseEnvelope.setBIBusHeader((Element) requestEnvelope.getBIBusHeader().detach());
		// The header is detached from the request so it can be attached to the new envelope; the
		// response has no attachments.
		return new SimpleResponseAdapter(responseEnvelope, Collections.<java.io.InputStream> emptyList());
	}

	@Override
	public String getOperationName() 
	{
		return CONFIGURE_ELEMENT_NAME;
	}

	/**
	 * Configure requests are not registered as cancelable.
	 */
	@Override
	protected boolean requiresCancelableRegistration() 
	{
		return false;
	}

	@Override
	public boolean requiresMultiRequestContext() 
	{
		return false;
	}
}
