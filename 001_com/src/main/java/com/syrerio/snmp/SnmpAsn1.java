/*
 * Encodes SNMPv1 requests, responses and traps into BER bytes and decodes requests and responses
 * back into SnmpPDU objects. Encoding works inside out: each level is written into its own buffer,
 * then wrapped by writeTlv, which needs the finished content length before it can write the
 * header. message adds version and community and wraps everything in the outer SEQUENCE. Decoding
 * uses Reader, a window over the byte array; sequence hands back a child Reader bounded to one
 * element's content and moves the parent past it, so nested fields are read strictly in order.
 */
package com.syrerio.snmp;

import com.syrerio.snmp.data.Counter;
import com.syrerio.snmp.data.Counter64;
import com.syrerio.snmp.data.Gauge;
import com.syrerio.snmp.data.IPAddress;
import com.syrerio.snmp.data.LongInput;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.data.TimeTicks;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * BER encoding and decoding of SNMPv1 messages:
 * Message ::= SEQUENCE { version INTEGER, community OCTET STRING, pdu }.
 */
public final class SnmpAsn1
{
    static final int INTEGER = 0x02;
    static final int OCTET_STRING = 0x04;
    static final int NULL = 0x05;
    static final int OBJECT_ID = 0x06;
    static final int SEQUENCE = 0x30;
    /**
     * Application-class tags for SNMP types; writeValue and readValue map each of them to a data
     * class.
     */
    static final int IPADDRESS = 0x40;
    static final int COUNTER = 0x41;
    static final int GAUGE = 0x42;
    static final int TIMETICKS = 0x43;
    static final int OPAQUE = 0x44;
    static final int COUNTER64 = 0x46;
    /** PDU tags are 0xA0 plus the operation (get, get-next, response, set, trap). */
    static final int PDU_BASE = 0xA0;
    static final int TRAP = 0xA4;

    private SnmpAsn1()
    {
    }

    /**
     * Encodes a request or response PDU as a whole message.
     */
    public static byte[] encode(SnmpPDU pdu)
    {
        // The PDU body holds the request id, error status, error index and varbind list in that
        // order, because decodePDU reads fields by position.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeInteger(body, pdu.requestId);
        writeInteger(body, pdu.errorStatus);
        writeInteger(body, pdu.errorIndex);
        // Copies the varbinds into a Vector so that writeVarBinds serves both PDUs and traps.
        Vector list = new Vector();
        for (int i = 0; i < pdu.varBindListSize(); i++)
            list.add(pdu.varBindAt(i));
        writeVarBinds(body, list);
        return message(pdu.version, pdu.communityString, PDU_BASE + pdu.operation, body.toByteArray());
    }

    /**
     * Encodes an SNMPv1 trap.
     *
     * @param varBinds the SnmpVarBinds sent with the trap; null for none
     */
    public static byte[] encode(SnmpTrap trap, Vector varBinds)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The trap body order is fixed: enterprise OID, agent address, generic trap, specific
        // trap, timestamp, then the varbinds.
        writeValue(body, trap.enterprise);
        writeValue(body, trap.agentAddr);
        writeInteger(body, trap.genericTrap);
        writeInteger(body, trap.specificTrap);
        // A missing timestamp is sent as TimeTicks 0.
        writeValue(body, trap.timeStamp == null ? new TimeTicks(0) : trap.timeStamp);
        writeVarBinds(body, varBinds == null ? new Vector() : varBinds);
        // A trap is always sent with version 0 and tag 0xA4, whatever version the caller has set
        // elsewhere.
        return message(0, trap.communityString, TRAP, body.toByteArray());
    }

    /**
     * Decodes a request or response message.
     *
     * @throws IllegalArgumentException if the bytes are not an SNMPv1 get, get-next, response
     *         or set message
     */
    public static SnmpPDU decodePDU(byte[] data, int length)
    {
        // Reading stays inside the outer SEQUENCE, so any bytes after it within length are
        // ignored.
        Reader msg = new Reader(data, 0, length).sequence(SEQUENCE);
        SnmpPDU pdu = new SnmpPDU();
        pdu.version = (int) msg.readLong(INTEGER);
        pdu.communityString = new OctetString(msg.readBytes(OCTET_STRING));
        // Only tags 0xA0 to 0xA3 are accepted; for example 0xA2 gives operation 2 (response),
        // while a trap (0xA4) throws.
        int tag = msg.peekTag();
        if (tag < PDU_BASE || tag > PDU_BASE + 3)
            throw new IllegalArgumentException("Unsupported PDU type 0x" + Integer.toHexString(tag));
        pdu.operation = tag - PDU_BASE;
        Reader body = msg.sequence(tag);
        pdu.requestId = (int) body.readLong(INTEGER);
        pdu.errorStatus = (int) body.readLong(INTEGER);
        pdu.errorIndex = (int) body.readLong(INTEGER);
        Reader list = body.sequence(SEQUENCE);
        while (list.hasMore())
        {
            // Each varbind is its own SEQUENCE holding an OID followed by a value.
            Reader vb = list.sequence(SEQUENCE);
            OID oid = (OID) vb.readValue();
            pdu.addVarBind(new SnmpVarBind(oid, vb.readValue()));
        }
        return pdu;
    }

    private static byte[] message(int version, OctetString community, int pduTag, byte[] pduBody)
    {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        writeInteger(msg, version);
        // A null community is sent as "public".
        writeValue(msg, community == null ? new OctetString("public", true) : community);
        writeTlv(msg, pduTag, pduBody);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, SEQUENCE, msg.toByteArray());
        return out.toByteArray();
    }

    private static void writeVarBinds(ByteArrayOutputStream out, Vector varBinds)
    {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (int i = 0; i < varBinds.size(); i++)
        {
            SnmpVarBind vb = (SnmpVarBind) varBinds.get(i);
            ByteArrayOutputStream one = new ByteArrayOutputStream();
            writeValue(one, vb.get_oid());
            writeValue(one, vb.get_value());
            writeTlv(list, SEQUENCE, one.toByteArray());
        }
        writeTlv(out, SEQUENCE, list.toByteArray());
    }

    private static void writeInteger(ByteArrayOutputStream out, long v)
    {
        // BigInteger.toByteArray gives minimal two's-complement content, e.g. 0 gives 00, 128
        // gives 00 80, and -1 gives FF.
        writeTlv(out, INTEGER, BigInteger.valueOf(v).toByteArray());
    }

    private static void writeUnsigned(ByteArrayOutputStream out, int tag, long wire)
    {
        // The wire value is read as unsigned 64 bits, so the leading zero byte from BigInteger
        // keeps the BER integer positive; e.g. 200 gives 00 C8, and -1 gives 00 followed by eight
        // FF bytes.
        byte[] b = new BigInteger(Long.toUnsignedString(wire)).toByteArray();
        writeTlv(out, tag, b);
    }

    /**
     * Writes a value in the SNMP type its class stands for; values of other classes
     * (Strings, Dates, floating point numbers) are sent as their text.
     */
    static void writeValue(ByteArrayOutputStream out, Object v)
    {
        // The data classes are checked before Long: a Long that fits in an int, such as 5, goes
        // out as INTEGER, while 1L<<40 goes out as Counter64. Null is sent as a zero-length NULL,
        // as in get requests.
        if (v == null)
            writeTlv(out, NULL, new byte[0]);
        else if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            writeInteger(out, ((Number) v).longValue());
        else if (v instanceof OctetString)
            writeTlv(out, OCTET_STRING, ((OctetString) v).getBytes());
        else if (v instanceof OID)
            writeTlv(out, OBJECT_ID, oidBytes((OID) v));
        else if (v instanceof IPAddress)
            writeTlv(out, IPADDRESS, ((IPAddress) v).getBytes());
        else if (v instanceof Counter)
            writeUnsigned(out, COUNTER, ((LongInput) v).getWireValue());
        else if (v instanceof Gauge)
            writeUnsigned(out, GAUGE, ((LongInput) v).getWireValue());
        else if (v instanceof TimeTicks)
            writeUnsigned(out, TIMETICKS, ((LongInput) v).getWireValue());
        else if (v instanceof Counter64)
            writeUnsigned(out, COUNTER64, ((LongInput) v).getWireValue());
        else if (v instanceof Long && ((Long) v).longValue() == ((Long) v).intValue())
            writeInteger(out, ((Long) v).longValue());
        else if (v instanceof Long)
            writeUnsigned(out, COUNTER64, ((Long) v).longValue());
        else
            writeTlv(out, OCTET_STRING, v.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] oidBytes(OID oid)
    {
        long[] v = oid.value;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty OID encodes as zero-length content.
        if (v.length == 0)
            return new byte[0];
        writeArc(out, v.length > 1 ? v[0] * 40 + v[1] : v[0] * 40);
        for (int i = 2; i < v.length; i++)
            writeArc(out, v[i]);
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, long arc)
    {
        // Counts the 7-bit groups needed; e.g. 300 needs two groups, because 300>>>7 is 2, and is
        // written as 0x82 0x2C, with the high bit set on every byte but the last.
        int groups = 1;
        for (long a = arc >>> 7; a != 0; a >>>= 7)
            groups++;
        for (int g = groups - 1; g >= 0; g--)
        {
            int b = (int) ((arc >>> (7 * g)) & 0x7F);
            out.write(g > 0 ? (b | 0x80) : b);
        }
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] content)
    {
        out.write(tag);
        int len = content.length;
        if (len < 0x80)
            out.write(len);
        else
        {
            // Lengths below 128 use one byte; longer ones write 0x80|n and then n big-endian
            // bytes, e.g. 300 becomes 82 01 2C.
            int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write((len >>> (8 * i)) & 0xFF);
        }
        out.write(content, 0, content.length);
    }

    /**
     * Reads BER elements from a part of a byte array.
     */
    private static final class Reader
    {
        /**
         * Nested readers share this array; only pos moves, and end marks the limit of this
         * element.
         */
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data, int start, int end)
        {
            this.data = data;
            this.pos = start;
            this.end = end;
        }

        boolean hasMore()
        {
            return pos < end;
        }

        int peekTag()
        {
            if (pos >= end)
                throw new IllegalArgumentException("Truncated SNMP message");
            return data[pos] & 0xFF;
        }

        /** Reads tag and length; returns the content length and leaves pos at the content. */
        private int header(int expectedTag)
        {
            int tag = peekTag();
            // An expectedTag of -1 accepts any tag, as readValue needs.
            if (expectedTag >= 0 && tag != expectedTag)
                throw new IllegalArgumentException("Expected tag 0x" + Integer.toHexString(expectedTag)
                    + ", found 0x" + Integer.toHexString(tag));
            pos++;
            if (pos >= end)
                throw new IllegalArgumentException("Truncated SNMP message");
            int len = data[pos++] & 0xFF;
            if (len >= 0x80)
            {
                int n = len & 0x7F;
                // n of 0 (indefinite length) and lengths over four bytes are rejected.
                if (n == 0 || n > 4)
                    throw new IllegalArgumentException("Unsupported BER length");
                len = 0;
                for (int i = 0; i < n; i++)
                {
                    if (pos >= end)
                        throw new IllegalArgumentException("Truncated SNMP message");
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            // len < 0 catches four-byte lengths that overflow int, such as 80 00 00 00; the bound
            // keeps every read inside this reader's window, so an element cannot run past its
            // parent.
            if (len < 0 || len > end - pos)
                throw new IllegalArgumentException("BER length past the end of the message");
            return len;
        }

        Reader sequence(int tag)
        {
            int len = header(tag);
            // The child covers only the content, and the parent skips past it, so the caller
            // continues with the next sibling.
            Reader r = new Reader(data, pos, pos + len);
            pos += len;
            return r;
        }

        byte[] readBytes(int tag)
        {
            int len = header(tag);
            byte[] b = new byte[len];
            System.arraycopy(data, pos, b, 0, len);
            pos += len;
            return b;
        }

        long readLong(int tag)
        {
            byte[] b = readBytes(tag);
            // Zero-length content reads as 0; the content is signed two's complement, and
            // longValue keeps the low 64 bits.
            return b.length == 0 ? 0 : new BigInteger(b).longValue();
        }

        Serializable readValue()
        {
            // The tag is peeked first because readBytes consumes the header along with it.
            int tag = peekTag();
            byte[] b = readBytes(-1);
            switch (tag)
            {
                case INTEGER:
                    // intValue keeps the low 32 bits of the signed content.
                    return Integer.valueOf(b.length == 0 ? 0 : new BigInteger(b).intValue());
                case OCTET_STRING:
                case OPAQUE:
                    return new OctetString(b);
                case NULL:
                    return null;
                case OBJECT_ID:
                    return decodeOid(b);
                case IPADDRESS:
                    return new IPAddress(b);
                case COUNTER:
                    // The unsigned types use BigInteger(1, b) so a set top bit does not make them
                    // negative; e.g. FF FF FF FF reads as 4294967295.
                    return new Counter(new BigInteger(1, b).longValue());
                case GAUGE:
                    return new Gauge(new BigInteger(1, b).longValue());
                case TIMETICKS:
                    return new TimeTicks(new BigInteger(1, b).longValue());
                case COUNTER64:
                    return new Counter64(new BigInteger(1, b).longValue());
                default:
                    // noSuchObject, noSuchInstance, endOfMibView and unknown types carry no value
                    return null;
            }
        }

        private static OID decodeOid(byte[] b)
        {
            java.util.ArrayList arcs = new java.util.ArrayList();
            long arc = 0;
            for (int i = 0; i < b.length; i++)
            {
                // Arcs are base-128 with the high bit marking continuation; bytes after the last
                // terminator that end with the high bit still set add no arc.
                arc = (arc << 7) | (b[i] & 0x7F);
                if ((b[i] & 0x80) == 0)
                {
                    if (arcs.isEmpty())
                    {
                        // The first subidentifier is split back into two arcs: 43 gives 1.3, 120
                        // gives 2.40, and anything at 80 or above gives first arc 2.
                        long first = Math.min(arc / 40, 2);
                        arcs.add(Long.valueOf(first));
                        arcs.add(Long.valueOf(arc - first * 40));
                    }
                    else
                        arcs.add(Long.valueOf(arc));
                    // Resets the accumulator for the next arc.
                    arc = 0;
                }
            }
            long[] v = new long[arcs.size()];
            for (int i = 0; i < v.length; i++)
                v[i] = ((Long) arcs.get(i)).longValue();
            return new OID(v);
        }
    }
}
