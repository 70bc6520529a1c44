/*
 * Parses a two-object MIB from text, starts an agent on the loopback address whose view holds a
 * value for each object, and queries it through two manager sessions. The session with community
 * public runs a GET, a GETNEXT walk to the end of the view, a SET on the writable name and a
 * refused SET on the read-only counter. The session with an unmapped community must get no answer
 * at all.
 */
package com.syrerio.virtagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrerio.snmp.SnmpAPI;
import com.syrerio.snmp.SnmpPDU;
import com.syrerio.snmp.SnmpSession;
import com.syrerio.snmp.SnmpVarBind;
import com.syrerio.snmp.data.Counter;
import com.syrerio.snmp.data.Mib;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.metadata.EBCDICorASCII_CharStream;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibParser;
import com.syrerio.virtagent.behaviors.IMibObjectBehavior;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An SNMP agent on loopback with a parsed MIB, asked over UDP by a manager session:
 * get, walk, set, a read-only object and an unknown community.
 */
class AgentLoopbackTest
{
    /**
     * testName at arc 1 is a writable display string and testCount at arc 2 is a read-only
     * counter, both under testMIB. The trailing -- a name is an ASN.1 comment the parser must
     * skip.
     */
    private static final String MIB =
        "TEST-MIB DEFINITIONS ::= BEGIN\n"
        + "IMPORTS enterprises FROM SNMPv2-SMI DisplayString FROM SNMPv2-TC;\n"
        + "testMIB MODULE-IDENTITY LAST-UPDATED \"202601010000Z\" ORGANIZATION \"t\"\n"
        + "  CONTACT-INFO \"t\" DESCRIPTION \"test\" ::= { enterprises 99999 }\n"
        + "testName OBJECT-TYPE SYNTAX DisplayString (SIZE (0..64)) MAX-ACCESS read-write -- a name\n"
        + "  STATUS current DESCRIPTION \"name\" ::= { testMIB 1 }\n"
        + "testCount OBJECT-TYPE SYNTAX Counter32 MAX-ACCESS read-only STATUS current\n"
        + "  DESCRIPTION \"count\" ::= { testMIB 2 }\n"
        + "END\n";

    /**
     * Holds one value, and set replaces it whatever the OID, which lets the SET test read back its
     * new name.
     */
    static class Value implements IMibObjectBehavior
    {
        Object value;
        Value(Object v) { value = v; }
        public Object get() { return value; }
        public void set(OID oid, Object v) { value = v; }
        public void initialize(String p) { }
        public String getDescription() { return null; }
    }

    private static SnmpPDU send(SnmpSession s, int op, String oid, Object value) throws Exception
    {
        SnmpPDU pdu = s.makePDU();
        pdu.operation = op;
        // The request id is taken from the nanosecond clock, cut to an int.
        pdu.set_request_id((int) System.nanoTime());
        pdu.addVarBind(new SnmpVarBind(new OID(oid), (java.io.Serializable) value));
        return s.send(pdu);
    }

    @Test
    void answersGetWalkAndSetOverUdp() throws Exception
    {
        MibParser parser = new MibParser(new EBCDICorASCII_CharStream(System.in, 0, 0));
        parser.parseStream(new ByteArrayInputStream(MIB.getBytes(StandardCharsets.US_ASCII)));
        MibMetadata meta = parser.getMetadata();
        // Resolving imports gives enterprises its value 1.3.6.1.4.1, so testName becomes
        // 1.3.6.1.4.1 plus 99999 plus 1.
        meta.resolveImports();
        assertEquals("1.3.6.1.4.1.99999.1", meta.getObject("testName").id.toString());

        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        Agent agent = new Agent(0, loopback, meta, null, "test");
        Mib view = new Mib();
        agent.putMibView("v", view);
        Agent.associateDefaultBehaviors(view);
        // Only community public is mapped to view v; nobody, used below, has no view.
        agent.associateCommunityName("public", "v");
        // Scalar instances carry the .0 suffix: the name starts as xqe and the counter starts at
        // 42.
        view.setObject(new OID("1.3.6.1.4.1.99999.1.0"), new Value(new OctetString("xqe", true)));
        view.setObject(new OID("1.3.6.1.4.1.99999.2.0"), new Value(new Counter(42)));
        agent.startListening();
        SnmpAPI.initialize(-1);
        // Both sessions target the port read from the agent's socket rather than a fixed one.
        SnmpSession s = SnmpSession.open(loopback, "public", "public", 1, 2000, agent.snmpSocket.getLocalPort());
        SnmpSession wrong = SnmpSession.open(loopback, "nobody", "nobody", 0, 300, agent.snmpSocket.getLocalPort());
        try
        {
            SnmpPDU rsp = send(s, SnmpPDU.GET, "1.3.6.1.4.1.99999.1.0", null);
            assertEquals(0, rsp.errorStatus);
            assertEquals("xqe", ((OctetString) rsp.varBindAt(0).get_value()).toDisplayString());

            // The walk goes from the module OID to the name instance, from there to the counter,
            // and past the counter, the last object in the view, to noSuchName.
            rsp = send(s, SnmpPDU.GETNEXT, "1.3.6.1.4.1.99999", null);
            assertEquals("1.3.6.1.4.1.99999.1.0", rsp.varBindAt(0).get_printable_oid());
            rsp = send(s, SnmpPDU.GETNEXT, "1.3.6.1.4.1.99999.1.0", null);
            assertEquals("1.3.6.1.4.1.99999.2.0", rsp.varBindAt(0).get_printable_oid());
            assertEquals(42L, ((Counter) rsp.varBindAt(0).get_value()).getValue());
            rsp = send(s, SnmpPDU.GETNEXT, "1.3.6.1.4.1.99999.2.0", null);
            assertEquals("noSuchName", rsp.getErrorStatusString());

            rsp = send(s, SnmpPDU.SET, "1.3.6.1.4.1.99999.1.0", new OctetString("renamed", true));
            assertEquals(0, rsp.errorStatus);
            rsp = send(s, SnmpPDU.GET, "1.3.6.1.4.1.99999.1.0", null);
            assertEquals("renamed", ((OctetString) rsp.varBindAt(0).get_value()).toDisplayString());

            // A SET on the read-only counter is refused with genErr.
            rsp = send(s, SnmpPDU.SET, "1.3.6.1.4.1.99999.2.0", new Counter(1));
            assertEquals("genErr", rsp.getErrorStatusString());

            // The unmapped community draws no reply, so the session reports a timeout in
            // errorStatus.
            rsp = send(wrong, SnmpPDU.GET, "1.3.6.1.4.1.99999.1.0", null);
            assertEquals(SnmpAPI.SNMP_ERR_TIMEOUT, rsp.errorStatus);
        }
        finally
        {
            s.close();
            wrong.close();
            agent.dispose();
        }
    }
}
