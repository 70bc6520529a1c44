/*
 * Authenticates remote JMX connections by turning the client's credential string into a token and
 * verifying it against the statically set local credentials. On success the caller gets a
 * read-only Subject holding one fixed JMXPrincipal. setLocalCredentials must be called before any
 * connection is checked. A failed check ends in SecurityException, and crypto errors become
 * XQERuntimeException.
 */
package com.norbevia.xqe.mib;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class XqeRMIAuthenticator implements JMXAuthenticator {

    private final static String PRINCIPAL = "Norbevia8";

    /**
     * Static holder only; authenticate never reads it.
     */
    private static String dispatcherJmxUrl = null;
    public static  String getDispatcherJmxUrl() { return dispatcherJmxUrl; }
    public static void setDispatcherJmxUrl(String name) { dispatcherJmxUrl = name; }
    
    private static String localCredentials = null;
    public static String getLocalCredentials() { return localCredentials; }
    public static void setLocalCredentials(String lCredentials) { localCredentials = lCredentials; }

    /**
     * {@inheritDoc}
     */
    public Subject authenticate(Object credentials) {
        String shared = null;
        byte[] token = null;
        try{
            // A non-String credentials object throws ClassCastException, and null throws
            // NullPointerException at getBytes.
            shared = (String)credentials;
            DSServiceAccessSession session = new DSServiceAccessSession();
            token = session.getToken(shared.getBytes());
            // Both sides are encoded with the platform default charset; unset localCredentials
            // throws NullPointerException here.
            if (session.verifyToken(localCredentials.getBytes(), token))
            {
                Set<JMXPrincipal> principals = new HashSet<JMXPrincipal>();
                principals.add(new JMXPrincipal(PRINCIPAL));
                // The true flag makes the Subject read-only; it carries no public or private
                // credentials.
                return new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);             
            }
        } catch (CAMCryptoException e){
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException,e);
        }
        // Reached only when token verification returns false.
        throw new SecurityException();
    }
}
