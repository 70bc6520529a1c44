package com.syrerio.virtagent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface is used by the commandline tool, AgentCmd.java, to commmunicate with the virtual Agents.
 */
public interface IAgentComm extends Remote {

    /**
     * Defines <i>read</i> string for the community names that are supported for this agt.
     */
    final static String COMMUNITY_READ	= "read";

    /**
     * Defines <i>write</i> string for the community names that are supported for this agt.
     */
    final static String COMMUNITY_WRITE	= "write";

    /*query operations*/

    /**
     * Sets the value stored in the MIB for the virtual agent at the specified address.
     * @param agentAddr  The address of the virtual agent on which to perform the set
     * @param communityName the SNMP community name for the agent.
     * @param oid the object identifier
     * @param value  new value to set
     */
    void setOidValue(String agentAddr, String communityName, String oid, String value) throws RemoteException, VirtualAgentException;

    /**
     * Gets the current value of the indicated MIB object_id.
     * @param agentAddr  The address of the virtual agent on which to perform the get
     * @param communityName the SNMP community name for the agent.
     * @param oid the object identifier
     */
    String	getOidValue(String agentAddr, String communityName, String oid) throws RemoteException, VirtualAgentException;

    /*agent operations*/
    /**
     * Allow the previously "down" ipEnpoint to be written to
     */
    void ipEndpointUp(String agentAddr) throws java.rmi.RemoteException, VirtualAgentException;


    /**
     * make the associated IP endpoint unavailable.
     */
    void ipEndpointDown(String agentAddr) throws java.rmi.RemoteException, VirtualAgentException;


    /**
     * Make the current agent (ipAddress1) receive all messages destined for the new IPAddr (ipAddress2)
     * as well as that of the current agent.
     */
    void addAddress(String ipAddress1, String ipAddress2) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Removes the given address from the agent.
     */
    void removeAddress(String agentAddr) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Shutdown the virtual Agent System.  Will cleanly shutdown the agents and then exit.
     */
    void shutdown() throws java.rmi.RemoteException;

    /**
     * Returns a list of all the names and communityString of all of the endpoints that have been initialized on this
     * agentSystem.  The String returned from this command can be split into rows by using the
     * newline charecter "\n".
     */
    String listEndpoints() throws java.rmi.RemoteException;

    /**
     * Returns a list of all system names on this current agentSystem.  The String returned from this command can
     * be split into rows by using the newline charecter "\n".
     */
    String listSystems() throws java.rmi.RemoteException;

    /**
     * Returns a list of all of the endpoint names associated with the given system name.  The String returned from
     * this command can be split into rows by using the newline charecter "\n".
     */
    String listSystemEndpoints(String systemName) throws java.rmi.RemoteException, VirtualAgentException;


    /**
     * Set's the assoicated MibObjectBehavior on the mibValue.  If an existing MibObjectBehavior
     * is already associated with the mibValue, this new one will replace it.
     * @param ipAddress IP Address of the agent
     * @param communityName the SNMP community name for the agent.
     * @param oid the object id
     * @param isReusable true to set this to reactivate a behavior that was already set,
     *        false to set to the base mib value.
     * @param behaviorClassName fully qualified behavior name
     * @param behaviorProperties optional properties string, comma or space delimited.
     */
    void setOidBehavior(String ipAddress, String communityName, String oid, boolean isReusable, String behaviorClassName, String behaviorProperties) throws java.rmi.RemoteException, VirtualAgentException;


    /**
     * removes all behaviors associated mibValue and sets the state to that specified
     * @param ipAddress IP Address of the agent
     * @param communityName the SNMP community name for the agent.
     * @param oid the object id
     * @param isBehaviorOnly true Removes this object/oid from having specific behaviors and causes it to behave
     * like the base mib object.
     * @param isBehaviorOnly false will cause the specified mibValue to be deactivated, i.e. that a get or set
     * on this value will throw an exception
     */
    void removeOidBehavior(String ipAddress, String communityName, String oid, boolean isBehaviorOnly) throws java.rmi.RemoteException, VirtualAgentException;


    /**
     * @param ipAddress IP Address of the agent
     * @param communityType the type community type to get, i.e. read or write
     */
    String getCommunityNames(String ipAddress, String communityType) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Sends a trap with a single varbind.
     * @param ipAddress IP Address of the agent doing this.
     * @param mangerAddress   IP Address of the manager to receive the trap.
     * @param port port number where trap should be sent to.
     * @param traptype v1 type of trap, corresponds to snmp v1 generic trap type.
     * @param mibValue this is the single varbind to be contained in the trap, in terms of its OID.
     */
    void sendTrap(String ipAddress, String mangerAddress, String port, int traptype, String mibValue) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Associate a community name with a mib view . (read, write or all)
     * @param ipAddress IP Address of the agent
     * @param communityName the SNMP community name for the agent.
     * @param Policy  the policy type to use. (read, write or all)
     */
    void associateCommunityName(String ipAddress, String communityName, String mibView, String Policy) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Disassociate the community nme associated with teh ipadress, communityName and policy
     * @param ipAddress IP Address of the agent
     * @param communityName the SNMP community name for the agent.
     * @param policy  the policy type to use.
     */
    void disAssociateCommunityName(String ipAddress, String communityName, String policy) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Get the MIB views defined
     * @param ipAddress IP Address of the agent
     */
    String getMibViews(String ipAddress) throws java.rmi.RemoteException, VirtualAgentException;


    /**
     * Dumps the currently defined OIDs
     */
    String dumpDefinedOids() throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Dumps details of a specific object
     * @param oid the OID to dump all information on
     */
    String dumpObject(String oid) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Dumps details of specific behavior for an object
     * @param agentAddress the address of the agt
     * @param community the community string of the OID
     * @param oid the OID
     */
    String dumpBehavior(String agentAddress, String community, String oid) throws java.rmi.RemoteException, VirtualAgentException;

    /**
     * Dumps details of all define behaviors for agent.
     * @param agentAddress the address of the agt
     */
    String dumpBehaviors(String agentAddress) throws java.rmi.RemoteException, VirtualAgentException;
}
