/*
 * Casts the App's connection to BaseConnectionAdaptor and prints its sub type, showing null as an
 * empty string. Catching Throwable means any other connection class, or a failed call, prints a
 * notice instead.
 */
package com.ibm.cognos.jdbcinfo;

import com.ibm.cognos.jdbc.adaptor.BaseConnectionAdaptor;

public class SubTypeAction extends Action {
    @Override
    public void go(App app) throws Exception {
        System.out.printf("calling getSubType()%n");
        try {
            BaseConnectionAdaptor connection = (BaseConnectionAdaptor)app.getConnection();
            String info = connection.getSubType();
            System.out.printf("subType : %s%n", info==null ? "" : info);
        } catch (Throwable t) {
            System.out.println("Not an adaptor. Sub type not available");
        }
    }
}
