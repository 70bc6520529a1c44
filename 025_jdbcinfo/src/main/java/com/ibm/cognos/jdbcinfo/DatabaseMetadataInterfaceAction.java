/*
 * Hands the driver's DatabaseMetaData object, with the interface it implements and a Hints object
 * kept per action instance, to InterfaceValidator.validate.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.DatabaseMetaData;

/**
 * Validates the driver's DatabaseMetaData against the DatabaseMetaData interface.
 */
public class DatabaseMetadataInterfaceAction extends Action {
    private InterfaceValidator.Hints hints = new InterfaceValidator.Hints();
    public void go(App app) throws Exception {
        InterfaceValidator.validate(DatabaseMetaData.class, app.getDatabaseMetadata(), hints);
    }
}
