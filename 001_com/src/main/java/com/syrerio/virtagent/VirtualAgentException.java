package com.syrerio.virtagent;

/**
 * <p>Title: VirtualAgentException.java</p>
 * <p>Description: Exception thrown when an non RemoteException occurs in a
 * virtualAgent operation.  This default exception is thrown of type GENERAL_FAULT
 * This is a checked exception.
 * </p>
 */
public class VirtualAgentException extends Exception {

  /**
   * Serialized form version; it must stay the same for instances to deserialize across builds,
   * since exceptions cross the RMI boundary.
   */
  private static final long serialVersionUID = 7834232949788505286L;

  /**
   * An Exception that has no corliat cause has occurred. For example, normally on an exception like a null pointer exception
   */
  public static final int GENERAL_FAULT = 0;

  /**
   * Means that the agent just can't be found
   */
  public static final int AGENT_NOT_FOUND = 1;


  /**
   * Means that the get or set of a value was unsuccessful.  Normally throw b/c a set was attempted to a
   * a value that doesn't exist or that isn't in the MIB.
   */
  public static final int VALUE_NOT_FOUND = 2;

  /**
   * Mean that the agent is trying to add mappings for IP Addresses where the IPAddresses already exists
   * somewhere else.  This means that the network is unavailable for networking, either net send or rec.
   */
  public static final int IP_FAILURE = 3;


  /**
   * Means that the communityName or the security community is invalid.
   */
  public static final int COMMUNITY_PROBLEM = 4;


  /**
   * Means that the query you trying to perform isn't valid.
   */
  public static final int INVALID_QUERY = 5;


  /**
   * Means that the access to a particular set/get is being denied.
   */
  public static final int ACCESS_DENIED = 6;


  /**
   * Means that the value that was being set is invalid with respect to the expected value.
   */
  public static final int INVALID_VALUE = 7;



  /**
   * Left at GENERAL_FAULT unless the two-argument constructor supplies one of the codes above.
   */
  private int type = GENERAL_FAULT;

  public int getExceptionType()  {
    return this.type;
  }



  /**
   * Every message gets the "VirtualAgent Exception: " prefix, so getMessage never returns msg
   * unchanged.
   */
  public VirtualAgentException(String msg) {
    super("VirtualAgent Exception: " + msg);
  }

  /**
   * type is stored as given, with no check that it is one of the defined codes 0 to 7.
   */
  public VirtualAgentException(String msg, int type) {
    super("VirtualAgent Exception: " + msg);
    this.type = type;
  }

}
