package com.ibm.cognos.jdbcinfo;

import java.lang.reflect.Method;
import java.sql.Connection;

public class ConnectionSchemaAction extends Action {
    public void go(App app) throws Exception {
        // getSchema is looked up reflectively, since not every
        // Connection implementation provides it.
        try {
            // A missing method or any invocation failure, including a null schema on toString,
            // prints the "not supported" message.
            Method m = Connection.class.getMethod("getSchema", (Class[]) null);
            Object o = m.invoke(app.getConnection(), (Object[]) null);
            System.out.printf("current (default) schema: %s%n", o.toString());
        } catch (Throwable T) {
            System.out.println("getSchema not supported");
        }
    }
}
