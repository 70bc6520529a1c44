// Stand-in for the Siebel Java Data Bean (com.siebel.data), which is not served by Maven Central:
// only the members the Siebel data source calls, over the in-memory server of
// InMemorySiebelServer, since a Siebel object manager cannot run here.
package com.siebel.data;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** Named string properties passed to and from business service methods. */
public class SiebelPropertySet {
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public String getProperty(String name) {
        return properties.get(name);
    }

    public boolean setProperty(String name, String value) {
        properties.put(name, value);
        return true;
    }

    public Enumeration getPropertyNames() {
        return new Vector<String>(properties.keySet()).elements();
    }
}
