/*
 * Applies runtime configuration sent in a configure request. The queryResult element under the
 * body's configure element is parsed into a CCL configuration. That configuration then drives
 * logging setup, the XQE configuration held by the configuration manager, the Content Manager node
 * ID and, on first use, the dispatcher MBeans. The reply echoes the request's BIBus header in an
 * otherwise empty envelope with no attachments.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.config.ConfigurationImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.V5ServerProcessException;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.XqeAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.dom4j.Element;

public class ConfigureRequestAdapter extends RequestAdapter
{
    private static final String INTERNAL_DISP = "internalDispatcher";
    public static final String CONFIGURE_ELEMENT_NAME = "configure";

    @Override
    public ResponseAdapter executeRequest(final RequestEnvironment environment) throws XQEException, IOException
    {
        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
        Element configureElement = requestEnvelope.getBody().element(CONFIGURE_ELEMENT_NAME);
        // A missing configure or queryResult element raises the same runtime configuration error,
        // so the request fails before any configuration is touched.
        if (configureElement == null)
        {
            throw new V5ServerProcessException(XQEMessageKeys.INI_RuntimeConfigurationError);
        }  
        Element cmConfigElement = configureElement.element("queryResult");
        if (cmConfigElement == null)
        {
            throw new V5ServerProcessException(XQEMessageKeys.INI_RuntimeConfigurationError);
        }
        
        // create a ConfigurationImpl class to read properties from XML and build the ICCLConfiguration
        ConfigurationImpl dispatcherConfiguration = new ConfigurationImpl();
        dispatcherConfiguration.reconfigure(cmConfigElement);

        ICCLConfiguration cclConfig = dispatcherConfiguration.getICCLConfiguration();
        LogIPFControl.configure(cclConfig);
        
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The first configure request creates and registers a default XQE configuration from the
        // CCL values. Later requests update the registered instance in place.
        if (config == null)
        {
            config = XQECCLConfigurationAdapter.createDefaultConfiguration(cclConfig);
            XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, config);
        }
        else
        {
            config.update(cclConfig);
        }
        
        // Record the Content Manager node ID from the internal dispatcher URL
        try
        {
            // A lookup failure for the internal dispatcher setting is rethrown unchecked, after
            // logging and the XQE configuration have already been updated.
            String cmURL = cclConfig.getValue(INTERNAL_DISP, false);
            NodeIdGuidMapper.setContentManagerNID(NodeID.getNodeID(cmURL));
        }
        catch (CCLConfigurationException ce)
        {
            throw new XQERuntimeException(ce);
        }
        
        //update MBeans for the first configure request.
        if (!XqeAgent.isXqeJmxUrlRegistered())
        {
           XqeAgent.updateDispatcherMBeans(cclConfig);
        }
        
        // Send a response
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        // The header is detached from the request before being set on the response, because a
        // dom4j element can belong to only one parent.
        responseEnvelope.setBIBusHeader((Element) requestEnvelope.getBIBusHeader().detach());
        
        return new SimpleResponseAdapter(responseEnvelope, Collections.<InputStream> emptyList());
    }

    @Override
    public String getOperationName()
    {
        return CONFIGURE_ELEMENT_NAME;
    }

    @Override
    protected boolean requiresCancelableRegistration()
    {
        return false;
    }

    //shouldn't ever be a multi-request context
    @Override
    public boolean requiresMultiRequestContext()
    {
        return false;
    }
}
