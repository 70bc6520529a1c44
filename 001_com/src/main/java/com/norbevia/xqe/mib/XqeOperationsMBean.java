/*
 * Declares the SNMP/JMX getter and setter pairs for an enabled flag and the Integer attributes
 * XqeSaveConfiguration and XqeResetCounters, each able to fail with SnmpException.
 */
package com.norbevia.xqe.mib;

import com.syrerio.virtagent.SnmpException;

public interface XqeOperationsMBean {
    public Boolean getXqeEnabled()		                       	  throws SnmpException;
	public void setXqeEnabled(Boolean value)		                  throws SnmpException;
    public Integer getXqeSaveConfiguration()                          throws SnmpException;
	public void setXqeSaveConfiguration(Integer value)                throws SnmpException;
    public Integer getXqeResetCounters()                          throws SnmpException;
	public void setXqeResetCounters(Integer value)                throws SnmpException;
    
    public void saveXQEConfiguration();

    /**
     * Takes a key name and a value of any type; unlike the attribute accessors, neither save
     * method declares a checked exception.
     */
    public void saveXQEConfigurationValue(String aKeyName, Object aValue);
}
