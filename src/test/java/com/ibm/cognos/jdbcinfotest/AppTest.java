package com.ibm.cognos.jdbcinfotest;

import com.ibm.cognos.jdbcinfo.App;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Runs the jdbcinfo tool as a user does, against an embedded H2 database, through the adaptor
 * connection factory. (The test stays out of the package com.ibm.cognos.jdbcinfo: App finds its
 * actions by listing the first directory of that package on the class path.)
 */
class AppTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the JVM runs, so the connection
     * App opens sees the table created here.
     */
    private static final String URL = "jdbc:h2:mem:jdbcinfo;DB_CLOSE_DELAY=-1";

    @Test
    void listsTablesThroughTheAdaptor() throws Throwable {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
             Statement s = c.createStatement()) {
            s.execute("CREATE TABLE PERSONS (ID INT PRIMARY KEY, NAME VARCHAR(40))");

            PrintStream out = System.out;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // App prints its report to System.out, so the stream is captured and restored in
            // finally.
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            try {
                App.main(new String[] {"-d", "org.h2.Driver", "-U", URL, "-u", "sa", "-p", "", "-junit",
                    "SubType", "FactoryNames", "Tables", "-NULL-", "PUBLIC", "%", "TABLE"});
            } finally {
                System.setOut(out);
            }
            String printed = buffer.toString(StandardCharsets.UTF_8);
            // The captured output is echoed to the real stdout so it shows up in the test log.
            out.print(printed);

            assertTrue(printed.contains("* connected via BaseConnectionAdaptor"), printed);
            assertTrue(printed.contains("subType : H2"), printed);
            assertTrue(printed.contains("Factory name 'com.ibm.cognos.jdbc.adaptor.h2.H2ConnectionAdaptor'"), printed);
            // H2 stores the unquoted table name in upper case.
            assertTrue(printed.contains("PERSONS"), printed);
        }
    }
}
