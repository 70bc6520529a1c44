package com.norbevia.xqe.data.providers.olap.tm1rest.security;

import com.norbevia.xqe.security.EncryptedObject;
import com.norbevia.xqe.security.IEncryptedObject;

import java.time.Instant;

/**
 * Encapsulates an OAuth2Token and expiration Time.
 *
 */
public class OAuth2Token {
    /**
     * Used to offset the actual expiration time of the token so we renew it before.
     */
    private static final long OFFSET_SECONDS = 5 * 60L;

    /**
     * Only the encrypted form is held, so each call to getAccessToken decrypts again.
     */
    private final IEncryptedObject<String> bearer;
    private Instant timeWhenExpires;

    /**
     * @param token - Token string
     * @param expiresInSeconds - Represents in how many seconds will the token expire. We deduct a small offset of an amount of minutes before is really expires
     */
    public OAuth2Token(String token, long expiresInSeconds) {
        bearer = new EncryptedObject<String>(token);
        // A lifetime of 3600 s expires 3300 s from now, renewing 300 s early; a lifetime of 300 s
        // or less gets no offset, so the token is never given an expiry in the past.
        timeWhenExpires = expiresInSeconds > OFFSET_SECONDS ? Instant.now().plusSeconds(expiresInSeconds - OFFSET_SECONDS) : Instant.now().plusSeconds(expiresInSeconds);
    }

    /**
     * Decrypt the bearer token and returns it
     *
     * @return The bearer token as a string
     */
    public String getAccessToken() {
        return bearer.decrypt();
    }

    /**
     * @return true if the token has expired.
     */
    public boolean hasExpired() {
        // The check is strict, so at exactly the computed instant the token still counts as valid.
        return Instant.now().isAfter(timeWhenExpires);
    }

}
