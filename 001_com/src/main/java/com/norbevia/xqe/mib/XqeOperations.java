package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

/**
 * This class is the implementation of the XQEOperations group of attributes and
 * methods see the XQEOperationsMBean interface. The class implements the methods
 * that are defined in the XQEOperationsMBean interface. The interface is used
 * by the classes inside this agent to talk to the class implementations of the
 * attributes and methods.
 *  
 */
public class XqeOperations implements XqeOperationsMBean {
	private static final String XQE_ENABLED = "general.xqeEnabled";

	public XqeOperations(MBeanServer server) {
		setMbeanServer(server);
	}

    /**
     * get the Save Configuration as scalar attribute in the MIB
     * @return java.lang.Integer  
     */
    public Integer getXqeSaveConfiguration()
    {
        // Always reads 0; the attribute acts as a trigger whose write saves the configuration.
        return XQEIntegerPool.getInteger(0);
    }

    /**
     * save: save the XQE Configuration to the physical configuration
     * file.
     * @param x java.lang.Integer  
     */
    public void setXqeSaveConfiguration(Integer x) throws SnmpException
    {       
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        // The written value is ignored; any write saves.
        configuration.saveConfiguration();
    }

	/**
	 * get the Reset Counters as scalar attribute in the MIB
	 * 
	 * @return java.lang.Integer
	 */
	public Integer getXqeResetCounters() {
		return XQEIntegerPool.getInteger(0);
	}

	/**
	 * set scalar: reset the XQE query counters and the system metrics.
	 * 
	 * @param x
	 *            java.lang.Integer
	 */
	public void setXqeResetCounters(Integer x) throws SnmpException {
		
		// Any written value triggers the reset; the value itself is ignored.
		XqeAgent.getMib().xqeObjects.reset();
		XqeSystemMetricsManager.reset();
	}
	
	   /**
     * get the enabled attribute in the MIB
     * @return java.lang.Boolean  
     */
    public Boolean getXqeEnabled() throws SnmpException
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        Boolean enabled = configuration.getBooleanProperty(XQE_ENABLED,null);
        // An unset property is reported as SNMP error code 13 instead of a default.
        if(enabled == null)
        	throw new SnmpException(13);			
        	return enabled;
    }
	/**
	 * enable the Xqe as scalar attribute in the MIB
	 * 
	 * @param x
	 *            java.lang.Boolean 
	 */
    public void setXqeEnabled(Boolean x) throws SnmpException
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // A null argument throws NullPointerException here.
        configuration.setProperty(XQE_ENABLED,x.toString());
    }
	/**
	 * MBeanServer used for cataloguing managed objects
	 */
	private MBeanServer mbeanServer = null;

	public void saveXQEConfiguration() {

		XQEConfiguration configuration = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		configuration.saveConfiguration();

	}

	public void saveXQEConfigurationValue(String key, Object value) {

		XQEConfiguration configuration = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		// Stored as the value's string form; a null value throws NullPointerException.
		configuration.setProperty(key, value.toString());

	}

	/**
	 * Sets the mbean server
	 * 
	 * @param mbeanSrvr
	 *            information on the mbean server.
	 */
	public void setMbeanServer(MBeanServer mbeanSrvr) {
		mbeanServer = mbeanSrvr;
	}

	/**
	 * gets the mbean server
	 * 
	 * @return mBeanServer gets the mbean server information.
	 */
	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}
}
