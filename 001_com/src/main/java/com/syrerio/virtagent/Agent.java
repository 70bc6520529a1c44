package com.syrerio.virtagent;

import com.syrerio.snmp.SnmpAsn1;
import com.syrerio.snmp.SnmpPDU;
import com.syrerio.snmp.SnmpTrap;
import com.syrerio.snmp.SnmpVarBind;
import com.syrerio.snmp.data.IPAddress;
import com.syrerio.snmp.data.Mib;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.data.TimeTicks;
import com.syrerio.snmp.metadata.MibAccess;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibObject;
import com.syrerio.virtagent.behaviors.IMibObjectBehavior;
import com.syrerio.virtagent.common.Log;
import com.syrerio.virtagent.common.MibTranslator;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

/**
 * The base class of an SNMP agent. Does all of the essential work of receiving
 * and generating SNMP packets.
 */
public class Agent implements Runnable
{
    
    // Possible states
    final static int STOPPED = 0;
    final static int LISTENING = 1;
    final static int SUSPENDED = 2;

    // Size of the request PDU buffer in bytes
    final static int PDUBUFFERSIZE = 1024;

    /**
     * Declared but not read here; sendTrap passes its own literal 8976.
     */
    final static int TIMEDELAY = 8976;

    // Attribute to control logging
	protected boolean loggingEnabled = false;

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}
	

    /**
     * Maps installed MIB view names to MibView instances. The view names are the names a particular MibView will be
     * known as inside the agent - admittedly these could also be used for user-friendlyness.
     */
    protected Hashtable viewMap = new Hashtable();

    /**
     * Maps installed MIB view View instances to MibBehaviors instances. The MibBehaviors instance contains an
     * IMibObjectBehaviors object used to hold the definitions of how the various data in the view behave.
     */
    protected Hashtable behaviorMap = new Hashtable();

    /**
     * Defaults used by all agents to impose standard behaviors for all agents
     */
     protected static Mib defaultBehaviors;

    /**
     * Maps installed community names to the read mib view.
     */
    Hashtable readCommunityNameMap = new Hashtable();

    /**
     * Maps installed community names to the write mib view.
     */
    Hashtable writeCommunityNameMap = new Hashtable();

    /**
     * My socket, through which all communication to the outside world flows
     */
    protected DatagramSocket snmpSocket;

    /**
     * The thread kicking off all the work.
     */
    protected Thread listeningThread;
    
    //Meta data for the agent
    protected MibMetadata metaData;

	/**
	 * Our dear log to write into
	 */
	protected Log log;

    /**
     * Our name, just for the hell of it.
     */
    protected String agentName;

    /**
     * Our state - one of {STOPPED, LISTENING, SUSPENDED}
     */
    protected int state = STOPPED;

    /**
     * The host address to which this agent is bound - may be null
     */
    protected String host;

    /**
     * The port number to which this agent is bound
     */
    protected int port;

    /**
     * This object is here to act as a lock in various thread processes. Used to halt and resume agents.
     */
    protected Object lock = new Object();

    /**
     * After reading from the socket, how long do we wait before considering the read operation to have timed out?
     */
    static int ReceiveTimeout = 1000;

    /**
     * This buffer is used to hold SNMP BER encoded request PDUs. It is 1 kilobyte long - tune it if you have no need to
     * exceed this limit or you require greater limits
     */
    protected byte[] pdubuffer;

    /**
     * Creates a new <code>Agent</code> and binds it to the specified port and host.
     * 
     * @param snmpSocketNumber the port the agent should bind to.
     * @param hostName the hostName the agent should bind to. If null, then the local host address is used.
     * @param metaData The metaData instance to load against
     * @param log the Log to write debug messages into
     * @param name - The name of the agent to be created.
     * @exception SocketException if the address cannot be bound
     * @exception UnknownHostException if the hostname cannot be found.
     */
    public Agent(int snmpSocketNumber, String hostName, MibMetadata metaData, Log log, String name)
        throws SocketException, UnknownHostException
    {
            // Runs before agentName and log are set, so the line carries a null name and goes to
            // standard output if logging is on.
            log("Agent binding to port " + snmpSocketNumber);
            host = hostName;
            port = snmpSocketNumber;
            this.log = log;

            InetAddress addr;
            // A null host binds to the local host address, and that address becomes the default
            // name.
            if (hostName == null)
            {
                addr = InetAddress.getLocalHost();
            }
            else
            {
                addr = InetAddress.getByName(hostName);
            }

            if ( name != null )
            {
            	agentName = name;
            }
            else
            {
                agentName = addr.toString();
            }
            // Binding happens in the constructor, so a port already in use fails here with
            // SocketException.
            snmpSocket = new DatagramSocket(snmpSocketNumber, addr);

            log("Bound to port " + port + " address " + addr);
            // The receive timeout lets the listening loop wake up every second to check the state.
            snmpSocket.setSoTimeout(ReceiveTimeout);
            this.metaData = metaData;

            pdubuffer = new byte[Agent.PDUBUFFERSIZE];
    }
    
    /**
     * Sets up an agent with the same port, log, views and meta data as the given agent
     * Creates a new <code>Agent</code> and binds it to the specified port and host.
     * 
     * @param mainAgent the main agent that shares port, log, views and meta data
     * @param hostName the hostName the agent should bind to. If null, then the local host address is used.
     * @param metaData unused; the main agent's meta data is taken
     * @param log unused; the main agent's log is taken
     * @param name - The name of the agent to be created.
     * @exception SocketException if the address cannot be bound
     * @exception UnknownHostException if the hostname cannot be found.
     */
    public Agent( Agent mainAgent, String hostName, MibMetadata metaData, Log log, String name)
        throws SocketException, UnknownHostException
    {
        // This agent binds the same port on another address and shares the main agent's maps, so
        // views and community names registered through either agent are seen by both.
        host = hostName;
        port = mainAgent.port;
        this.log = mainAgent.log;

        InetAddress addr;
        if (hostName == null)
        {
            addr = InetAddress.getLocalHost();
        }
        else
        {
            addr = InetAddress.getByName(hostName);
        }

        if ( name != null )
        {
           agentName = name;
        }
        else
        {
            agentName = addr.toString();
        }

        snmpSocket = new DatagramSocket(port, addr);

        log("Bound to port " + port + " address " + addr);
        snmpSocket.setSoTimeout(ReceiveTimeout);
        pdubuffer = new byte[Agent.PDUBUFFERSIZE];
        
        // behaviorMap is not shared: behaviors installed on the main agent are not found here for
        // its views.
        this.viewMap = mainAgent.viewMap;
        this.readCommunityNameMap = mainAgent.readCommunityNameMap;
        this.writeCommunityNameMap = mainAgent.writeCommunityNameMap;
        this.metaData = mainAgent.metaData;

    }

    /**
     * Associates the given community name to the mib view with the given name, as both a write AND a read community
     * name.
     * 
     * @param communityName the community name to associate with the given view
     * @param viewName the view that will be associated to the given community name
     */

    public void associateCommunityName(String communityName, String viewName)
    {
            // An unknown view name is ignored without error.
            Mib mibView = getMibView(viewName);
            if (mibView != null)
            {
                    // A community is put in both maps, so it can read and write the same view.
                    readCommunityNameMap.put(communityName, mibView);
                    writeCommunityNameMap.put(communityName, mibView);
            }
    }

    /**
     * Disassociates the given community name with any mib maps. The
     * community name can therefore no longer be used to get or set on the
     * agent.
     * @param communityName - The community name to remove.
     */
    public void disAssociateCommunityName(String communityName)
    {
        readCommunityNameMap.remove(communityName);
        writeCommunityNameMap.remove(communityName);
    }

	/**
	 * Associates the given community name to the mib view with the given name,
	 * for read access only.
	 * 
	 * @param communityName
	 *            the community name to associate with the given view
	 * @param viewName
	 *            the view that will be associated to the given community name
	 */

	public void associateReadCommunityName(String communityName, String viewName)
	{
		Mib mibView = getMibView(viewName);
		if (mibView != null)
			readCommunityNameMap.put(communityName, mibView);
	}

	/**
	 * Disassociates the given community name with any mib maps for read
	 * access
	 * 
	 * @param communityName
	 *            - The community name to remove.
	 */
	public void disAssociateReadCommunityName(String communityName)
	{
		readCommunityNameMap.remove(communityName);
	}

	/**
	 * Associates the given community name to the mib view with the given name,
	 * for write access only.
	 * 
	 * @param communityName
	 *            the community name to associate with the given view
	 * @param viewName
	 *            the view that will be associated to the given community name
	 */

	public void associateWriteCommunityName(String communityName,
			String viewName)
	{
		Mib mibView = getMibView(viewName);
		if (mibView != null)
			writeCommunityNameMap.put(communityName, mibView);
	}

	/**
	 * Disassociates the given community name with any mib maps for write
	 * access.
	 * 
	 * @param communityName -
	 *            The community name to remove.
	 */
	public void disAssociateWriteCommunityName(String communityName)
	{
		writeCommunityNameMap.remove(communityName);
	}

    /**
     * Call this when all done. Will simply get rid of all the messy bits - threads, sockets and the like.
     */
    public void dispose() {
        // Stop the thread before closing the socket so the loop does not log errors from a closed
        // socket.
        stopListening();
        if (snmpSocket != null)
        {
                snmpSocket.close();
        }
    }

    /**
     * Returns the host name given for this agent. Will return null if the local host address was used.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Returns the Mib with the given name.
     */
    public Mib getMibView(String name)
    {
        return (Mib)viewMap.get(name);
    }

    /**
     * Returns the names of all installed MIB views.
     */
    public Set getMibViewNames()
    {
        return viewMap.keySet();
    }

    /**
     * Returns the behaviors map associated with the given MIB view. This may be null if none were installed. The caller
     * must not modify this object!
     */
    public Mib getMibViewBehaviors(Mib mibView)
    {
        return (Mib)behaviorMap.get(mibView);
    }

    /**
     * Associates the given MibBehaviors map with the MIB mibView. This must be associated before any behaviors may be
     * installed for that particular MIB view.
     */
    public void setMibViewBehaviors(Mib mibView, Mib behaviors)
    {
        behaviorMap.put(mibView, behaviors);
    }


    /**
     * Sets the MIB View behavior located at the specified Object Identifier to the given IMibObjectBehavior instance.
     * 
     * @param mibView the MIB view in which the behavior applies to
     * @param oid the OID of the object to behave
     * @param behavior the behavior to apply to the oid
     */
    public void setMibBehavior(Mib mibView, OID oid, IMibObjectBehavior behavior)
    {
        // Throws NullPointerException if the view was not installed with putMibView or
        // setMibViewBehaviors.
        Mib behaviorMib = getMibViewBehaviors(mibView);
        behaviorMib.setObject(oid, behavior);
    }

    /**
     * Returns the MIB View behavior located at (or, for getNext, after) the specified Object Identifier,
     * falling back to the default behaviors.
     * 
     * @param getNext whether to look up the next object instead of the exact one
     * @param oid the OID of the object to behave
     * @param mibView the MIB view in which the behavior applies to
     * @return the behavior at the OID
     */
    public IMibObjectBehavior getMibBehavior(boolean getNext, OID oid, Mib mibView) {
        IMibObjectBehavior behavior = null;

        // A view's own behavior takes priority; the shared default behaviors are tried only when
        // it has none.
        Mib behaviors = getMibViewBehaviors(mibView);
        if (getNext)
        {
          behavior = (IMibObjectBehavior)behaviors.getNextObject(oid);
        }
        else
        {
          behavior = (IMibObjectBehavior)behaviors.getObject(oid);
        }

        if (behavior != null)
        {
          return behavior;
        }
        else
        {
          if (getNext)
          {
            // defaultBehaviors must be set with associateDefaultBehaviors before any lookup falls
            // back to it.
            behavior = (IMibObjectBehavior)defaultBehaviors.getNextObject(oid);
          }
          else
          {
            behavior = (IMibObjectBehavior)defaultBehaviors.getObject(oid);
          }
        }

        return behavior;
    }

    public void removeMibViewBehavior(Mib mibView, OID oid)
    {
        Mib behaviorMib = getMibViewBehaviors(mibView);
        behaviorMib.deleteObject(oid);
    }

    public static void associateDefaultBehaviors(Mib behaviors)
    {
      Agent.defaultBehaviors = behaviors;
    }

    public static Mib getDefaultBehaviors()
    {
      return Agent.defaultBehaviors;
    }

    /**
     * Returns the name of this agent.
     */
    public String getName() {
        return agentName;
    }

    /**
     * Returns the port this agent is bound to.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the state of the agent.
     */
    public int getState() {
        return state;
    }

    /**
     * A little date stamp output method so we can make sure the log is getting written properly
     */
    public void log(String msgStr) {
      // With logging off, nothing is built or written.
      if (loggingEnabled)
      {
	Date logtime = new Date();
	String logEntry = new String(logtime.toString() + ":" + agentName + ": " + msgStr);
	if( log != null)
	{
		log.println( logEntry );
	}
	else
	{
		System.out.println(logEntry);
	}
      }
    }

    /**
     * Log an exception with a preceding comment
     */
    protected void log(Exception e) {
        if (loggingEnabled )
        {
          if( log != null)
          {
              log("Exception occurred");
              e.printStackTrace(log.getLogWriter());
          }
          else
          {
              System.out.println("Exception occurred");
              e.printStackTrace(System.err);
          }
        }
    }

    /**
     * Returns the Mib which corresponds to the given community name used in a read operation.
     * 
     * @param name the community name you are interested in
     */
    public Mib mibViewForReadCommunity(String name) {
        return (Mib)readCommunityNameMap.get(name);
    }

    /**
     * Returns the Mib which corresponds to the given community name used in a write operation.
     * 
     * @param name the community name you are interested in
     */
    public Mib mibViewForWriteCommunity(String name) {
        return (Mib)writeCommunityNameMap.get(name);
    }

    /**
     * Send a trap
     * 
     * @param trapName
     * @param strMib - MIB name to map traps onto
     */
    public void sendTrap(String targetIP, int targetPort, int trapName,
            String strMib)
    {
    	// The first SnmpTrap is replaced right away by the next statement.
    	SnmpTrap trap = new SnmpTrap();
    	
    	// create trap
    	trap = new SnmpTrap();
    	
    	// setup trap
    	trap.enterprise = new OID(strMib);
    	trap.communityString = new OctetString("public", true);
    	// The bound socket address is used, since agentName may be a free-form name.
    	trap.agentAddr = new IPAddress(snmpSocket.getLocalAddress().getHostAddress());
    	
    	// Zero gives generic trap 0, any other value gives 1.
    	if (trapName == 0)
    		trap.genericTrap = 0;
    	else
    		trap.genericTrap = 1;
    	
    	trap.specificTrap = 3;
    	trap.timeStamp = new TimeTicks(8976);

    	// Send trap
    	log("Sending TrapPDU: " + trap.toString());
    	// A failed send is only logged; the caller is not told.
    	try
        {
    		byte[] ibuf = SnmpAsn1.encode(trap, null);
    		InetAddress ipAddr     = InetAddress.getByName(targetIP); 
    		DatagramPacket pkt = new DatagramPacket(ibuf, ibuf.length, ipAddr, targetPort);
    		snmpSocket.send(pkt);
        }
        catch (Exception e)
        {
            log("Failed to send trap\n");
            log(e);
        }

    }

    /**
     * Process a received snmp v1 datagram
     */
    protected void processPdu(InetAddress ipAddr, int port, SnmpPDU pdu)
    {
        Mib mibView = null;
        log("received " + formatPdu(pdu));
        
        // Get the incoming community string
        String communityName = pdu.communityString.toDisplayString();

		// Get mib view for community string
		switch( pdu.operation )
		{
		case SnmpPDU.GET: // get
		case SnmpPDU.GETNEXT: // getNext
			mibView = (Mib) readCommunityNameMap.get(communityName);
			break;
		case SnmpPDU.SET: // set
			mibView = (Mib) writeCommunityNameMap.get(communityName);
			break;
		default:
			// todo - return an error message
			break;
		}
        
        // An unknown community gets no reply at all, following SNMPv1.
        if (mibView == null)
        {
            // Unrecognized community name - the PDU is discarded
            log("Community name " + communityName + " not recognized, discarding PDU");
        }
        else
        {
            switch (pdu.operation)
            {
                case SnmpPDU.GET: // get
                    processGetPdu(ipAddr, port, pdu, mibView, false);
                    break;
                case SnmpPDU.GETNEXT: // getNext
                    processGetPdu(ipAddr, port, pdu, mibView, true);
                    break;
                case SnmpPDU.SET: // set
                    processSetPdu(ipAddr, port, pdu, mibView);
                    break;
                default:
                    log("Unable to process pdu: " + formatPdu(pdu));
                    break;
            }
        }
    }


    /**
     * Process a GET or getNext request
     */
    protected void processGetPdu(InetAddress ipAddr, int port, SnmpPDU pdu, Mib mibView, boolean getNext)
    {
        // set return pdu to GetResp
        pdu.operation = SnmpPDU.RESPONSE;

        // attempt to process the get request
        log("Processing GET/GETNEXT request.");
        // errorIndex is one-based, so varbind 0 reports index 1.
        for (int i = 0; i < pdu.varBindListSize(); i++)
        {
            SnmpVarBind varBind = pdu.varBindAt(i);
            if( varBind == null )
            {
                log("VarBind from GET/GETNEXT request PDU is null");
                pdu.errorStatus = 5; // genErr
                pdu.errorIndex = i + 1;
                break;
            }
            
            OID oid = varBind.getOID();
            log("Processing varbind at " + oid);
            Object value = null;
            if (oid == null)
            {
                log("Oid from GET/GETNEXT request PDU is null");
                pdu.errorStatus = 5; // genErr
                pdu.errorIndex = i + 1;
                break;
            }
            try
            {
            	// PERF PROBLEM: getMibObject does an indexOf, when we really want value
            	// so we end up with multiple searches, when we oughta just be able to lookup once
        		MibObject def = MibTranslator.getMibObject(metaData, oid.toString());
        		IMibObjectBehavior behavior = null;
        		
        		// For get, an unknown OID is noSuchName; for getNext, processing falls through to
        		// the view scan below.
        		if( def == null )
				{
					if( getNext == false )
					{
						pdu.errorStatus = 2; // noSuchName
						pdu.errorIndex = i + 1;
					}
					// PERF only go to next object if doing getNext
				}
				else if (MibAccess.allowsRead(def.access) == false )
				{
					if( getNext == false )
					{
						pdu.errorStatus = 5; // genErr
						pdu.errorIndex = i + 1;
						break;
					}
				}
				else
				{
					// getNext looks for the first behavior after the OID instead of at it.
					behavior = getMibBehavior( getNext, oid, mibView);
				}

        		if (behavior != null)
        		{
        			log("getting value from behavior for " + oid.toString() + " on " + agentName);
        			value = behavior.get();
        		}
        		else
        		{
        			// didnt' find with a behavior
                    log("No behavior found for " + oid.toString());
            	}
        		
        		if (value == null && getNext)
                {
                    // didn't find with a behavior, let's try the mibView for a getNext
                    log("getting next value from mibView for " + oid.toString() + " on " + agentName);
                    
	                // The view holds behaviors by index; the behavior found there supplies the
	                // next value.
	                int index = mibView.indexOfNext(oid);
	                if (index == -1)
	                {
	                    // Not found?
	                    pdu.errorStatus = 2; // noSuchName
	                    pdu.errorIndex = i + 1;
	                    log("OID not found in MIB view, returning noSuchName");
	                    break;
	                }
	                OID nextOid = null;
	                try
	                {
	                	nextOid = mibView.getOidAt(index);
	                	behavior = (IMibObjectBehavior) mibView.getValueAt(index);
		                value = behavior.get();
	                }
	                catch( Throwable t )
	                {
	                	t.printStackTrace();
	                	oid = null;
	                	value = null;
	                	nextOid = null;
	                }
	                log("got next oid/val -- " + nextOid + "=" + value);
	
	                // Replace the request OID with the one found so the response carries the next
	                // OID.
	                if (nextOid != null)
	                {
	                    oid = nextOid;
	                }
	                else
	                {
	                    // null oid
	                    pdu.errorStatus = 5; // genErr
	                    pdu.errorIndex = i + 1;
	                    log("Agent - null oid on getNext");
                    }
                }   /* End getNext behaviour */
    
				// if successful at finding an OID, then value will have been set
				if (value == null)
				{
					// Not found?
					pdu.errorStatus = 2; // noSuchName
					pdu.errorIndex = i + 1;
				}
				else
				{   
					// Replace oid and value with oid and value in the mib view
					// since we may have found the next od
					pdu.removeVarBindAt(i);
					pdu.insertVarBindAt(oid.toString(), (Serializable) value, i);
				}
            }
    
            catch (SnmpException e)
            {
                pdu.errorStatus = e.getError();
                pdu.errorIndex = i + 1;
                log("SNMP Exception thrown during GET request");
                log(e);
            }
            catch (Exception e)
            {
                pdu.errorStatus = 5; // genErr
                pdu.errorIndex = i + 1;
                log("Exception thrown during GET request");
                log(e);
            }
        }
        
        // send the PDU back out
        sendPdu(ipAddr, port, pdu);
    }


    /**
     * Process a SET request
     */
    protected void processSetPdu(InetAddress ipAddr, int port, SnmpPDU pdu, Mib mibView)
    {
        // set return pdu to GetResp
        pdu.operation = SnmpPDU.RESPONSE;
        // Values checked in the first pass are kept here by index for the second pass.
        Object[] objs = new Object[ pdu.varBindListSize() +1 ];

        // attempt to process the set request
        log("Processing SET request.");

        //
        // Sanity Check and complex errors that should cause none of
        // the behaviors to fire
        //
        for (int i = 0; i < pdu.varBindListSize(); i++)
        {
            // First pass: check that every OID exists, is writable and has a valid value before
            // any behavior runs, so a bad varbind keeps all sets from being applied.
            SnmpVarBind varBind = pdu.varBindAt(i);
            OID oid = varBind.getOID();
            Object value = varBind.getVar();

            // If the OID is unknown, then we have to report an error of
            // NO_SUCH_NAME (SNMPv1 semantics).
            MibObject def = MibTranslator.getMibObject(metaData, oid.toString() );
            if (def == null)
            {
                // No such object
                pdu.errorStatus = 2; // noSuchName
                pdu.errorIndex = i + 1;
                break;
            }

            if ( MibAccess.allowsWrite(def.access) == false)
            {
                pdu.errorStatus = 5; // genErr
                pdu.errorIndex = i + 1;
                break;
            }
                        
            // valueToStr is used as a type check: null means the value does not fit the declared
            // type.
            String check = MibTranslator.valueToStr(def.type.getTypeEnum(), value);

            if( check == null)
            {
                pdu.errorStatus = 3; // badValue
                pdu.errorIndex = i + 1;
                break;
            }
            objs[i] = value;
        }

        //
        // Error Case 2 - behavior not found
        //
        if (   pdu.errorIndex == 0 )
        
        {   // we didn't find any problems with object existence, access and value check;
            // now set each value through its behavior. An object with no behavior
            // is reported as noSuchName and stops the remaining sets.
            for (int i = 0; i < pdu.varBindListSize(); i++)
            {
            	try
            	{
            		SnmpVarBind varBind = pdu.varBindAt(i);
            	
            		OID oid = varBind.getOID();
                	
                	IMibObjectBehavior behavior = getMibBehavior( false, oid, mibView );

                	// we can try to set this?
                	if (behavior != null )
                    {
	                    log("Setting value from behavior for " + oid.toString() + " on " + agentName);
	                    // Sets run in order; a later failure does not undo the earlier ones.
	                    behavior.set(oid, objs[i]);
                    }
                	else
                	{
                		pdu.errorStatus = 2; // noSuchName
                		pdu.errorIndex = i + 1;
                		break;
                	}
                	
            	}
            	catch (SnmpException e)
	            {
	                pdu.errorStatus = e.getError();
	                pdu.errorIndex = i + 1;
	                log("SNMP Exception thrown during SET request");
	                log(e);
	            }
            }
        }
        
        // send the PDU back out
        sendPdu(ipAddr, port, pdu);
    }

    /**
     * Puts the given MibView instance, accessible by the name specified, in this agent. Note that if the agent had a
     * MibView already accessible with the given name, then it will be replaced, without warning!
     */
    public void putMibView(String name, Mib mibView)
    {
    	// Replacing a view under the same name leaves the old view's behaviors in behaviorMap.
    	behaviorMap.put(mibView, new Mib());  // Install an empty behaviors map for the new MIB.
        viewMap.put(name, mibView);
    }

    protected SnmpPDU receivePdu() throws InterruptedIOException {
        SnmpPDU snmpPdu = null;
        // Requests longer than PDUBUFFERSIZE bytes are cut short and will fail to decode.
        DatagramPacket packet = new DatagramPacket(pdubuffer, pdubuffer.length);

        log("Waiting for request");
        // Returns after one PDU is handled, or with null on interrupt; timeouts and other errors
        // keep it looping.
        while ( snmpPdu == null ) //keep looping until something breaks
        {
            try {
            	        	
            	// Since this thread is quite greedy with the CPU, 
            	// we're going to give some cycles back ourselves 
            	// to ensure other apps get the love they need
            	Thread.sleep(1);           	
            	
                snmpSocket.receive(packet);

                byte[] pduBER = packet.getData();
                try
                {
                    // Each request is processed here on the listening thread, so one slow behavior
                    // delays all others.
                    snmpPdu = SnmpAsn1.decodePDU(pduBER, packet.getLength());
                    processPdu(packet.getAddress(), packet.getPort(), snmpPdu);
                }
                catch( Exception e )
                {
                	byte[] b = new byte[packet.getLength()];
                	System.arraycopy( packet.getData(), 0, b, 0, b.length);
                	
                	OctetString o = new OctetString(b);
                	
                	log("Unable to decode the following PDU: " + o );
                	// Decode failures are logged with the raw bytes, then caught by the general
                	// handler below so the loop goes on.
                	throw e;
                }
            } //end try
            catch(SocketTimeoutException ste)
            {
                // We expect and want this exception to occur every now and then
            }
              catch(InterruptedIOException ioe)
            {
                ioe.printStackTrace();
                throw ioe;
            }
            catch (InterruptedException d)
            {            	
            	// if a thread was interrupted while sleep, then let's return null
            	// the caller should then just continue looping.  Probably because
            	// the agent wishes to be stopped
            	return null;
            }
            catch( Exception e )
            {
            	// Can happen when agent is being stop()'ed.
            	// ie. the snmpSocket may be closed forcibly.
            	log("Error occurred while receiving SNMP packet: " + e.getMessage() );
            	log(e);
            }
            
        } //end while
        return snmpPdu; 
    } //end receivePdu


	/**
	 * Force a given pdu out the socket
	 */
	protected void sendPdu(InetAddress ipAddr, int port, SnmpPDU pdu)
	{
		// log the PDU first
		log("Sending PDU: " + formatPdu(pdu));

		// Encode and send the PDU back out
		try
		{
			byte[] ibuf = SnmpAsn1.encode(pdu);
			DatagramPacket pkt = new DatagramPacket(ibuf, ibuf.length, ipAddr,
					port);
			snmpSocket.send(pkt);
		}
		catch (Exception e)
		{
			log(e);
		}
	}

    protected String formatPdu(SnmpPDU pdu)
    {
        return pdu.toString();
    }

    /**
     * Kick off the agent
     */
    public void startListening() {
        switch(state) {
        case STOPPED:
                // A second start while listening or suspended does nothing.
                listeningThread = new Thread(this);
                listeningThread.setName("Agent " + agentName + " listener");
                state = LISTENING;
                listeningThread.start();
        }
    }

    /**
     * Shutdown the agent. if it's not already shutdown, that is
     */
    public void stopListening()
    {
        switch (state)
        {
	        case LISTENING:
	            // The state is changed before the interrupt so the woken loop sees STOPPED and
	            // leaves run().
	            state = STOPPED;
	            try
	            {
	            	log("Stopping " + listeningThread.getName());
	                listeningThread.interrupt();                
	                // join waits for the listener to finish; calling this from the listener thread
	                // itself would never return.
	                listeningThread.join();                
	            }
	            catch (InterruptedException ie)
	            {
	            }
	            listeningThread = null;
	            break;
	        case SUSPENDED:
	            // The suspended thread waits on lock, so the state change and notifyAll must be
	            // made while holding it.
	            synchronized (lock)
	            {
	                state = STOPPED;
	                lock.notifyAll();
	            }
	            try
	            {
	                listeningThread.join();
	            }
	            catch (InterruptedException ie)
	            {
	            }
	            listeningThread = null;
	            break;
        }
    }
    

    /**
     * Suspend the agent. Does nothing if the agent is not listening.
     */
    public void suspendListening() {
        switch(state) {
        case LISTENING:
                // The interrupt cuts short the sleep or receive so the loop reaches the suspended
                // state quickly.
                state = SUSPENDED;
                listeningThread.interrupt();
                break;
        }

    }

    /**
     * Resume the agent. Does nothing if the agent is not suspended.
     */
    public void resumeListening() {
        switch(state) {
        case SUSPENDED:
                synchronized(lock) {
                    state = LISTENING;
                    lock.notifyAll();
                }
        }
    }

    /**
     * Do the work.
     */
    public void run()
    {
        boolean flag = true;
        // Each pass acts on the current state; only STOPPED or an unknown state ends the thread.
        do
        {
            switch (state)
            {
                case STOPPED:
                    log("Agent " + agentName + " is being stopped");
                    flag = false;
                    break;
                case LISTENING:
                    try
                    {
                        receivePdu();
                    } 
                    catch (InterruptedIOException ioe)
                    {
                        log("Agent " + agentName + " was interrupted by an IOException.");
                        ioe.printStackTrace();
                    }
                    catch(Exception e)
                    {
                    	
                        // This can occur during agent start/stop, for example
                    	// if the agent is being brought down
                    	// and the snmpSocket was closed forcibly.
                        log("Agent "+agentName + " just made a state change.");
                    }
                    break;
                case SUSPENDED:
                    synchronized (lock)
                    {
                        try
                        {
                            log("Agent " + agentName + " has been suspended");
                            // An interrupt or a spurious wakeup just goes back through the switch
                            // and waits again while still suspended.
                            if (state == SUSPENDED) lock.wait();
                        } 
                        catch (InterruptedException ie)
                        {
                        }
                    } //end synchronized
                    break;
                default:
                    log("Agent " + agentName + " has entered an unknown state: " + state);
                    flag = false;
                    break;
            } //end switch
        } //end main while
        while(flag);
        log("The agent, "+ agentName+", is exiting.");
    } //end run 
    
    /**
     * Returns the meta data for this agent
     * 
     * @return The meta data to be processed against
     */
    public MibMetadata getMetaData() 
    {
    	return this.metaData;
    }
    
    /**
     * Sets the meta data for this agent
     * 
     * @param metaData The meta data to override
     */
    public void setMetaData(MibMetadata metaData) 
    {
    	this.metaData = metaData;
    }
    
} //end class Agent
