package com.norbevia.accman.jcam.crypto.gss;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * The accepting side of a GSS-API (SPNEGO/Kerberos) negotiation, run as the service's logged-in
 * subject: it takes the caller's tokens until the context is established and then hands out the
 * credential the caller delegated.
 */
public class CAM_GSSHelper
{
    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private final Subject serviceSubject;
    private final GSSContext context;

    public CAM_GSSHelper(Subject serviceSubject) throws CAMCryptoException
    {
        this.serviceSubject = serviceSubject;
        this.context = run(new PrivilegedExceptionAction<GSSContext>() {
            public GSSContext run() throws GSSException
            {
                GSSManager manager = GSSManager.getInstance();
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid(SPNEGO_OID), GSSCredential.ACCEPT_ONLY);
                return manager.createContext(credential);
            }
        });
    }

    public boolean isEstablished()
    {
        return context.isEstablished();
    }

    /**
     * Takes the caller's next token; returns the token to send back, or null when there is none.
     */
    public byte[] acceptSecContext(final byte[] token) throws CAMCryptoException
    {
        return run(new PrivilegedExceptionAction<byte[]>() {
            public byte[] run() throws GSSException
            {
                return context.acceptSecContext(token, 0, token.length);
            }
        });
    }

    /**
     * The credential the caller delegated once the context is established (a GSSCredential).
     */
    public Object getDelegatedSubject() throws CAMCryptoException
    {
        if (!context.isEstablished())
        {
            throw new CAMCryptoException("The security context is not established");
        }
        if (!context.getCredDelegState())
        {
            throw new CAMCryptoException("The caller did not delegate a credential");
        }
        try
        {
            return context.getDelegCred();
        }
        catch (GSSException e)
        {
            throw new CAMCryptoException("Cannot get the delegated credential", e);
        }
    }

    @SuppressWarnings("removal")
    private <T> T run(PrivilegedExceptionAction<T> action) throws CAMCryptoException
    {
        try
        {
            return serviceSubject != null ? Subject.doAs(serviceSubject, action) : action.run();
        }
        catch (PrivilegedActionException e)
        {
            throw new CAMCryptoException("GSS negotiation failed", e.getException());
        }
        catch (Exception e)
        {
            throw new CAMCryptoException("GSS negotiation failed", e);
        }
    }
}
