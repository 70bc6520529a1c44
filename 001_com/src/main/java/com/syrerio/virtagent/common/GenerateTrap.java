/*
 * Builds one SNMP trap and sends it as a single UDP datagram, all inside the constructor, so
 * creating the object is the send. The enterprise OID comes from strMIB, the sender and agent
 * addresses both come from senderIP, and the community and timestamp come from the fixed constants
 * below. Encoding, host lookup and send errors are caught and dropped, so the caller gets no sign
 * of failure.
 */
package com.syrerio.virtagent.common;

import com.syrerio.snmp.SnmpAsn1;
import com.syrerio.snmp.SnmpTrap;
import com.syrerio.snmp.data.IPAddress;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.data.TimeTicks;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class GenerateTrap
{
    /////
    //
    // Constants
    //
    /////

    public static final int TIMEDELAY = 8976;
    public static final boolean SESSION = true;
    static final String COMMUNITY = "public";

    public GenerateTrap(String senderIP, String targetIP, int trapPort,
                        int trapName, String strMIB) {
        SnmpTrap trap = new SnmpTrap();
        trap = new SnmpTrap();

        trap.enterprise = new OID(strMIB);
        trap.communityString = new OctetString(COMMUNITY, SESSION);
        trap.senderAddr = new IPAddress(senderIP);
        trap.agentAddr = new IPAddress(senderIP);

        // Only a trapName of 0 gives generic trap 0; every other value, such as 5, gives 1.
        if (trapName == 0)
            trap.genericTrap = 0;           // coldstart
        else
            trap.genericTrap = 1;           // warmstart

        trap.specificTrap = 3;
        trap.timeStamp = new TimeTicks(TIMEDELAY);
        try
        {
            byte[] ibuf = SnmpAsn1.encode(trap, null);
            InetAddress ipAddr = InetAddress.getByName(targetIP);   // belong to java.net

            DatagramPacket pkt = new DatagramPacket(ibuf, ibuf.length, ipAddr, trapPort);
            DatagramSocket socket = new DatagramSocket();
            socket.send(pkt);
        } catch (Exception e)
        {
        }

    }

}
