package com.syrerio.snmp;

import com.syrerio.snmp.data.IPAddress;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.data.TimeTicks;

/**
 * An SNMPv1 trap. senderAddr is the address of the host sending it, which is not part of
 * the encoded trap.
 */
public class SnmpTrap
{
    /**
     * A null community is sent as "public"; null timeStamp is sent as 0 ticks.
     */
    public OctetString communityString;
    public OID enterprise;
    public IPAddress agentAddr;
    public IPAddress senderAddr;
    public int genericTrap;
    public int specificTrap;
    public TimeTicks timeStamp;

    public String toString()
    {
        return "Trap[enterprise=" + enterprise + " agent=" + agentAddr + " generic=" + genericTrap
            + " specific=" + specificTrap + " time=" + timeStamp + "]";
    }
}
