/*
 * Keeps text in a growing buffer and exposes it as a JNDI Reference with one StringRefAddr, so a
 * naming context can store it; TextArrayRefFactory rebuilds a wrapper from that address.
 */
package com.ibm.jndisp.util;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Referenceable wrapper around a piece of text.
 */
public class TextArrayRef implements Referenceable {

    /**
     * Starts empty, so the no-argument constructor gives empty text that appendText can extend.
     */
    private StringBuffer buf = new StringBuffer();

    public TextArrayRef() {
    }

    public TextArrayRef(String textIn) {
        // append returns the same buffer, so buf stays the same object; a null textIn becomes the
        // text "null".
        buf = buf.append(textIn);

    }

    /**
    * @return the text
        */
    public String getText() {
        return buf.toString();
    }

    /**
    * @param text to append
        */
    public void appendText(String text) {
        buf.append(text);
    }

    /**
* @return Reference containing this text
        */
    public Reference getReference() throws NamingException {
        final String ourPackage = "com.ibm.jndisp.util.";
        String className = ourPackage + "TextArrayRef";
        String factoryClassName = ourPackage + "TextArrayRefFactory";


        final String nameSpace = "TextArrayRef";
        // The reference keeps a snapshot of the text now, so later appendText calls do not change
        // it.
        final String textArrayString = buf.toString();

        // The address type must equal the factory's refName so the factory can find it.
        StringRefAddr stringAddr = new StringRefAddr(nameSpace, textArrayString);
        Reference theReference;
        theReference =
                new Reference(className, stringAddr, factoryClassName, null);
        System.out.println("I'm about to return the reference....");
        return theReference;
    }
}
