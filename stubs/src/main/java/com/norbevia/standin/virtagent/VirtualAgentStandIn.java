/*
 * Stand-in for the virtual SNMP agent system that the agent command tool
 * (com.syrerio.virtagent.tools.AgentCmd) talks to over RMI, which is not in the tree. It implements
 * IAgentComm, binds itself under a name (AgentCmd's default: VAGENT) in an RMI registry on loopback
 * and holds the project's own SNMP agents (com.syrerio.virtagent.Agent) by address. Each agent
 * answers SNMP on UDP; the tool's gets and sets go through the agent's community views and
 * behaviours, with MibTranslator turning text into SNMP values and back. The MIB is the one the query
 * service ships (SNMPv2-TC and XQE-MIB, read with the project's MibParser).
 *
 * Each agent starts with one MIB view, "default", holding the values given at start; community
 * "public" reads it, "private" reads and writes it. Only what AgentCmd's commands call is served
 * (listSystems and listSystemEndpoints are not); setBehavior loads a behaviour class by name (a
 * public no-argument constructor, then initialize(properties)).
 *
 * Start: java com.norbevia.standin.virtagent.VirtualAgentStandIn <registryPort> <name> <snmpPort>
 *        <agentAddress> [object=value ...]       e.g. 1099 VAGENT 1161 127.0.0.1 xqeSnmpPort.0=1161
 */
package com.norbevia.standin.virtagent;

import com.norbevia.xqe.mib.agent.StaticValueBehavior;
import com.norbevia.xqe.mib.agent.XqeAgent;
import com.syrerio.snmp.data.Mib;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.metadata.EBCDICorASCII_CharStream;
import com.syrerio.snmp.metadata.MibAccess;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibModule;
import com.syrerio.snmp.metadata.MibObject;
import com.syrerio.snmp.metadata.MibParser;
import com.syrerio.snmp.metadata.MibType;
import com.syrerio.virtagent.Agent;
import com.syrerio.virtagent.IAgentComm;
import com.syrerio.virtagent.SnmpException;
import com.syrerio.virtagent.VirtualAgentException;
import com.syrerio.virtagent.behaviors.IMibObjectBehavior;
import com.syrerio.virtagent.common.MibTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

public class VirtualAgentStandIn implements IAgentComm
{
    private static final String VIEW = "default";

    /** An agent and the community names given to its views (shared with the addresses added to it). */
    private static final class Endpoint
    {
        final Agent agent;
        final Map<String, String> read;
        final Map<String, String> write;

        Endpoint(Agent agent, Map<String, String> read, Map<String, String> write)
        {
            this.agent = agent;
            this.read = read;
            this.write = write;
        }
    }

    private final Map<String, Endpoint> endpoints = new TreeMap<>();
    private final MibMetadata meta;
    private final int snmpPort;
    private final String name;
    private Registry registry;
    private final CountDownLatch closed = new CountDownLatch(1);

    private VirtualAgentStandIn(String name, MibMetadata meta, int snmpPort)
    {
        this.name = name;
        this.meta = meta;
        this.snmpPort = snmpPort;
    }

    /**
     * Starts an agent at agentAddress (SNMP on snmpPort) holding the given "object=value" values,
     * and binds the system as name in a new RMI registry on loopback at registryPort.
     */
    public static VirtualAgentStandIn start(int registryPort, String name, int snmpPort, String agentAddress,
        String... values) throws Exception
    {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        if (System.getProperty("java.rmi.server.hostname") == null)
            System.setProperty("java.rmi.server.hostname", loopback);
        VirtualAgentStandIn system = new VirtualAgentStandIn(name, loadMib(), snmpPort);
        try {
            system.define(agentAddress, values);
            RMIServerSocketFactory onLoopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            system.registry = LocateRegistry.createRegistry(registryPort, null, onLoopback);
            UnicastRemoteObject.exportObject(system, 0, null, onLoopback);
            system.registry.rebind(name, system);
            return system;
        }
        catch (Exception e) {
            system.close();
            throw e;
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4) {
            System.err.println("usage: VirtualAgentStandIn <registryPort> <name> <snmpPort> <agentAddress> [object=value ...]");
            System.exit(2);
        }
        VirtualAgentStandIn system = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args[3],
            Arrays.copyOfRange(args, 4, args.length));
        System.out.println("Virtual agent system bound as " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + args[0] + "/" + args[1] + "; agent " + args[3] + " on SNMP port " + args[2]);
        system.closed.await();
        System.exit(0);
    }

    /**
     * Unbinds the system, stops serving RMI and disposes of the agents.
     */
    public void close()
    {
        try {
            if (registry != null)
                registry.unbind(name);
        }
        catch (Exception e) {
            // not bound
        }
        try {
            // lets a call in progress (shutdown) answer first
            for (int i = 0; i < 40 && !UnicastRemoteObject.unexportObject(this, false); i++)
                Thread.sleep(50);
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch (NoSuchObjectException | InterruptedException e) {
            // not exported
        }
        try {
            if (registry != null)
                UnicastRemoteObject.unexportObject(registry, true);
        }
        catch (NoSuchObjectException e) {
            // already closed
        }
        synchronized (this) {
            for (Endpoint ep : endpoints.values())
                ep.agent.dispose();
            endpoints.clear();
        }
        closed.countDown();
    }

    private static MibMetadata loadMib() throws Exception
    {
        MibParser parser = new MibParser(new EBCDICorASCII_CharStream(System.in, 0, 0));
        try (InputStream tc = VirtualAgentStandIn.class.getResourceAsStream(XqeAgent.SNMPV2_TC_FILE);
            InputStream mib = VirtualAgentStandIn.class.getResourceAsStream(XqeAgent.XQE_MIB_FILE)) {
            parser.parseStream(tc);
            parser.parseStream(mib);
        }
        MibMetadata meta = parser.getMetadata();
        meta.resolveImports();
        return meta;
    }

    private synchronized void define(String address, String[] values) throws IOException, VirtualAgentException
    {
        if (Agent.getDefaultBehaviors() == null)
            Agent.associateDefaultBehaviors(new Mib());
        Agent agent = new Agent(snmpPort, address, meta, null, address);
        Endpoint ep = new Endpoint(agent, new TreeMap<>(), new TreeMap<>());
        endpoints.put(address, ep);
        Mib view = new Mib();
        agent.putMibView(VIEW, view);
        agent.associateReadCommunityName("public", VIEW);
        agent.associateCommunityName("private", VIEW);
        ep.read.put("public", VIEW);
        ep.read.put("private", VIEW);
        ep.write.put("private", VIEW);
        for (String v : values) {
            int eq = v.indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("expected object=value, not " + v);
            OID oid = oidOf(v.substring(0, eq));
            Object value = MibTranslator.strToValue(objectOf(oid).type.getTypeEnum(), v.substring(eq + 1));
            if (value == null)
                throw new VirtualAgentException("bad value " + v, VirtualAgentException.INVALID_VALUE);
            StaticValueBehavior base = new StaticValueBehavior(value);
            view.setObject(oid, base);
            agent.setMibBehavior(view, oid, base);
        }
        agent.startListening();
    }

    private Endpoint endpoint(String address) throws VirtualAgentException
    {
        Endpoint ep = endpoints.get(address);
        if (ep == null)
            throw new VirtualAgentException("no agent at " + address, VirtualAgentException.AGENT_NOT_FOUND);
        return ep;
    }

    /** A MIB name with an instance suffix (xqeSnmpPort.0) or a numeric OID. */
    private OID oidOf(String oid) throws VirtualAgentException
    {
        try {
            return oid.matches("\\.?[0-9][0-9.]*") ? new OID(oid) : MibTranslator.getOidFromName(meta, oid);
        }
        catch (RuntimeException e) {
            throw new VirtualAgentException("OID " + oid + " is not defined", VirtualAgentException.VALUE_NOT_FOUND);
        }
    }

    private MibObject objectOf(OID oid) throws VirtualAgentException
    {
        MibObject def = MibTranslator.getMibObject(meta, oid.toString());
        if (def == null || def.type == null)
            throw new VirtualAgentException("OID " + oid + " is not an object of the MIB", VirtualAgentException.VALUE_NOT_FOUND);
        return def;
    }

    private static Mib view(Endpoint ep, String community) throws VirtualAgentException
    {
        Mib view = ep.agent.mibViewForWriteCommunity(community);
        if (view == null)
            view = ep.agent.mibViewForReadCommunity(community);
        if (view == null)
            throw new VirtualAgentException("unknown community " + community, VirtualAgentException.COMMUNITY_PROBLEM);
        return view;
    }

    private static String join(Iterable<?> rows)
    {
        StringBuilder sb = new StringBuilder();
        for (Object row : rows)
            sb.append(sb.length() > 0 ? "\n" : "").append(row);
        return sb.toString();
    }

    public synchronized void setOidValue(String agentAddr, String communityName, String oid, String value)
        throws VirtualAgentException
    {
        Endpoint ep = endpoint(agentAddr);
        Mib view = ep.agent.mibViewForWriteCommunity(communityName);
        if (view == null)
            throw new VirtualAgentException("community " + communityName + " may not write on " + agentAddr,
                VirtualAgentException.COMMUNITY_PROBLEM);
        OID id = oidOf(oid);
        MibObject def = objectOf(id);
        if (!MibAccess.allowsWrite(def.access))
            throw new VirtualAgentException(def.name + " is " + MibAccess.valToString(def.access), VirtualAgentException.ACCESS_DENIED);
        Object newValue = MibTranslator.strToValue(def.type.getTypeEnum(), value);
        if (newValue == null)
            throw new VirtualAgentException(value + " is not a " + def.type, VirtualAgentException.INVALID_VALUE);
        IMibObjectBehavior behavior = ep.agent.getMibBehavior(false, id, view);
        if (behavior == null)
            throw new VirtualAgentException("no value at " + oid, VirtualAgentException.VALUE_NOT_FOUND);
        try {
            behavior.set(id, newValue);
        }
        catch (SnmpException e) {
            throw new VirtualAgentException(oid + ": SNMP error " + e.getError(), VirtualAgentException.INVALID_VALUE);
        }
    }

    public synchronized String getOidValue(String agentAddr, String communityName, String oid) throws VirtualAgentException
    {
        Endpoint ep = endpoint(agentAddr);
        Mib view = ep.agent.mibViewForReadCommunity(communityName);
        if (view == null)
            throw new VirtualAgentException("community " + communityName + " may not read on " + agentAddr,
                VirtualAgentException.COMMUNITY_PROBLEM);
        OID id = oidOf(oid);
        MibObject def = objectOf(id);
        if (!MibAccess.allowsRead(def.access))
            throw new VirtualAgentException(def.name + " is " + MibAccess.valToString(def.access), VirtualAgentException.ACCESS_DENIED);
        IMibObjectBehavior behavior = ep.agent.getMibBehavior(false, id, view);
        if (behavior == null)
            throw new VirtualAgentException("no value at " + oid, VirtualAgentException.VALUE_NOT_FOUND);
        Object value;
        try {
            value = behavior.get();
        }
        catch (SnmpException e) {
            throw new VirtualAgentException(oid + ": SNMP error " + e.getError(), VirtualAgentException.VALUE_NOT_FOUND);
        }
        String text = value == null ? null : MibTranslator.valueToStr(def.type.getTypeEnum(), value);
        if (text == null)
            throw new VirtualAgentException("value at " + oid + " is not a " + def.type, VirtualAgentException.INVALID_VALUE);
        return text;
    }

    public synchronized void ipEndpointUp(String agentAddr) throws VirtualAgentException
    {
        Agent agent = endpoint(agentAddr).agent;
        agent.startListening();
        agent.resumeListening();
    }

    public synchronized void ipEndpointDown(String agentAddr) throws VirtualAgentException
    {
        endpoint(agentAddr).agent.suspendListening();
    }

    public synchronized void addAddress(String ipAddress1, String ipAddress2) throws VirtualAgentException
    {
        Endpoint main = endpoint(ipAddress1);
        if (endpoints.containsKey(ipAddress2))
            throw new VirtualAgentException(ipAddress2 + " is served already", VirtualAgentException.IP_FAILURE);
        Agent added;
        try {
            added = new Agent(main.agent, ipAddress2, meta, null, ipAddress2);
        }
        catch (IOException e) {
            throw new VirtualAgentException(ipAddress2 + ": " + e, VirtualAgentException.IP_FAILURE);
        }
        // the added agent shares the views but not their behaviours
        for (Object viewName : main.agent.getMibViewNames()) {
            Mib view = main.agent.getMibView((String) viewName);
            added.setMibViewBehaviors(view, main.agent.getMibViewBehaviors(view));
        }
        added.startListening();
        endpoints.put(ipAddress2, new Endpoint(added, main.read, main.write));
    }

    public synchronized void removeAddress(String agentAddr) throws VirtualAgentException
    {
        endpoint(agentAddr).agent.dispose();
        endpoints.remove(agentAddr);
    }

    public void shutdown()
    {
        new Thread(this::close, "virtual agent system shutdown").start();
    }

    public synchronized String listEndpoints()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
            Agent agent = e.getValue().agent;
            int state = agent.getState();
            sb.append(sb.length() > 0 ? "\n" : "").append(e.getKey()).append(':').append(agent.getPort())
                .append(state == 1 ? " up" : state == 2 ? " down" : " stopped")
                .append(" read=").append(String.join(",", e.getValue().read.keySet()))
                .append(" write=").append(String.join(",", e.getValue().write.keySet()));
        }
        return sb.toString();
    }

    public String listSystems() throws RemoteException
    {
        throw new RemoteException("listSystems is not served by this stand-in");
    }

    public String listSystemEndpoints(String systemName) throws RemoteException
    {
        throw new RemoteException("listSystemEndpoints is not served by this stand-in");
    }

    public synchronized void setOidBehavior(String ipAddress, String communityName, String oid, boolean isReusable,
        String behaviorClassName, String behaviorProperties) throws VirtualAgentException
    {
        Endpoint ep = endpoint(ipAddress);
        Mib view = view(ep, communityName);
        OID id = oidOf(oid);
        objectOf(id);
        IMibObjectBehavior behavior;
        try {
            behavior = (IMibObjectBehavior) Class.forName(behaviorClassName).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e) {
            throw new VirtualAgentException("no behaviour " + behaviorClassName + ": " + e, VirtualAgentException.INVALID_QUERY);
        }
        behavior.initialize(behaviorProperties);
        ep.agent.setMibBehavior(view, id, behavior);
    }

    public synchronized void removeOidBehavior(String ipAddress, String communityName, String oid, boolean isBehaviorOnly)
        throws VirtualAgentException
    {
        Endpoint ep = endpoint(ipAddress);
        Mib view = view(ep, communityName);
        OID id = oidOf(oid);
        Object base = view.getObject(id);
        if (isBehaviorOnly && base != null) {
            ep.agent.setMibBehavior(view, id, (IMibObjectBehavior) base);
        }
        else {
            ep.agent.removeMibViewBehavior(view, id);
            if (!isBehaviorOnly)
                view.deleteObject(id);
        }
    }

    public synchronized String getCommunityNames(String ipAddress, String communityType) throws VirtualAgentException
    {
        Endpoint ep = endpoint(ipAddress);
        if (COMMUNITY_READ.equals(communityType))
            return join(ep.read.keySet());
        if (COMMUNITY_WRITE.equals(communityType))
            return join(ep.write.keySet());
        throw new VirtualAgentException("community type is read or write, not " + communityType, VirtualAgentException.INVALID_QUERY);
    }

    public synchronized void sendTrap(String ipAddress, String mangerAddress, String port, int traptype, String mibValue)
        throws VirtualAgentException
    {
        Endpoint ep = endpoint(ipAddress);
        int trapPort;
        try {
            trapPort = Integer.parseInt(port.trim());
        }
        catch (NumberFormatException e) {
            throw new VirtualAgentException("bad port " + port, VirtualAgentException.INVALID_QUERY);
        }
        ep.agent.sendTrap(mangerAddress, trapPort, traptype, oidOf(mibValue).toString());
    }

    public synchronized void associateCommunityName(String ipAddress, String communityName, String mibView, String policy)
        throws VirtualAgentException
    {
        Endpoint ep = endpoint(ipAddress);
        if (ep.agent.getMibView(mibView) == null)
            throw new VirtualAgentException("no MIB view " + mibView, VirtualAgentException.INVALID_QUERY);
        if (COMMUNITY_READ.equals(policy)) {
            ep.agent.associateReadCommunityName(communityName, mibView);
        }
        else if (COMMUNITY_WRITE.equals(policy)) {
            ep.agent.associateWriteCommunityName(communityName, mibView);
        }
        else if ("all".equals(policy)) {
            ep.agent.associateCommunityName(communityName, mibView);
        }
        else {
            throw new VirtualAgentException("policy is read, write or all, not " + policy, VirtualAgentException.INVALID_QUERY);
        }
        if (!COMMUNITY_WRITE.equals(policy))
            ep.read.put(communityName, mibView);
        if (!COMMUNITY_READ.equals(policy))
            ep.write.put(communityName, mibView);
    }

    public synchronized void disAssociateCommunityName(String ipAddress, String communityName, String policy)
        throws VirtualAgentException
    {
        Endpoint ep = endpoint(ipAddress);
        if (COMMUNITY_READ.equals(policy)) {
            ep.agent.disAssociateReadCommunityName(communityName);
        }
        else if (COMMUNITY_WRITE.equals(policy)) {
            ep.agent.disAssociateWriteCommunityName(communityName);
        }
        else if ("all".equals(policy)) {
            ep.agent.disAssociateCommunityName(communityName);
        }
        else {
            throw new VirtualAgentException("policy is read, write or all, not " + policy, VirtualAgentException.INVALID_QUERY);
        }
        if (!COMMUNITY_WRITE.equals(policy))
            ep.read.remove(communityName);
        if (!COMMUNITY_READ.equals(policy))
            ep.write.remove(communityName);
    }

    public synchronized String getMibViews(String ipAddress) throws VirtualAgentException
    {
        return join(new TreeSet<Object>(endpoint(ipAddress).agent.getMibViewNames()));
    }

    public String dumpDefinedOids()
    {
        Map<OID, MibObject> sorted = new TreeMap<>();
        for (Enumeration e = meta.getModules(); e.hasMoreElements();) {
            for (Iterator it = ((MibModule) e.nextElement()).getObjects().iterator(); it.hasNext();) {
                MibObject obj = (MibObject) it.next();
                if (obj.id != null)
                    sorted.putIfAbsent(obj.id, obj);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (MibObject obj : sorted.values()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(obj.id).append(' ').append(obj.name);
            if (obj.type != null)
                sb.append(' ').append(obj.type).append(' ').append(MibAccess.valToString(obj.access));
        }
        return sb.toString();
    }

    public String dumpObject(String oid) throws VirtualAgentException
    {
        MibObject obj = meta.getObject(oid);
        if (obj == null)
            obj = MibTranslator.getMibObject(meta, oidOf(oid).toString());
        if (obj == null)
            throw new VirtualAgentException("no object " + oid, VirtualAgentException.VALUE_NOT_FOUND);
        return "name: " + obj.name + "\nmodule: " + obj.module + "\noid: " + obj.id
            + (obj.type == null ? "" : "\nsyntax: " + obj.type + " (" + MibType.valToString(obj.type.getTypeEnum()) + ")")
            + "\naccess: " + MibAccess.valToString(obj.access) + "\nstatus: " + obj.status
            + (obj.indexList.isEmpty() ? "" : "\nindex: " + obj.indexList)
            + (obj.description == null ? "" : "\ndescription: " + obj.description);
    }

    private static String describe(Mib view, OID oid, Object behavior)
    {
        String text = behavior == view.getObject(oid) ? "base value" : behavior.getClass().getName();
        String description = ((IMibObjectBehavior) behavior).getDescription();
        return description == null ? text : text + ": " + description;
    }

    public synchronized String dumpBehavior(String agentAddress, String community, String oid) throws VirtualAgentException
    {
        Endpoint ep = endpoint(agentAddress);
        Mib view = view(ep, community);
        OID id = oidOf(oid);
        IMibObjectBehavior behavior = ep.agent.getMibBehavior(false, id, view);
        if (behavior == null)
            throw new VirtualAgentException("no behaviour at " + oid, VirtualAgentException.VALUE_NOT_FOUND);
        return id + " " + describe(view, id, behavior);
    }

    public synchronized String dumpBehaviors(String agentAddress) throws VirtualAgentException
    {
        Agent agent = endpoint(agentAddress).agent;
        StringBuilder sb = new StringBuilder();
        for (Object viewName : new TreeSet<Object>(agent.getMibViewNames())) {
            Mib view = agent.getMibView((String) viewName);
            Mib behaviors = agent.getMibViewBehaviors(view);
            for (int i = 0; behaviors != null && i < behaviors.size(); i++) {
                OID id = behaviors.getOidAt(i);
                sb.append(sb.length() > 0 ? "\n" : "").append(viewName).append(' ').append(id).append(' ')
                    .append(describe(view, id, behaviors.getValueAt(i)));
            }
        }
        return sb.toString();
    }
}
