package com.ibm.bi.rest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a {@link RESTClient} sends with every request: the caller's name (in the User-Agent), the
 * headers to send and the base URL that relative URLs are resolved against.
 */
public class RESTClientConfig {
    /** The cookie that carries the caller's sign-on passport. */
    public static final String PASSPORT_COOKIE = "cam_passport";

    private final String clientName;
    /**
     * LinkedHashMap keeps the headers in the order each name was first set; replacing a value
     * keeps its place, while removing and setting again moves it to the end.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private String baseUrl;

    public RESTClientConfig(String clientName) {
        this.clientName = clientName;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Sets a header for every request; a null value removes it.
     */
    public void setRequestHeader(String name, String value) {
        if (null == value) {
            requestHeaders.remove(name);
        } else {
            requestHeaders.put(name, value);
        }
    }

    /**
     * This is the live map, not a copy: changes made through it take effect at once and skip the
     * null-removes rule of setRequestHeader.
     */
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Adds the passport cookie to the Cookie header.
     */
    public void setPassportCookie(String passport) {
        // Each call appends, so an earlier cam_passport entry stays in the header. For example,
        // Cookie "a=1" and passport "p" give "a=1; cam_passport=p".
        String cookie = PASSPORT_COOKIE + "=" + passport;
        String cookies = requestHeaders.get("Cookie");
        setRequestHeader("Cookie", null == cookies || cookies.isEmpty() ? cookie : cookies + "; " + cookie);
    }

    /**
     * @return scheme://host:port that relative URLs are resolved against, or null
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
