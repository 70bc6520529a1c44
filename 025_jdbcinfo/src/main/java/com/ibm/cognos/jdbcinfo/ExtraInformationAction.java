/*
 * Prints each key and value from the adaptor connection's getExtraInformation map, with a null
 * value shown as an empty string.
 */
package com.ibm.cognos.jdbcinfo;

import com.ibm.cognos.jdbc.adaptor.BaseConnectionAdaptor;

import java.util.Map;

public class ExtraInformationAction extends Action {
    public void go(App app) throws Exception {
        System.out.printf("calling getExtraInformation()%n");
        try {
            // A plain driver connection fails this cast; that, like any error from getConnection,
            // is caught below and reported as not an adaptor.
            BaseConnectionAdaptor   connection = (BaseConnectionAdaptor) app.getConnection();
            Map<String, Object>     info = connection.getExtraInformation();

            for (String key : info.keySet()){
                // Avoid NullPointerException
                Object value = info.get(key);
                System.out.printf("%s : %s%n",key, value == null ? "" : value.toString());
            }
        } catch (Throwable t) {
            System.out.println("Not an adaptor. Extra information not available");
        }
    }
}
