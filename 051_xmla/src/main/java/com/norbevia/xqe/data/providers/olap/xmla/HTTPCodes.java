/*
 * Classifies an HTTP status code into the informational, success, client-error or server-error
 * band by inclusive range checks on constants derived from HttpURLConnection.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import java.net.HttpURLConnection;

/**
 * The HTTPCodes class stores the different HTTP statuses that can be sent and
 * received when making an open connection in the HTTP protocol.
 */
public final class HTTPCodes {
    public static final int INFORMATIONAL_START = 100;
    /**
     * Each band ends one below the next band's start, here 200 - 1 = 199, so the bands from 100 to
     * 599 neither overlap nor leave gaps.
     */
    public static final int INFORMATIONAL_END = (HttpURLConnection.HTTP_OK - 1);

    public static final int SUCCESS_START = HttpURLConnection.HTTP_OK;
    public static final int SUCCESS_END = (HttpURLConnection.HTTP_MULT_CHOICE - 1);

    public static final int MULTIPLE_CHOICES_START = HttpURLConnection.HTTP_MULT_CHOICE;
    public static final int MULTIPLE_CHOICES_END = (HttpURLConnection.HTTP_BAD_REQUEST - 1);

    public static final int BAD_REQUEST_START = HttpURLConnection.HTTP_BAD_REQUEST;
    public static final int BAD_REQUEST_UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int BAD_REQUEST_FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int BAD_REQUEST_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int BAD_REQUEST_METHOD_NOT_ALLOWED = HttpURLConnection.HTTP_BAD_METHOD;
    /**
     * 500 - 1 gives 499, so every 4xx code, not only the named ones above, falls in this band.
     */
    public static final int BAD_REQUEST_END = (HttpURLConnection.HTTP_INTERNAL_ERROR - 1);

    public static final int SERVER_ERROR_START = HttpURLConnection.HTTP_INTERNAL_ERROR;
    public static final int SERVER_ERROR_INTERNAL = HttpURLConnection.HTTP_INTERNAL_ERROR;
    /**
     * Codes outside 100..599, such as 0 or 600, make every test method return false.
     */
    public static final int SERVER_ERROR_END = 599;

    public static boolean testInformationalStatus(int statusCode)
    {
        return statusCode >= INFORMATIONAL_START && statusCode <= INFORMATIONAL_END;
    }

    public static boolean testSuccessStatus(int statusCode)
    {
        return statusCode >= SUCCESS_START && statusCode <= SUCCESS_END;
    }

    public static boolean testBadRequestStatus(int statusCode)
    {
        // Both bounds are inclusive, so for example 404 returns true while 500 returns false.
        return statusCode >= BAD_REQUEST_START && statusCode <= BAD_REQUEST_END;
    }

    public static boolean testServerErrorStatus(int statusCode)
    {
        return statusCode >= SERVER_ERROR_START && statusCode <= SERVER_ERROR_END;
    }

    // constants only --> hide constructor
    private HTTPCodes()
    {
        // not used
    }
}
