package com.syrerio.virtagent.behaviors;

import com.syrerio.snmp.data.OID;
import com.syrerio.virtagent.SnmpException;

/**
 * This interface mibValue that can be inserted into VirtualAgentObject to
 * change/control the behavior of that SNMP operation when it comes through on that
 * OID.
 */
public interface IMibObjectBehavior {

    /**
     * Get the mibValue.  Gets called on any snmp get or walk operations.  The
     * implementing class can either modify or replace the value before it
     * leaves the virtual agent and goes towards the requesting manager.
     * @return Object the mibValue to be returned to the original Manager that
     * requested the set.
     * @throws SnmpException
     */
    public Object get() throws SnmpException;

    /**
     * Set the mibValue. Gets called on any snmp set operation.  The implementing
     * class can completely reject the mibValue and return an exception, or change
     * the mibValue.
     * @param newValue the value to be changed when doing a setALL on the mibValue.  This
     * is being passed from the agent data, however if it needs to be changed
     * then it should be propigated back towards the agent data.  This value
     * could be on any valid TYPE of valid values.
     * @param agentId - the ip address and community string of the manager
     * @throws SnmpException - if any there were any errors or exceptions thrown,
     * etc..
     */
    public void set(OID agentId, Object newValue) throws SnmpException;



       /**
   * Initializes a particluar behavior
   * @param behaviorStringProperties This eventually will probably get parsed via
   * XML or comma or semicolon delimited properties (maybe java.util.Properties),
   * but for now the behaviors are just initialized assuming the propertyString
   * is just empty or it specifies String value type of OID or Interp name.
   */
   public void initialize(String behaviorStringProperties);

   /**
    * Text used to describe this behavior, for example when behaviors are dumped.
    */
   public String getDescription();

}
