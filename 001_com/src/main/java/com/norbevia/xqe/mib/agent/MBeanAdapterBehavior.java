package com.norbevia.xqe.mib.agent;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.mib.util.TruthValue;
import com.syrerio.snmp.data.Counter;
import com.syrerio.snmp.data.OID;
import com.syrerio.snmp.data.OctetString;
import com.syrerio.snmp.metadata.MibType;
import com.syrerio.virtagent.behaviors.IMibObjectBehavior;

import java.util.Date;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Provides a base implementation that will proxy get/set requests
 * to an MBean through a delegate attribute.
 */
public class MBeanAdapterBehavior implements IMibObjectBehavior {

    private ObjectName mBeanName = null;
    private String mAttributeName = null;
    private MBeanServer mServer = null;
    private MibType mMibType = null;
    private OID mOid = null;

    /**
     * Constructor which will use the given MBeanServer to locate and route
     * get/set requests to the specified MBean/Attribute.
     */
    public MBeanAdapterBehavior(ObjectName name, String attrib, MBeanServer server, MibType mibType, OID oid) {
        mBeanName = name;
        mAttributeName = attrib;
        mServer = server;
        setMMibType(mibType);
        mOid = oid;
    }

    /**
     * Return the value delegated to the proxy MBean attribute.
     */
    public Object get() {
        try {
            // A failure from the MBean server, such as an unknown MBean or attribute, or any
            // failure in the conversion below, comes out as a MibRuntimeException with the
            // original exception as its cause.
            Object result = mServer.getAttribute(mBeanName, mAttributeName);

            // A Long attribute is returned as an SNMP Counter carrying the same long value.
            if (result instanceof Long) {
                result = new Counter(((Long) result).longValue());

            } else if (result instanceof Boolean) {
                // Booleans are mapped to SNMP TruthValue integers: true gives 1 and false gives 2,
                // never 0.
                if (((Boolean) result).booleanValue()) {
                    result = new Integer(1);
                } else {
                    result = new Integer(2);
                }
            } else if (result instanceof Date) {
                // A Date is sent as its toString() text. Any other type, including null, is
                // returned unchanged.
                result = result.toString();
            }

            return result;
        } catch (Exception e) {
            throw new MibRuntimeException(XQEMessageKeys.DAT_BeanExceptionReceived,e);
        }
    }


    /**
     * Converts a the value type for a MIB to the value type for MBean attribute. Generally
     * list type and integers.
     * 
     * @param type Anticipated type for the object.
     * @param value Mib type for the value.
     * 
     * @return Converted java typed value.
     */
    private Object convertMibToJavaType(String type, Object value) {

        Object newValue = null;

        // Counter and OctetString are matched on the value itself, before the MBean type is
        // consulted, so a Counter becomes a Long whatever the attribute type is.
        if (value instanceof Counter) {
            newValue = new Long(((Counter) value).getValue());
        } else if (value instanceof OctetString) {
            newValue = new String(((OctetString) value).toDisplayString());
        } else if (type.equals("class java.lang.Boolean")) {
            newValue = TruthValue.createBoolean((Integer) value);
        } else if (type.equals("java.lang.Boolean")) {
            newValue = TruthValue.createBoolean((Integer) value);
        } else
            newValue = value;

        return newValue;
    }

    /**
     * Returns the <code>MBeanAttributeInfo</code> matching the delegated MBean attribute.
     */
    private MBeanAttributeInfo getMBeanInfo(){
        
            MBeanAttributeInfo[] info;
            try {
                // Attribute names are matched case-sensitively, and the first match wins.
                info = mServer.getMBeanInfo(mBeanName).getAttributes();
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getName().equals(mAttributeName)) {
                        return info[i];
                    }
                }
                // This throw happens inside the try, so the catch below wraps it a second time, as
                // its cause.
                throw new MibRuntimeException(XQEMessageKeys.DAT_BeanExceptionReceived);

            } catch (Exception e) {    
                throw new MibRuntimeException(XQEMessageKeys.DAT_BeanExceptionReceived, e);
            }
    }

    /**
     * Sends the SNMP set request through to the MBean attribute.
     */
    public void set(OID oid, Object value) {

        Attribute attrib = null;
        Object javaValue = null;

        try {

            // The MBean metadata is looked up on every set. This type string decides how the
            // incoming SNMP value is converted.
            String type = getMBeanInfo().getType();

            // A missing type is raised here, then rethrown by the catch below as a
            // MibRuntimeException.
            if (type == null) {
                throw new XQERuntimeException();
            }

            javaValue = convertMibToJavaType(type, value);

            attrib = new Attribute(mAttributeName, javaValue);
            mServer.setAttribute(mBeanName, attrib);
        } catch (Exception e) {
                throw new MibRuntimeException(XQEMessageKeys.DAT_BeanExceptionReceived,e);
        }
    }

    /* (non-Javadoc)
     * @see com.syrerio.virtagent.behaviors.IMibObjectBehavior#getDescription()
     */
    public String getDescription() {
            // If the attribute cannot be found, this throws MibRuntimeException instead of
            // returning null.
            return getMBeanInfo().getDescription();
    }

    /* (non-Javadoc)
     * @see com.syrerio.virtagent.behaviors.IMibObjectBehavior#initialize(java.lang.String)
     */
    public void initialize(String params) {
    }


    /**
     * @return Returns the mOid.
     */
    public OID getOid() {
        return mOid;
    }

    /**
     * @param mibType The mMibType to set.
     */
    public void setMMibType(MibType mibType) {
        mMibType = mibType;
    }

    /**
     * @return Returns the mMibType of the Mib Object.
     */
    public MibType getMMibType() {
        return mMibType;
    }

}
