/*
 * Builds an H2 database, a BI home folder and a model file in a temporary folder, then starts the
 * BI bus parent process on them once for the class. The tests send validate requests for one query
 * item at a time. One query subject reads a table found once; the other names a table that two
 * schemas hold. The tests check the SQL, the column info and the error text in the XML answers.
 * The whole class is skipped when the query service configuration is missing from the class path.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.parent.BIBusParentProcess;

/**
 * A validate request to DQServer (started as the BI bus starts it) over a model file whose query
 * subjects read tables of an H2 database with "Select * from": the planner reads each table's
 * columns through the metadata framework's modelPhysical source (MFWPhysMDAdaptor, the relational
 * metadata gateway and the vendor rules).
 */
class MFWPhysMDAdaptorTest
{
    /**
     * Static so the database, home and model files outlive each test and stay with the single
     * parent process.
     */
    @TempDir
    static Path dir;

    /**
     * Null when setup was skipped or failed before the process started, which is why stop checks
     * it.
     */
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        // A failed assumption in BeforeAll aborts the class, so every test is reported as skipped
        // rather than failed.
        assumeTrue(MFWPhysMDAdaptorTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        // A file database keeps the tables after this connection is closed, for later connections
        // through the same URL written into nsgeneral.xml.
        String url = "jdbc:h2:file:" + dir.resolve("db/sales").toAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", "pw"); Statement s = c.createStatement())
        {
            // H2 stores unquoted names in upper case, which is why the model refers to ORDERS,
            // CITY and CUSTOMER.
            s.execute("create table orders(id int primary key, customer varchar(20), amount decimal(10,2))");
            s.execute("create table city(id int primary key)");
            // A second CITY table in schema other means the unqualified name CITY matches two
            // tables: one in the default schema and this one.
            s.execute("create schema other");
            s.execute("create table other.city(code char(3))");
        }
        File home = dir.resolve("home").toFile();
        Files.createDirectories(dir.resolve("home/bin"));
        Files.createDirectories(dir.resolve("home/configuration"));
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        // Defines the data source DS with the H2 URL, the driver class and the same sa/pw sign-on
        // used to create the tables; the model's cmDataSource refers to DS by that name.
        Files.writeString(dir.resolve("home/bin/nsgeneral.xml"), "<nsgeneral><directory><database name='DS' connectionString='"
                + ";LOCAL;JDBC;URL=" + url + ";DRIVER_NAME=org.h2.Driver'><connection><signon dbUserId='sa' dbPassword='pw'/>"
                + "</connection></database></directory></nsgeneral>");
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
        // The model's one relational data source, DS, is the source of both query subjects.
        Files.writeString(dir.resolve("model.xml"), "<project><name>sales</name><locales><locale>en</locale></locales>"
                + "<defaultLocale>en</defaultLocale><dataSources><dataSource><name>DS</name><cmDataSource>DS</cmDataSource>"
                + "<queryType>relational</queryType></dataSource></dataSources><namespace><name locale='en'>sales</name>"
                + querySubject("Orders", "ORDERS", "CUSTOMER") + querySubject("Cities", "CITY", "ID") + "</namespace></project>");
        // Started only after every file is written, with this JVM's class path and a 60-second
        // limit.
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
    }

    @AfterAll
    static void stop()
    {
        if (parent != null)
        {
            parent.close();
        }
    }

    /** A query subject reading the whole table, with one (untyped in size) item over one of its columns. */
    static String querySubject(String name, String table, String column)
    {
        // The item's datatype is given as characterLength16 with no size; the first test expects
        // the size read from the column instead.
        return "<querySubject><name locale='en'>" + name + "</name><definition><dbQuery><sources><dataSourceRef>"
                + "[].[dataSources].[DS]</dataSourceRef></sources><sql type='norbevia'>Select * from [DS]." + table
                + "</sql></dbQuery></definition><generateSQL>asView</generateSQL><queryItem><name locale='en'>Item</name>"
                + "<externalName>" + column + "</externalName><usage>attribute</usage><datatype>characterLength16</datatype>"
                + "</queryItem></querySubject>";
    }

    /** Validates a list of one item, in a query service session, for a user who may see detailed errors. */
    static String validate(String item) throws Exception
    {
        // Each call builds a new envelope, so the two validations in the test do not share request
        // content.
        BIBusEnvelope envelope = parent.envelope();
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canReceiveDetailedErrors");
        envelope.getBody().add(DocumentHelper.parseText("<validate><connection/><querySet expressionLocale='en-us'><modelPath>"
                + dir.resolve("model.xml") + "</modelPath><queries><query name='Query1'><source><model/></source>"
                + "<selection autoSummary='false'><dataItem name='Item' aggregate='none'><expression>" + item
                + "</expression></dataItem></selection></query></queries><queryResultDefinitions><queryResultDefinition"
                + " name='Query1.0' refQuery='Query1'><edges><edge name='1'><edgeGroups><edgeGroup><valueSets><valueSet"
                + " name='1'><groupBody name='1_groupBody'><dataItemRef refDataItem='Item'/></groupBody></valueSet></valueSets>"
                + "</edgeGroup></edgeGroups></edge></edges></queryResultDefinition></queryResultDefinitions></querySet></validate>")
                .getRootElement());
        // The session context is added after the validate element; both calls use the id s1 with
        // create=true.
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", "s1").addAttribute("create", "true");
        // Returns the answer as text, which the tests search for fixed strings.
        return parent.send(envelope);
    }

    /**
     * The table is found in the database and its column's type and size (varchar(20)) read from it; a
     * table name two schemas hold is refused as ambiguous.
     */
    @Test
    void readsTheColumnsOfTheTableAQuerySubjectSelects() throws Exception
    {
        String answer = validate("[sales].[Orders].[Item]");
        // The answer is XML, so the quotes in the SQL come back escaped as &quot;. Orders is the
        // query subject used as table alias, and CUSTOMER is the item's column.
        assertTrue(answer.contains("SELECT &quot;Orders&quot;.&quot;CUSTOMER&quot; AS &quot;Item&quot; FROM &quot;ORDERS&quot;"
                + " &quot;Orders&quot;"), answer);
        // Precision 20 is the size of the customer varchar(20) column, replacing the unsized
        // datatype the model gives the item.
        assertTrue(answer.contains("<columnInfo nullsOk=\"true\" dataType=\"45\" precision=\"20\""), answer);

        answer = validate("[sales].[Cities].[Item]");
        // CITY exists in the default schema and in schema other, so the relation is expected to be
        // refused with both texts in the answer.
        assertTrue(answer.contains("PLN_RelationNotFoundWithReason: CITY") && answer.contains("Ambiguous SQL query!"), answer);
    }
}
