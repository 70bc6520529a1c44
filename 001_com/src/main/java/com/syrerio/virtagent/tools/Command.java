/*
 * Turns AgentCmd's argument array into one object holding the command type and whichever option
 * values that command needs. The first argument must be a command name, which is matched against
 * cmds to get the type. parseArgs then fetches the options for that type through getArgument,
 * which scans the whole array, so options may follow the command in any order. Fields a command
 * does not use stay null, and an optional -agent value replaces the default server address.
 */
package com.syrerio.virtagent.tools;

/**
 * This class encapsulates all of a commands data into a single object
 * derived from the commandline args passed to AgentCmd.
 */
public class Command {
    /**
     * A value of -1 means no command has matched yet; the search loop in parseArgs runs only while
     * type is still -1.
     */
    public int    type = -1;
    public String behaviorClassName = null;
    public String behaviorProperties = null;
    public String agentIp = null;
    public String ipAddress = null;
    public String communityName = null;
    public String oid = null;
    public String oidValue = null;


    public String agentURL = "localhost:1099/VAGENT";
    public String mngrIp = null;
    public String port = null;
    public String communityType = null;
    public String mibView = null;
    public String policy = null;
    public String objectName = null;

    public static final int SET_VALUE = 0;
    public static final int GET_VALUE = 1;
    public static final int IP_ENDPOINT_UP = 2;
    public static final int IP_ENDPOINT_DOWN = 3;
    public static final int ADD_ADDRESS = 4;
    public static final int REMOVE_ADDRESS = 5;
    public static final int SHUTDOWN = 6;
    public static final int LIST_ENDPOINTS = 7;
    public static final int SET_BEHAVIOR = 8;
    public static final int REMOVE_BEHAVIOR = 9;
    public static final int GET_COMMUNITYNAMES = 10;
    public static final int SEND_TRAP = 11;
    public static final int ASSOCIATE_COMMUNITYNAMES = 12;
    public static final int DISASSOCIATE_COMMUNITYNAMES = 13;
    public static final int GET_MIBVIEWS = 14;
    public static final int DUMP_DEFINED_OIDS = 15;
    public static final int DUMP_OBJECT = 16;
    public static final int DUMP_BEHAVIOR = 17;
    public static final int DUMP_BEHAVIORS = 18;


    /**
     * Order must match the constants above.
     */
    private static String[] cmds = {
          "setValue",
          "getValue",
          "ipEndpointUp",
          "ipEndpointDown",
          "addAddress",
          "removeAddress",
          "shutdown",
          "listEndpoints",
          "setBehavior",
          "removeBehavior",
          "getCommunityNames",
          "sendTrap",
          "associateCommunityNames",
          "disAssociateCommunityNames",
          "getMibViews",
          "dumpDefinedOids",
          "dumpObject",
          "dumpBehavior",
          "dumpBehaviors"
      };



    /**
     * Constructor that parses the arguments passed in.
     */
    public Command(String[] args) throws InvalidParameterException {
        // All parsing happens during construction, so any Command that exists has passed
        // parseArgs.
        parseArgs(args);
    }

    /**
     * Retrieves an argument from the new command stream.
     * @param option the option preceeding the argument
     * @param args the array that contains the argument
     */
    private String getArgument(String option, String[] args) throws InvalidParameterException {
        String str = null;
        for(int i = 0; i < args.length; i++) {
            if(option.equals(args[i])) {
                str = new String (args[++i]);
                return str;
            }
        }
        throw new InvalidParameterException("Invalid Arguments");
    }


    /**
     * This method parses the arguments and stores them appropriately
     * for a command chosen.
     */
    public void parseArgs(String[] args) throws InvalidParameterException {

        if(args.length <= 0) {
            throw new InvalidParameterException("Not enough parameters");
        }
        /* First, figure out the operation */
        try {
            // The index of the matching name becomes the type, which is why cmds must follow the
            // constants. An unknown name such as "foo" makes the loop run past the last entry, and
            // the ArrayIndexOutOfBoundsException from cmds[19] is turned into
            // InvalidParameterException.
            for (int i=0; type == -1; i++) {
                if (args[0].equals(cmds[i])) {
                    type = i;
                }
            }
        } catch (ArrayIndexOutOfBoundsException array) {
            throw new InvalidParameterException("Invalid command");
        }

        // Each case reads the options its command needs, and the first missing one aborts parsing
        // with InvalidParameterException. shutdown and listEndpoints have no case and need no
        // options.
        switch (type) {
            case (SET_VALUE): {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community", args);
                oid =  getArgument("-oid", args);
                oidValue = getArgument("-value", args);
                break;
            }
            case (GET_VALUE): {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community", args);
                oid =  getArgument("-oid", args);
                break;
            }
            case (IP_ENDPOINT_UP):
            case (IP_ENDPOINT_DOWN): {
                agentIp = getArgument("-ip", args);
                break;
            }
            case (ADD_ADDRESS): {
                agentIp = getArgument("-ip", args);
                ipAddress = getArgument("-ipnew", args);
                break;
            }
            case (REMOVE_ADDRESS): {
                agentIp = getArgument("-ip", args);
                break;
            }
            case (SET_BEHAVIOR): {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community", args);
                oid = getArgument("-oid", args);
                behaviorClassName = getArgument("-behavior", args);
                // -properties is required for setBehavior, so a value must be given for it even
                // when the behavior needs no properties.
                behaviorProperties = getArgument("-properties", args);
                break;
            }
            case (REMOVE_BEHAVIOR): {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community", args);
                oid = getArgument("-oid", args);
                // -behavior is required here even though AgentCmd uses it only in the reply text.
                behaviorClassName = getArgument("-behavior", args);
                break;
            }
            case (GET_COMMUNITYNAMES): {
                agentIp = getArgument("-ip", args);
                communityType = getArgument("-type", args);
                break;
            }
            case (SEND_TRAP): {
                // Here -a names the agent and -ip names the manager that receives the trap, unlike
                // the other commands, where -ip is the agent.
                agentIp = getArgument("-a", args);
                mngrIp = getArgument("-ip",args);
                port = getArgument("-p", args);
                oid = getArgument("-m", args);
                break;
            }
            case (ASSOCIATE_COMMUNITYNAMES): {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community",args);
                mibView = getArgument("-mib", args);
                policy = getArgument("-policy", args);
                break;
            }
            case (DISASSOCIATE_COMMUNITYNAMES) : {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community", args);
                policy = getArgument("-policy", args);
                break;
            }
            case (GET_MIBVIEWS) : {
                agentIp = getArgument("-ip", args);
                break;
            }
            case (DUMP_DEFINED_OIDS) : {
                break;
            }
            case (DUMP_OBJECT) : {
                objectName = getArgument("-name", args);
                break;
            }
            case (DUMP_BEHAVIOR) : {
                agentIp = getArgument("-ip", args);
                communityName = getArgument("-community", args);
                oid = getArgument("-oid", args);
                break;
            }
            case (DUMP_BEHAVIORS) : {
                agentIp = getArgument("-ip", args);
                break;
            }

        }
        try{
            // Read after the command's own options, so a missing -agent is ignored and the default
            // URL stays; parsing has already failed by this point if a required option was
            // missing.
            agentURL = getArgument("-agent", args);
        }catch(InvalidParameterException e){}

    }
}
