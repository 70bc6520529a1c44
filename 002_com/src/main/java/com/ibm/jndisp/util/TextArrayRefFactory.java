/*
 * Implements the JNDI ObjectFactory that rebuilds a TextArrayRef from a Reference with
 * TextArrayRef's class name and a "TextArrayRef" address; in every other case it returns null.
 */
package com.ibm.jndisp.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/*
 * Rebuilds a TextArrayRef from its Reference.
 */
public class TextArrayRefFactory implements ObjectFactory {
    /**
     * Must match the address type used in TextArrayRef.getReference.
     */
    private String refName = "TextArrayRef";
    private String className = TextArrayRef.class.getName();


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

            if (ref.getClassName().equals(className)) {
                RefAddr addr = ref.get(refName);

                if (addr != null) {
                    // The StringRefAddr content is the text saved by getReference, so the new
                    // wrapper starts with that text.
                    return new TextArrayRef((String) addr.getContent());
                }
            }
        }
        return null;
    }
}
