// Stand-in for org.apache.commons.json.JSONException (the JSON4J API under the Apache Commons
// package; not served by Maven Central): the checked error of the JSON classes beside it.
package org.apache.commons.json;

public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
