package com.norbevia.xqe.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GeneratedUserID {
  private static final int essbaseUserCount = 5;
  private static final String userNamePrefix = "auto";

  /**
   * This will generate a 'unique' User ID based on the TCP/IP address of the
   * local machine. If the number of Essbase users is INCREASED, then this
   * method is NOT guaranteed to continue to provide a unique user ID. The
   * consumer of this method should account for that possibility, using multiple
   * user names, exception handling, wait/retry strategy, or any other available
   * mechanism.
   * <p>
   * If the <code>essbaseUserCount</code> value is reduced at some point in the
   * future, then there may be extra users/logins who have nothing to do. If and
   * only if the count is reduced, you should DELETE any extra auto-generated
   * users from the Essbase repository.
   * 
   * @return a string of the form "auto1" through "auto5";
   */
  public static String generateUserID_UsingTCP_Addr() {
    int id = 1; /* don't create auto0 */
    try {
      InetAddress host = InetAddress.getLocalHost();
      byte[] ip = host.getAddress();
      // Sums the absolute values of the address bytes. For example, a sum of 12 gives id 12 % 5 +
      // 1 = 3, i.e. "auto3".
      for (int i = 0; i < ip.length; i++) {
        id += Math.abs(ip[i]);
      }
      // The result always falls in 1..essbaseUserCount. If the host lookup fails, id stays at 1.
      id = (id % essbaseUserCount) + 1;
    } catch (UnknownHostException e) {
      /*
       * probably a network problem - so getting local IP address will not work -
       * so returning a default value of 1 (1..essbaseUserCount)
       */
      System.err.println("UnknownHost exception thrown.");
    }

    return userNamePrefix + String.valueOf(id);
  }
}
