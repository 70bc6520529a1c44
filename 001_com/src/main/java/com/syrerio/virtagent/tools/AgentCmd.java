/*
 * Runs one agent command from the command line against a remote virtual agent server over Java
 * RMI. main parses the arguments into a Command and prints the usage text if they are invalid.
 * executeCmd then looks the server up in the RMI registry at the Command's agentURL. getResponse
 * maps the command type to exactly one IAgentComm call and turns its result or error into a text
 * reply, which printResponse prints under a fixed header.
 */
package com.syrerio.virtagent.tools;

import com.syrerio.virtagent.IAgentComm;
import com.syrerio.virtagent.VirtualAgentException;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * This class contains the driver method for Agent commands.
 */
public final class AgentCmd {


    private static void log(String msg) {
        System.out.println(msg);
    }

    private static void printResponse(String response) {
        log("Return from remote virtual Agent:");
        log("---------------------------------");
        log(response);
    }

    /**
     * Lists each command with the options Command requires for it; -agent is optional and defaults
     * to the local registry.
     */
    private static void Usage() {
        log("Usage: ");
        log("java AgentCmd <command> <-options> <args> -agent <agent URL>");
        log("   setValue -ip <ip address> -community <mib community> -oid <mibOid> -value <mibValue>");
        log("   getValue -ip <ip address> -community <mib community> -oid <mibOid>");
        log("   ipEndpointUp -ip <ip address>");
        log("   ipEndpointDown -ip <ip address>");
        log("   addAddress -ip <ip address> -ipnew <ip address of new agent>");
        log("   removeAddress -ip <ip address>");
        log("   shutdown");
        log("   listEndpoints");
        log("   setBehavior -ip <ip address> -community <mib community> -oid <mibOid> -behavior <behavior> -properties <properties>");
        log("   removeBehavior -ip <ip address> -community <mib community> -oid <mibOid> -behavior <behavior>");
        log("   getCommunityNames -ip <ip address> -type <read or write>");
        log("   associateCommunityNames -ip <ip address> -community <mib comunity> -mib <mib view> -policy <access policy>");
        log("   disAssociateCommunityNames -ip <ip address> -community <mib comunity> -policy <access policy>");
        log("   getMibViews -ip <ip address>");
        log("   sendTrap -a <agent address> -ip <Manager ip address> -p <Port> -m <Mib Value to trigger>");
        log("   dumpDefinedOids");
        log("   dumpObject -name <object name>");
        log("   dumpBehavior -ip <ip address> -community <mib community> -oid <mibOid>");
        log("   dumpBehaviors -ip <ip address>");
    }


    /**
     * Remote and agent exceptions are turned into reply text here, so the caller always gets a
     * string to print and its own catches only see lookup failures or unchecked errors. Calls that
     * return nothing get a confirmation message built from the Command fields instead.
     */
    private static String getResponse(Command cmd, IAgentComm comm) {

        try {
            switch (cmd.type) {
                case (Command.SET_VALUE): {
                    comm.setOidValue(cmd.agentIp, cmd.communityName, cmd.oid, cmd.oidValue);
                    // The confirmation is built locally once the call returns without an
                    // exception; it does not read the value back from the agent.
                    return new String("oid " + cmd.oid + " set to " + cmd.oidValue);
                }
                case (Command.GET_VALUE): {
                    return comm.getOidValue(cmd.agentIp, cmd.communityName, cmd.oid);
                }
                case (Command.IP_ENDPOINT_UP): {
                    comm.ipEndpointUp(cmd.agentIp);
                    return new String("Agent at ip address " + cmd.agentIp + " is now up");
                }
                case (Command.IP_ENDPOINT_DOWN): {
                    comm.ipEndpointDown(cmd.agentIp);
                    return new String("Agent at ip address " + cmd.agentIp + " is now down");
                }
                case (Command.ADD_ADDRESS): {
                    comm.addAddress(cmd.agentIp, cmd.ipAddress);
                    return new String("The address, " + cmd.ipAddress + " has been added to agent");
                }
                case (Command.REMOVE_ADDRESS): {
                    comm.removeAddress(cmd.agentIp);
                    return new String("The address, " + cmd.agentIp + " has been removed agent");
                }
                case (Command.SHUTDOWN): {
                    comm.shutdown();
                    return new String("Agent server shutdown complete");
                }
                // The heading is printed before the remote call, so it appears even if the call
                // fails.
                case (Command.LIST_ENDPOINTS): {
                    log("Listing Endpoints: ");
                    return comm.listEndpoints();
                }
                case (Command.SET_BEHAVIOR): {
                    // Always passes true for isReusable; the command line has no way to choose
                    // false.
                    comm.setOidBehavior(cmd.agentIp, cmd.communityName, cmd.oid, true, cmd.behaviorClassName, cmd.behaviorProperties);
                    return new String("Behavior " + cmd.behaviorClassName + " associated with mib value " + cmd.oid + " on agent " + cmd.agentIp + " has been set");
                }
                // Passes true for isBehaviorOnly, so the object goes back to base MIB behavior
                // instead of being deactivated; behaviorClassName appears only in the reply text.
                case (Command.REMOVE_BEHAVIOR): {
                    // todo:  We need to allow the user to call this with either true or false in the case that they want to dectivate it or not.  How can we do this with the commandline and it be easy?
                    comm.removeOidBehavior(cmd.agentIp, cmd.communityName, cmd.oid, true);
                    return new String("Behavior " + cmd.behaviorClassName + " associated with mib value " + cmd.oid + " on agent " + cmd.agentIp + " has been removed");
                }
                case (Command.GET_COMMUNITYNAMES): {
                    return comm.getCommunityNames(cmd.agentIp, cmd.communityType);
                }
                case (Command.SEND_TRAP): {
                    System.out.println("Sending trap...");
                    // The trap type is fixed at 0, the -m value goes as the single varbind OID,
                    // and the port is passed on as the unparsed string.
                    comm.sendTrap(cmd.agentIp, cmd.mngrIp, cmd.port, 0, cmd.oid);
                    return new String("Trap sent to :" + cmd.mngrIp);
                }
                case (Command.ASSOCIATE_COMMUNITYNAMES): {
                    comm.associateCommunityName(cmd.agentIp, cmd.communityName, cmd.mibView, cmd.policy);
                    return new String("Community name " + cmd.communityName + " associated with policy " + cmd.policy);
                }
                case (Command.DISASSOCIATE_COMMUNITYNAMES): {
                    comm.disAssociateCommunityName(cmd.agentIp, cmd.communityName, cmd.policy);
                    return new String("Community name " + cmd.communityName + " dissassociated from policy " + cmd.policy);
                }
                case (Command.GET_MIBVIEWS): {
                    return comm.getMibViews(cmd.agentIp);
                }
                case (Command.DUMP_DEFINED_OIDS): {
                    return comm.dumpDefinedOids();
                }
                case (Command.DUMP_OBJECT): {
                    return comm.dumpObject(cmd.objectName);
                }
                case (Command.DUMP_BEHAVIOR): {
                    return comm.dumpBehavior(cmd.agentIp, cmd.communityName, cmd.oid);
                }
                case (Command.DUMP_BEHAVIORS): {
                    String s = comm.dumpBehaviors(cmd.agentIp);
                    return s;
                }
            } // switch()
        }
        catch (RemoteException re) {
            re.printStackTrace(System.err);
            return new String("Remote object not responding");
        }
        catch (VirtualAgentException va) {
            // va.toString includes the exception class name and the "VirtualAgent Exception: "
            // prefix added by its constructor.
            va.printStackTrace(System.err);
            return new String("The virtual Agent has encountered an error:\n" + va.toString());
        }

        // Reached only when cmd.type matches no case above.
        return new String("No such Operation");
    }


    public static void executeCmd(Command cmd) {
        String response = null;


        try {
            // If the bound object does not implement IAgentComm the cast throws
            // ClassCastException, which the last catch reports.
            IAgentComm comm = (IAgentComm) Naming.lookup("rmi://" + cmd.agentURL);
            response = getResponse(cmd, comm);
            printResponse(response);

        }
        catch (NotBoundException notBound) {
            log("The agent at " + cmd.agentURL + " isn't bound.");
            notBound.printStackTrace();
        }
        catch (RemoteException remote) {
            log("A remote exception was thrown. The server registry may be down.");
            remote.printStackTrace();
        }
        catch (MalformedURLException malformed) {
            log("The URL specified for the agent using the -agent option is incorrect.");
            malformed.printStackTrace();
        }
        catch (Exception e) {
            log("Unspecified error occurred " + e.toString());
            e.printStackTrace();
        }

    }


    /**
     * Main driver method for AgentCmd
     */
    public static void main(String[] args) {
        try {
            Command exec = new Command(args);
            executeCmd(exec);
        }
        catch (InvalidParameterException e) {
            // Only InvalidParameterException leads to the usage text; Command throws it for no
            // arguments, an unknown command name or a missing required option.
            Usage();
        }
    }
}
