package com.ibm.bi.platform.commons.crypto.api;

import java.security.KeyPair;

/**
 * A key pair and the identifier under which it is known.
 */
public class CAMKeyPair
{
    public final String id;
    public final KeyPair keyPair;

    /**
     * Fields hold the given objects; the key pair is shared, not copied.
     */
    public CAMKeyPair(String id, KeyPair keyPair)
    {
        this.id = id;
        this.keyPair = keyPair;
    }
}
