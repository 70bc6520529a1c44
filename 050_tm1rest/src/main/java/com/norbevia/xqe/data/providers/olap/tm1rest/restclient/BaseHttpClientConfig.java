/*
 * Keeps the headers for a REST request in a map keyed by the lower-cased header name, so lookups
 * ignore case while each stored header keeps the spelling it was set with. Cookies live in one
 * cookie header. getCookies parses that header into a list, setCookies writes a list back as one
 * value, and setCookie reads, edits and rewrites the list. Two static header groups hold only
 * header names, the hop-by-hop ones and ones to skip, each with a null value.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

/**
 * The basic http client config used as part of the rest request. Holds the request
 * headers and the cookies sent with them.
 */
public class BaseHttpClientConfig {
    /**
     * Kept in lower case because it is also the map key that setRequestHeader produces for
     * "Cookie" written in any case.
     */
    private static final String COOKIE = "cookie";
    /**
     * Setting "Accept" and then "ACCEPT" leaves one entry, keyed "accept", that carries the later
     * name and value.
     */
    protected Map<String, Header> requestHeaders = new HashMap<String, Header>();
    protected static final HeaderGroup HOPBYHOPHEADERS;
    protected static final HeaderGroup IGNOREREQUESTHEADERS;
    static {
        // initialize HOPBYHOPHEADERS
        HOPBYHOPHEADERS = new HeaderGroup();
        String[] headers = new String[] {"Connection", "Keep-Alive", "Proxy-Authenticate",
                "Proxy-Authorization", "TE", "Trailers", "Transfer-Encoding",
                "Upgrade" };
        
        for (String header : headers) {
            // Values are null, so these groups carry header names only.
            HOPBYHOPHEADERS.addHeader(new BasicHeader(header, null));
        }
        
        // initialize IGNOREREQUESTHEADERS
        IGNOREREQUESTHEADERS = new HeaderGroup();
        headers = new String[] {"Content-Length", "Content-Type",
                "Accept-Encoding", "Host", "Referer", "Pragma",
                "X-Requested-With", "Cache-Control",
                "User-Agent",
                // proxy forwarding headers
                "X-Forwarded-For", "X-Forwarded-Host", "X-Forwarded-Proto", "Forwarded"
        };
        
        for (String header : headers) {
            IGNOREREQUESTHEADERS.addHeader(new BasicHeader(header, null));
        }
    }
    
    public void setRequestHeader(String headerName, String headerValue) {
        if (headerValue == null) {
            requestHeaders.remove(headerName.toLowerCase());
        }
        else {
            requestHeaders.put(headerName.toLowerCase(), new BasicHeader(headerName, headerValue));
        }
    }
    
    public void clearRequestHeaders() {
        requestHeaders.clear();
    }

    public Collection<Header> getRequestHeaders() {
        // Returns the map's live values view, so later set or clear calls show through it.
        return requestHeaders.values();
    }
    
    public Header getRequestHeader(String headerName) {
        return requestHeaders.get(headerName.toLowerCase());
    }
    
    public List<HttpCookie> getCookies() {
        Header cookieHeader = getRequestHeader(COOKIE);
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        if (cookieHeader != null && cookieHeader.getValue() != null && !cookieHeader.getValue().isEmpty()) {
            // Each segment between semicolons is parsed on its own, and only the first parsed
            // cookie is kept, e.g. "a=1; b=2" gives cookies a and b.
            String[] cookieStrings = cookieHeader.getValue().split(";");
            for (String cookieString : cookieStrings) {
                HttpCookie cookie = HttpCookie.parse(cookieString).get(0);
                cookies.add(cookie);
            }
        }
        return cookies;
    }
    
    public void setCookies(List<HttpCookie> cookies) {
        StringBuilder cookieHeaderValue = new StringBuilder();
        if (cookies != null) {
            for (Iterator<HttpCookie> cookieListIterator = cookies.iterator(); cookieListIterator.hasNext();) {
                cookieHeaderValue.append(cookieListIterator.next().toString()); //$NON-NLS-1$
                if (cookieListIterator.hasNext()) {
                    cookieHeaderValue.append("; "); //$NON-NLS-1$
                }
            }
        }
        // An empty or null list still stores the header with an empty value, which getCookies
        // reads back as no cookies.
        setRequestHeader(COOKIE, cookieHeaderValue.toString());
    }
    
    public void setCookie(HttpCookie newCookie) {
        List<HttpCookie> cookies = getCookies();
        for (HttpCookie cookie : cookies) {
            // Cookies are matched by name only, and an equal value returns without rewriting the
            // header.
            if (newCookie.getName().equals(cookie.getName())) {
                if (cookie.getValue().equals(newCookie.getValue())) {
                    return;
                }
                cookies.remove(cookie);
                // The loop stops right after the removal, so the changed list is not iterated any
                // further.
                break;
            }
        }
        // A null value with a matching name therefore deletes that cookie, e.g. a null "a" on
        // "a=1; b=2" leaves "b=2".
        if (newCookie.getValue() != null) {
            cookies.add(newCookie);
        }
        setCookies(cookies);
    }
}
