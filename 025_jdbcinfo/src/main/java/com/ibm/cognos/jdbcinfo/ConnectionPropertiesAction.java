/*
 * Lists the connection properties the driver publishes for the configured URL and credentials, one
 * block per property with its name, description, required flag, current value and allowed choices.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.DriverPropertyInfo;

public class ConnectionPropertiesAction extends Action {
    public void go(App app) throws Exception {
        // getPropertyInfo is asked of the Driver directly, so this action needs no open
        // connection.
        DriverPropertyInfo[] dpiList = app.getDriver().getPropertyInfo(app.getURL(),app.getCredentials());
        if (dpiList == null) {
            System.out.println("Driver does not supply DriverPropertyInfo");
        } else {
            System.out.printf("Driver publishes %d properties.%n",dpiList.length);
            for (DriverPropertyInfo dpi: dpiList) {
                Boolean required = dpi.required;
                System.out.printf("%nProperty name: %s%n",dpi.name);
                System.out.printf("Property description: %s%n",dpi.description);
                System.out.printf("Required: %s%n",required.toString());
                System.out.printf("Current Value: %s%n",dpi.value);
                String[] choices = dpi.choices;
                // A null choices array means the property accepts any value, reported as free
                // form.
                if (choices != null) {
                    System.out.printf("Choices:%n");
                    for (String choice: dpi.choices) {
                        System.out.printf("    %s%n",choice);
                    }
                } else {
                    System.out.printf("Free form value%n");
                }
            }
        }
    }
}
