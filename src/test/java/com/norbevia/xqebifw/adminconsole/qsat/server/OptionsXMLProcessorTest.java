package com.norbevia.xqebifw.adminconsole.qsat.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The task options of a query service administration task, read as the task page reads its
 * decoded "ui.options" request parameter: the enabled option names the task, and the string-array
 * option carries data source, catalog and cube, URL-encoded and XML-escaped.
 */
class OptionsXMLProcessorTest
{
    /**
     * Prefix of the option names the processor recognises.
     */
    private static final String ENUM = "http://developer.norbevia.com/ceba/constants/queryTaskOptionEnum#";

    /**
     * The items go into the XML as given, so callers pass them already XML-escaped or URL-encoded.
     * The first boolean option is always disabled and the second, named by task, enabled.
     */
    private static String options(String task, String... items)
    {
        StringBuilder values = new StringBuilder();
        for (String item : items) {
            values.append("<item xsi:type=\"xsd:string\">").append(item).append("</item>");
        }
        return "<options xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"bus:optionArrayProp\">"
            + "<value xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xsi:type=\"SOAP-ENC:Array\">"
            + "<item xsi:type=\"bus:genericOptionBoolean\"><name xsi:type=\"xsd:string\">" + ENUM + "clearCache</name>"
            + "<value xsi:type=\"xsd:boolean\">false</value></item>"
            + "<item xsi:type=\"bus:genericOptionBoolean\"><name xsi:type=\"xsd:string\">" + task + "</name>"
            + "<value xsi:type=\"xsd:boolean\">true</value></item>"
            + "<item xsi:type=\"bus:genericOptionStringArray\"><name xsi:type=\"xsd:string\">" + ENUM + "clearCacheContext</name>"
            + "<value xsi:type=\"SOAP-ENC:Array\">" + values + "</value></item>"
            + "<item xsi:type=\"cm:monitorOptionGUID\"><name xsi:type=\"xsd:string\">dispatcherID</name>"
            + "<value xsi:type=\"xsd:string\">disp-1</value></item>"
            + "</value></options>";
    }

    @Test
    void readsACacheTaskAsTheTaskPageDoes()
    {
        // the parameters as the page writes them: XML-escaped, then URL-encoded ("%26amp%3B" is "&amp;")
        OptionsXMLProcessor p = new OptionsXMLProcessor();
        // Values are separated by "/" in quotes. "+" decodes to a space, "%2F" to a "/" inside the
        // cube, and "%26amp%3B" to "&amp;", then "&".
        p.initializeInputOptionsXML(options(ENUM + "DumpCacheState",
            "Sales%26amp%3BMarketing\"/\"Cat+1\"/\"Cube%2FA\"/\"ESSBASE"));
        assertEquals("ESSBASE", p.getDatasourceType());
        assertEquals("Sales&Marketing\"/\"Cat 1\"/\"Cube/A\"/\"ESSBASE", p.getInputTaskParameters());
        // the first boolean option is not enabled; the enabled one names the task
        assertEquals("Write cache state", p.getInputTaskType());
        assertEquals("Sales&Marketing", p.getInputElement("DataSources"));
        assertEquals("Cat 1", p.getInputElement("Catalogs"));
        // the marker after the last delimiter is left off the cube
        assertEquals("Cube/A", p.getInputElement("Cubes"));
        assertEquals("disp-1", p.getROLAPDispatcher());

        // a DMR task ends with its package
        p.initializeInputOptionsXML(options(ENUM + "clearCache", "gosales\"/\"pkg\"/\"DMR"));
        assertEquals("DMR", p.getDatasourceType());
        // The result is unused; it is called, as above, before the task type and elements are
        // read.
        p.getInputTaskParameters();
        assertEquals("Clear cache", p.getInputTaskType());
        assertEquals("pkg", p.getInputElement("Package"));
    }

    @Test
    void readsACubeOperationAndWritesTheOptionsBack()
    {
        OptionsXMLProcessor p = new OptionsXMLProcessor();
        // One item is URL-encoded and one XML-escaped; both come back as plain text.
        p.initializeInputOptionsXML(options("someOtherTask", "cube%20one", "cube&amp;two"));
        // a task that is neither a cache task nor a known cube operation is a LOLAP task
        assertEquals("LOLAP", p.getDatasourceType());
        assertArrayEquals(new String[] { "cube one", "cube&two" }, p.getROLAPCubes());

        // the options the page saves for a clear-cache task parse back to the same task and values
        String written = p.initializeOutputOptionsXML(ENUM + "clearCache",
            OptionsXMLProcessor.xmlEncode("ds<1>\"/\"cat'\"/\"cube"));
        // The values were XML-escaped with xmlEncode first, so "<", ">" and the apostrophe come
        // back unchanged.
        OptionsXMLProcessor back = new OptionsXMLProcessor();
        back.initializeInputOptionsXML(written);
        back.getInputTaskParameters();
        assertEquals("Clear cache", back.getInputTaskType());
        assertEquals("ds<1>", back.getInputElement("DataSources"));
        assertEquals("cat'", back.getInputElement("Catalogs"));
        assertEquals("cube", back.getInputElement("Cubes"));
    }

    /**
     * The processor's self-check run from its main in its own JVM, from an installation's bin folder
     * whose configuration turns the JMX server of the XQE logging off: it prints the task type,
     * data source, catalog and cube of its sample, and ends.
     */
    @Test
    void mainPrintsTheTaskOfItsSample(@TempDir Path home) throws Exception
    {
        // The self-check runs from bin and finds its configuration beside it.
        Path bin = Files.createDirectories(home.resolve("bin"));
        Files.writeString(Files.createDirectories(home.resolve("configuration")).resolve("xqe.config.custom.xml"),
            "<configuration><XQEMBeanServer>false</XQEMBeanServer></configuration>");
        Path out = home.resolve("out.txt");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), OptionsXMLProcessor.class.getName())
            .directory(bin.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try {
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), Files.readString(out));
        }
        finally {
            // Kills a process still running after the wait; after a normal exit it has no effect.
            p.destroyForcibly();
        }
        assertEquals(0, p.exitValue());
        // Matched with both newlines, so that line holds exactly this text.
        assertTrue(Files.readString(out, StandardCharsets.UTF_8).contains("\nClear cacheABC\n"), Files.readString(out));
    }
}
