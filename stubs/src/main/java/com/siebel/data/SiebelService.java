// Stand-in for the Siebel Java Data Bean (com.siebel.data), which is not served by Maven Central:
// only the members the Siebel data source calls, over the in-memory server of
// InMemorySiebelServer, since a Siebel object manager cannot run here.
package com.siebel.data;

/** A business service of the server: its methods fill the output property set from the input. */
public class SiebelService {

    /** A business service method as the in-memory server runs it. */
    public interface Method {
        boolean invoke(SiebelPropertySet input, SiebelPropertySet output) throws SiebelException;
    }

    private final InMemorySiebelServer.Service service;

    SiebelService(InMemorySiebelServer.Service service) {
        this.service = service;
    }

    public boolean invokeMethod(String methodName, SiebelPropertySet input, SiebelPropertySet output)
            throws SiebelException {
        Method m = service.methods.get(methodName);
        if (m == null) {
            throw new SiebelException(4300, "Method " + methodName + " is not supported by the service");
        }
        return m.invoke(input, output);
    }

    public void release() {
    }
}
