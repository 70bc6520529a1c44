package com.syrerio.virtagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.snmp.metadata.MibMetadata;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * An agent started without a name sends a trap that carries its own bound address.
 */
class AgentTrapTest
{
    @Test
    void unnamedAgentSendsTrapWithItsAddress() throws Exception
    {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Agent agent = new Agent(0, "127.0.0.1", new MibMetadata(), null, null);
        // Port 0 on loopback lets the system pick a free port, which is passed to sendTrap.
        try (DatagramSocket manager = new DatagramSocket(0, loopback))
        {
            // receive fails after 5 seconds rather than blocking when no trap arrives.
            manager.setSoTimeout(5000);
            agent.sendTrap("127.0.0.1", manager.getLocalPort(), 0, "1.3.6.1.4.1.99999");
            DatagramPacket pkt = new DatagramPacket(new byte[1500], 1500);
            manager.receive(pkt);
            // The agent-addr field is an IpAddress: tag 0x40, length 4, then the address bytes.
            String body = new String(pkt.getData(), 0, pkt.getLength(), "ISO-8859-1");
            assertTrue(body.contains(new String(new byte[] {0x40, 4, 127, 0, 0, 1}, "ISO-8859-1")));
        }
        finally
        {
            agent.dispose();
        }
    }
}
