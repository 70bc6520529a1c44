package com.syrerio.virtagent.tools;

/**
 * This is the exception thrown when the arguments are invalid in the AgentCmd class.
 */
public class InvalidParameterException extends Exception {

    public InvalidParameterException(String msg) {
        // Shares the "VirtualAgent Exception: " prefix with VirtualAgentException, so messages
        // from both look alike.
        super("VirtualAgent Exception: " + msg);
    }


}
