/*
 * Implements the JNDI ObjectFactory that turns a Reference made by ByteArrayRef.getReference back
 * into a ByteArrayRef; any other input yields null, which JNDI treats as this factory declining.
 */
package com.ibm.jndisp.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/*
 * Rebuilds a ByteArrayRef from its Reference.
 */
public class ByteArrayRefFactory implements ObjectFactory {
    private String refName = "ByteArrayRef";
    private String className = ByteArrayRef.class.getName();


    /*
 * (non-Javadoc)
 *
 * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object,
 *      javax.naming.Name, javax.naming.Context, java.util.Hashtable)
 */
    public Object getObjectInstance(Object obj, Name name, Context ctx,
                                    Hashtable env) throws Exception {
        if (obj instanceof Reference) {
            Reference ref = (Reference) obj;

            // Only references whose class name equals ByteArrayRef's are accepted; the lookup by
            // refName then finds the BinaryRefAddr whose content is the stored array.
            if (ref.getClassName().equals(className)) {
                RefAddr addr = ref.get(refName);

                if (addr != null) {
                    return new ByteArrayRef((byte[]) addr.getContent());
                }
            }
        }
        // Reached for a non-Reference, another class name, or a reference lacking the address.
        return null;
    }
}
