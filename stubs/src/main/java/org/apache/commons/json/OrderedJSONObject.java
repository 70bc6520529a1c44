// Stand-in for org.apache.commons.json.OrderedJSONObject (not served by Maven Central): a
// JSONObject whose keys, also those of the objects parsed inside it, keep their insertion order.
package org.apache.commons.json;

import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class OrderedJSONObject extends JSONObject {

    private static final long serialVersionUID = 1L;

    public OrderedJSONObject() {
    }

    public OrderedJSONObject(String str) throws JSONException {
        super(str);
    }

    public OrderedJSONObject(Reader reader) throws JSONException {
        super(reader);
    }

    public OrderedJSONObject(InputStream is) throws JSONException {
        super(is);
    }

    public OrderedJSONObject(Map map) throws JSONException {
        super(map);
    }

    /** The keys in the order they were put. */
    public Iterator getOrder() {
        return keySet().iterator();
    }
}
