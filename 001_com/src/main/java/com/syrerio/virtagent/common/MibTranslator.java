/*
 * Translates between MIB names, numeric OIDs and value objects, using MibMetadata lookups.
 * getOidFromName and getMibObject resolve a name or an OID to its object, falling back from an
 * instance suffix or extra trailing components to the nearest defined object, and getParent builds
 * on getMibObject. strToValue and valueToStr convert between text and SNMP data objects for the
 * same set of integer type codes, and return null when the code is unknown or the input does not
 * fit.
 */
package com.syrerio.virtagent.common;

import com.syrerio.snmp.data.Counter;
import com.syrerio.snmp.data.Counter64;
import com.syrerio.snmp.data.Gauge;
import com.syrerio.snmp.data.IPAddress;
import com.syrerio.snmp.data.LongInput;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.metadata.MibMetadata;
import com.syrerio.snmp.metadata.MibObject;
import com.syrerio.snmp.metadata.MibObjectIdentifierValue;
import com.syrerio.snmp.metadata.MibType;

public class MibTranslator
{

    /**
     * Tries varName as a whole name first; only if that fails does it split at the last dot and
     * retry with the prefix, keeping the suffix with its dot. For example "sysDescr.0" becomes
     * name "sysDescr" and index ".0", and the result is that object's id followed by ".0". A
     * missing name with no dot, or a prefix that is also missing, throws RuntimeException.
     */
    public static OID getOidFromName(MibMetadata metaData, String varName)
    {
        MibObject obj = metaData.getObject(varName);
        String index = "";

        if (obj == null)
        {
            int indexLoc = varName.lastIndexOf (".");

            if (indexLoc < 0)
                throw new RuntimeException ("OID not found: " + varName);

            // Supports names with an instance suffix such as "sysDescr.0"
            // as opposed to just "sysDescr"
            String name = varName.substring (0, indexLoc);
            index = varName.substring (indexLoc);
            obj = metaData.getObject(name);

            if (obj == null)
                throw new RuntimeException ("OID " + varName + " not found.");

        }
        return new OID(obj.id.toString() + index);
    }

    /**
     * Returns the "Closest" MibObject for the oid.  For
     * example if oid = gigavirtualMIB.1.2.3.0 and the
     * MibMetaData has only defined gigavirtualMIB.1.2.3
     * object, this will return that one.
     */

    public static MibObject getMibObject (MibMetadata metaData, String oid)
    {

        if (oid == null)
            return null;

        MibObjectIdentifierValue id = metaData.findOI (oid);
        if (id != null)
        {
            return metaData.getObject (id.name);
        }

        // Already know that this oid isn't explicitly defined
        String strOid = new String (oid);
        // Drops one trailing component per pass and retries, so "x.1.2.3.0" tries "x.1.2.3", then
        // "x.1.2", and so on. When no dot is left, end becomes 0, the string empties and the loop
        // stops, returning null if nothing matched.
        do
        {
            int end = strOid.lastIndexOf ('.');

            if (end < 0)
                end = 0;

            strOid = strOid.substring (0, end);
            id = metaData.findOI (strOid);

            if (id != null)
            {
                return metaData.getObject (id.name);
            }
        }
        while (strOid.length() > 0);

        return null;
    }


    /**
     * Gets the parent object of the mibObject in the MIB tree.
     */
    public static MibObject getParent (MibMetadata metaData, MibObject obj)
    {
        // Cuts the object's own id back by one component and returns the closest defined object
        // above it; an id with no dot makes substring throw StringIndexOutOfBoundsException.
        String strOid = obj.id.toString().substring (0,
                obj.id.toString().lastIndexOf ('.'));

        // Look for the parent of this object
        return getMibObject (metaData, strOid);
    }


    /**
     * Converts a given string to an Object.
     * See specific type conversions below.
     * returns null on failure.
     */
    public static Object strToValue (int type, String valStr)
    {
        Object result = null;

        try
        {
            // Code 5 keeps the string untrimmed with the true flag, while every other accepted
            // code trims first; codes 1 and 13 both give a Counter. Codes 0, 11 and 12 print an
            // error, and codes not listed return null without a message.
            switch (type)
            {
                case 3:
                    result = new Integer (valStr.trim());
                    break;
                case 5:
                    result = new OctetString (valStr, true);
                    break;
                case 6:
                case 7:
                case 9:
                case 10:
                case 14:
                    result = new OctetString (valStr.trim(), false);
                    break;
                case 8:
                    result = new OID (valStr.trim());
                    break;
                case 1:
                case 13:
                    result = new Counter (Long.parseLong (valStr.trim()));
                    break;
                case 15:
                    result = new Counter64 (Long.parseLong (valStr.trim()));
                    break;
                case 2:
                    result = new Gauge (Long.parseLong (valStr.trim()));
                    break;
                case 4:
                    result = new IPAddress (valStr.trim());
                    break;
                case 0:
                case 11:
                case 12:
                    System.out.println ("Error: illegal syntax (" +
                                        MibType.valToString (type) + ") for value: " + valStr);
                    break;
                default:
                    break;
            }
        }
        catch (NumberFormatException e)
        {
            // Numeric codes such as 3 given input "abc" land here; the message is printed and null
            // is returned, since result was never assigned.
            System.out.println ("Error: expected number for syntax " +
                                MibType.valToString (type) +
                                ", found \"" + valStr + "\"");
        }
        catch (Exception e)
        {
            System.out.println ("Illegal value syntax of \"" + valStr + "\"");
        }

        return result;
    }

    /**
     * Converts a given object to a String.
     * See specific type conversions below.
     * returns null on failure.
     */
    public static String valueToStr (int type, Object value)
    {
        // Mirrors strToValue: each code casts value to the class strToValue builds for it, except
        // that codes 1, 2, 13 and 15 accept any LongInput. A value of the wrong class yields null
        // through ClassCastException. A null value casts without error and then throws
        // NullPointerException on the toString call.
        switch (type)
        {
            case 3:
                try
                {
                    Integer lvalue = (Integer) value;
                    return lvalue.toString();
                }
                catch (ClassCastException cce)
                {
                    return null;
                }
            // Code 5 uses toDisplayString, unlike the plain toString used for codes 6, 7, 9, 10
            // and 14.
            case 5:
                try
                {
                    OctetString lvalue = (OctetString) value;
                    return lvalue.toDisplayString();
                }
                catch (ClassCastException cce)
                {
                    return null;
                }
            case 6:
            case 7:
            case 9:
            case 10:
            case 14:
                try
                {
                    OctetString lvalue = (OctetString) value;
                    return lvalue.toString();
                }
                catch (ClassCastException cce)
                {
                    return null;
                }
            case 8:
                try
                {
                    OID lvalue = (OID) value;
                    return lvalue.toString();
                }
                catch (ClassCastException cce)
                {
                    return null;
                }
            case 1:
            case 2:
            case 13:
            case 15:
                try
                {
                    LongInput lvalue = (LongInput) value;
                    return lvalue.toString();
                }
                catch (ClassCastException cce)
                {
                    return null;
                }
            case 4:
                try
                {
                    IPAddress lvalue = (IPAddress) value;
                    return lvalue.toString();
                }
                catch (ClassCastException cce)
                {
                    return null;
                }
            default:
                return null;
        }
    }

}
