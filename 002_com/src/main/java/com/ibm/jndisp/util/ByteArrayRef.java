/*
 * Holds a byte array and turns it into a JNDI Reference so a naming context can store it, and
 * ByteArrayRefFactory reverses this by reading the "ByteArrayRef" address back into a new wrapper.
 */
package com.ibm.jndisp.util;

import javax.naming.BinaryRefAddr;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Referenceable wrapper around a byte[].
 */
public class ByteArrayRef implements Referenceable {

    protected byte[] byteArray = null;


    public ByteArrayRef(byte[] byteArrayIn) {
        byteArray = byteArrayIn;

    }

    /**
    * @return byte[] to be used
        */
    public byte[] getByteArray() {
        return byteArray;
    }

    /**
    * @return Reference containing this byte[]
        */
    public Reference getReference() throws NamingException {
        final String ourPackage = "com.ibm.jndisp.util.";
        String className = ourPackage + "ByteArrayRef";
        String factoryClassName = ourPackage + "ByteArrayRefFactory";


        final String nameSpace = "ByteArrayRef";
        final byte[] ba = byteArray;

        // The reference's single BinaryRefAddr carries the array under the address type the
        // factory looks up, so both strings must stay equal.
        BinaryRefAddr binaryAddr = new BinaryRefAddr(nameSpace, ba);
        Reference theReference;
        // This class name must equal ByteArrayRef's real name, because the factory compares it
        // with ByteArrayRef.class.getName() before rebuilding.
        theReference =
                new Reference(className, binaryAddr, factoryClassName, null);
        System.out.println("I'm about to return the reference....");
        return theReference;
    }
}
