/*
 * Before each test, fills an in-process content manager with an admin account, the ROLAP data
 * source "sales" whose model holds CUBE_MODEL, and a model view carrying a group's read policy; it
 * is closed after each test. run starts ROLAPSecurityTool in a child JVM with this JVM's class
 * path, pointed at the content manager's dispatcher URL with the admin login and data source,
 * waits up to 60 seconds and returns the combined output. The tests export the security to XML,
 * import edited or invalid files, and export again to see what the content manager now holds. A
 * command counts as successful when its output holds the localized success message.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * The ROLAP security tool run from its command line in its own JVM against the content manager (a
 * stand-in on loopback) holding the ROLAP data source "sales": its model, whose cube model has the
 * security view "Tea buyers", and that view's model view with the policy of a group.
 */
class ROLAPSecurityToolTest
{
    @TempDir
    Path dir;

    /**
     * Looked up through the message catalog in the product locale, so the check does not depend on
     * the language of the messages.
     */
    static final String SUCCEEDED = XQEMessages.getMessage(XQEMessageKeys.ROL_SecToolCommandSucceed, XQEMessages.getCurrProductLocale());

    /**
     * A new one is created before each test, so no test sees another test's imports.
     */
    ContentManagerStandIn contentManager;

    /**
     * A Product hierarchy with the rule TeaOnly, which grants only the member Tea, and a cube
     * sales whose security view "Tea buyers" refers to that rule; the exports are checked against
     * these names.
     */
    static final String CUBE_MODEL = "<olap:metadata xmlns:olap='http://www.ibm.com/olap' version='1'><mdSchema name='Sales' defaultLocale='en-us'>"
                + "<cubeModel name='Common'><modelPath>/content/package[@name='sales']/model[@name='model']</modelPath>"
                + "<dimension name='Product' type='regular'><attribute name='Name'><queryItem refObject='[sales].[PRODUCT].[NAME]'/></attribute>"
                + "<level name='Product'><levelKeyRef name='Name'/><captionAttributeRef name='Name'/></level>"
                + "<hierarchy name='Product' type='balanced' deployment='levels' hasAllLevel='yes'><levelRef name='Product'/>"
                + "<securityRules><rule name='TeaOnly' type='basic' securityType='member'><grant all='false' scope='self'>"
                + "[Product].[Product].[All].[Tea]</grant></rule></securityRules></hierarchy></dimension>"
                + "<facts name='Measures'><measure name='Amount' visible='true'><queryItem refObject='[sales].[SALES].[AMOUNT]'/>"
                + "<aggregation function='sum'/></measure></facts>"
                + "<cube name='sales'><cubeDimensionRef name='Product' category='public'><hierarchyRef name='Product'/>"
                + "<defaultHierarchyRef name='Product'/></cubeDimensionRef><cubeFacts><measureRef name='Amount'/>"
                + "<defaultMeasureRef name='Amount'/></cubeFacts><security><views><view name='Tea buyers'>"
                + "<securityDimensionRef name='Product' category='public'><securityHierarchyRef name='Product' dimensionName='Product'"
                + " dimensionCategory='public'><ruleRef name='TeaOnly'/></securityHierarchyRef></securityDimensionRef></view></views>"
                + "</security></cube></cubeModel></mdSchema></olap:metadata>";

    @BeforeEach
    void dataSource() throws Exception
    {
        contentManager = new ContentManagerStandIn(false);
        // Matches the -n, -u and -p arguments that run passes to the tool.
        contentManager.addAccount("LDAP", "admin", "pw");
        // The inner call adds the data source under the root search path, and the outer call adds
        // its model. CUBE_MODEL is escaped once to become the text of the ROLAPSource property,
        // and the whole rolapModel is escaped again to become the string value of the model
        // property.
        String model = contentManager.addObject(contentManager.addObject("CAMID(\":\")", "rolapDataSource", "sales"), "model", "1",
                "<model xsi:type=\"bus:anyTypeMIMEProp\"><value xsi:type=\"xsd:string\">"
                + escape("<rolapModel><property name=\"ROLAPSource\">" + escape(CUBE_MODEL) + "</property></rolapModel>") + "</value></model>");
        // The view is named after the security view in CUBE_MODEL, and its single policy grants
        // read to the group CAMID("LDAP:g:buyers"), whose quotes are written as &quot; entities.
        contentManager.addObject(model, "modelView", "Tea buyers", "<policies xsi:type=\"bus:policyArrayProp\"><value xsi:type=\"soapenc:Array\">"
                + "<item xsi:type=\"bus:policy\"><securityObject xsi:type=\"bus:group\"><searchPath xsi:type=\"bus:stringProp\">"
                + "<value xsi:type=\"xsd:string\">CAMID(&quot;LDAP:g:buyers&quot;)</value></searchPath></securityObject>"
                + "<permissions xsi:type=\"soapenc:Array\"><item xsi:type=\"bus:permission\"><name xsi:type=\"xsd:string\">read</name>"
                + "<access xsi:type=\"bus:accessEnum\">grant</access></item></permissions></item></value></policies>");
    }

    @AfterEach
    void stop()
    {
        contentManager.close();
    }

    static String escape(String xml)
    {
        // The ampersand is replaced first, so the ampersands brought in by the later replacements
        // are not escaped again: "<" becomes "&lt;", not "&amp;lt;".
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Runs the tool's main as the admin user in its own JVM, from an installation's bin folder whose
     * configuration turns the JMX server of the XQE logging off (else the tool does not end), and
     * returns what it printed.
     */
    String run(String... args) throws Exception
    {
        // The child JVM runs from home/bin, and the custom configuration sits in
        // home/configuration beside it.
        Path bin = Files.createDirectories(dir.resolve("home/bin"));
        Files.writeString(Files.createDirectories(dir.resolve("home/configuration")).resolve("xqe.config.custom.xml"),
                "<configuration><XQEMBeanServer>false</XQEMBeanServer></configuration>");
        // Uses the java executable and class path of the running JVM. The fixed arguments come
        // first and the test's own arguments are appended after them, so in the last test "-ds
        // stores" follows "-ds sales".
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ROLAPSecurityTool.class.getName(), "-dp", contentManager.getDispatcherURL(),
                "-u", "admin", "-p", "pw", "-n", "LDAP", "-ds", "sales"));
        cmd.addAll(List.of(args));
        Path out = dir.resolve("out.txt");
        // Standard error is merged into standard output, and both go to out.txt, which run reads
        // back.
        Process p = new ProcessBuilder(cmd).directory(bin.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try
        {
            // waitFor returns false on timeout, and the output printed so far then becomes the
            // failure message.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), Files.readString(out, StandardCharsets.UTF_8));
        }
        finally
        {
            // Kills the child whether or not it ended, so a hung tool does not outlive the call.
            p.destroyForcibly();
        }
        return Files.readString(out, StandardCharsets.UTF_8);
    }

    /** The security exported, then another view imported in its place: the next export shows it. */
    @Test
    void exportsAndImportsTheSecurityOfADataSource() throws Exception
    {
        Path file = dir.resolve("security.xml");
        assertTrue(run("-e", file.toString()).contains(SUCCEEDED));
        String exported = Files.readString(file);
        // The export adds dimension and hierarchy attributes to the rule and writes the group's
        // CAMID with single quotes, type Group and access grant. The whole file is shown if this
        // check fails.
        assertTrue(exported.contains("<view name=\"Tea buyers\">") && exported.contains("<rule name=\"TeaOnly\" type=\"basic\" securityType=\"member\""
                + " dimension=\"Product\" hierarchy=\"Product\">") && exported.contains("[Product].[Product].[All].[Tea]</grant>")
                && exported.contains("<policy securityObject=\"CAMID('LDAP:g:buyers')\" type=\"Group\" access=\"grant\"/>"), exported);

        // "Tea buyers" becomes "Jam buyers" and then "Jam jam", TeaOnly becomes JamOnly, the
        // member [Tea] becomes [Jam], and the group g:buyers becomes g:jam.
        Files.writeString(file, exported.replace("Tea", "Jam").replace("buyers", "jam"));
        assertTrue(run("-i", file.toString()).contains(SUCCEEDED));
        Path after = dir.resolve("after.xml");
        // The output is not checked here; the comparison below covers this export.
        run("-e", after.toString());
        // The new export matches the edited file exactly, so the imported view replaced the old
        // one and was not added beside it.
        assertEquals(exported.replace("Tea", "Jam").replace("buyers", "jam"), Files.readString(after));
    }

    /** A security file the schema refuses is not imported. */
    @Test
    void refusesASecurityFileTheSchemaRefuses() throws Exception
    {
        Path file = dir.resolve("security.xml");
        // A policy of type User, which the tool's schema does not allow among its type values.
        Files.writeString(file, "<rolapSecurity><view name='V'><policy securityObject='CAMID(\"LDAP:u:ann\")' type='User' access='grant'/>"
                + "</view></rolapSecurity>");
        String printed = run("-i", file.toString());
        // The schema validation error must be printed, and the success message must not be.
        assertTrue(printed.contains("cvc-enumeration-valid: Value 'User'") && !printed.contains(SUCCEEDED), printed);
        Path after = dir.resolve("after.xml");
        run("-e", after.toString());
        // The original view is still exported, so nothing from the refused file was written.
        assertTrue(Files.readString(after).contains("<view name=\"Tea buyers\">"));
    }

    /** A model whose ROLAPSource property is written with single quotes is read, and an import into it leaves it whole. */
    @Test
    void keepsAModelWhoseSourcePropertyIsQuotedOtherwise() throws Exception
    {
        // A second data source "stores" whose rolapModel writes the name attribute of ROLAPSource
        // in single quotes.
        contentManager.addObject(contentManager.addObject("CAMID(\":\")", "rolapDataSource", "stores"), "model", "1",
                "<model xsi:type=\"bus:anyTypeMIMEProp\"><value xsi:type=\"xsd:string\">"
                + escape("<rolapModel><property name='ROLAPSource'>" + escape(CUBE_MODEL) + "</property></rolapModel>") + "</value></model>");
        Path file = dir.resolve("security.xml");
        assertTrue(run("-ds", "stores", "-e", file.toString()).contains(SUCCEEDED));
        // The import's output is not checked; the export that follows is compared with the first
        // one instead.
        run("-ds", "stores", "-i", file.toString());
        Path after = dir.resolve("after.xml");
        assertTrue(run("-ds", "stores", "-e", after.toString()).contains(SUCCEEDED));
        // The model is exported the same before and after the import, so the import did not lose
        // or change its source.
        assertEquals(Files.readString(file), Files.readString(after));
    }
}
