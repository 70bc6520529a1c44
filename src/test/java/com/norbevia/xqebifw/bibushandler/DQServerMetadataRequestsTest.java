package com.norbevia.xqebifw.bibushandler;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * The metadata (MA), modelling (FM) validation, aggregate advisor and detail query requests, sent to
 * DQServer started as the BI bus starts it (the parent process stand-in).
 */
class DQServerMetadataRequestsTest
{
    @TempDir
    static Path dir;

    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        // Skips, rather than fails, when the query service's configuration is not on the class
        // path.
        assumeTrue(DQServerMetadataRequestsTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        File home = dir.resolve("home").toFile();
        // The home holds only the driver configuration. These requests use no database connection
        // definitions.
        home.mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(),
                "<cubeserver><JDBCDriver ENABLED=\"true\" CLASSNAME=\"org.h2.Driver\"/></cubeserver>");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
    }

    @AfterAll
    static void stop()
    {
        // Null when the assumption skipped start or the process failed to start.
        if (parent != null)
        {
            parent.close();
        }
    }

    /** Sends a request in a query service session and returns the whole answer. */
    static String send(Element request) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        envelope.getBody().add(request);
        // Every request here uses session "s1", each asking for it to be created.
        envelope.getBody().addElement("queryServiceSessionContext").addAttribute("id", "s1").addAttribute("create", "true");
        return parent.send(envelope);
    }

    /** The detail queries of a master dataset the server doesn't hold: the request is refused. */
    @Test
    void refusesTheDetailQueriesOfAnUnknownMasterDataset() throws Exception
    {
        Element request = DocumentHelper.createElement("getDetailQueries");
        request.addElement("masterDataset").addAttribute("masterDatasetId", "no-such-dataset");
        String answer = send(request);
        assertTrue(answer.contains("Fault"), answer);
        // The expected text is taken from the message catalog in English, so the test follows
        // changes to the message.
        assertTrue(answer.contains(XQEMessages.getMessage(XQEMessageKeys.EXE_MissingMasterDataset, Locale.ENGLISH)), answer);
    }

    /**
     * A metadata request on a model read from a file: the query subjects of its namespace, with their
     * names, come back as an attachment.
     */
    @Test
    void answersTheQuerySubjectsOfAModel() throws Exception
    {
        Path model = dir.resolve("model.xml");
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>sales</name><cmDataSource>sales</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name><querySubject><name locale='en'>Raise</name>"
                + "</querySubject></namespace></project>");
        Element request = DocumentHelper.createElement("Metadata");
        Element properties = request.addElement("Metadata").addElement("Properties");
        // Asks for the namespaces, their query subjects and the name of each.
        for (String property : new String[] {"./namespace", "./querySubject", "./@name"})
        {
            properties.addElement("Property").addAttribute("name", property);
        }
        // The data source value is the model file's path, so the model is read from that file.
        request.addElement("connection").addElement("dataSource").addAttribute("value", model.toString());
        String answer = send(request);
        assertTrue(answer.contains("<ResponseRoot><folder name=\"sales\"><querySubject name=\"Raise\"/></folder>"), answer);
    }

    /** The recommendations of an aggregate advisor never started in the user's session: none is there. */
    @Test
    void findsNoAggregateAdvisorInANewSession() throws Exception
    {
        // Built without a query service session; the user's session is named in the CAM header.
        // "u1" has never started an advisor.
        BIBusEnvelope envelope = parent.envelope();
        envelope.getCAM().addElement("userSessionID").setText("u1");
        envelope.getBody().addElement("getAggregateAdvisorRecommendations");
        String answer = parent.send(envelope);
        // Even with no advisor, the state is COMPLETED and the reply carries the not-exists
        // message.
        assertTrue(answer.contains("<aggregateAdvisorRecommendationsReply><state>COMPLETED</state>"), answer);
        assertTrue(answer.contains(XQEMessages.getMessage(XQEMessageKeys.ROL_AdvisorNotExists, Locale.ENGLISH)), answer);
    }

    /** Modelling's validation of standalone expressions: each comes back marked with or without an error. */
    @Test
    void validatesStandaloneExpressions() throws Exception
    {
        Element request = DocumentHelper.createElement("validateV5");
        Element expressions = request.addElement("expressions");
        expressions.addElement("standaloneExpression").addAttribute("id", "good").setText("1 + 2");
        // An operator with no right operand, so this one must be marked with an error.
        expressions.addElement("standaloneExpression").addAttribute("id", "bad").setText("1 + ");
        String answer = send(request);
        assertTrue(answer.contains("<standaloneExpression id=\"good\" hasError=\"false\"/>"), answer);
        assertTrue(answer.contains("<standaloneExpression id=\"bad\" hasError=\"true\"><error>"), answer);
    }

    /**
     * The function list of a model, asked in the MA request GenerateFunctionList builds for the
     * Moser "getFunctionList" command: the function groups, named, with their functions come back.
     */
    @Test
    void answersTheFunctionListOfAModel() throws Exception
    {
        // A folder of its own, so this model does not overwrite the one another test writes to
        // model.xml in the shared folder.
        Path model = dir.resolve("functions/model.xml");
        Files.createDirectories(model.getParent());
        Files.writeString(model, "<project><name>sales</name><locales><locale>en</locale></locales><defaultLocale>en</defaultLocale>"
                + "<dataSources><dataSource><name>sales</name><cmDataSource>sales</cmDataSource><queryType>relational</queryType>"
                + "</dataSource></dataSources><namespace><name locale='en'>sales</name></namespace></project>");
        Element request = DocumentHelper.createElement("Metadata");
        Element properties = request.addElement("Functions").addAttribute("authoringLocale", "en").addElement("Properties");
        for (String property : new String[] {"./group", "group/@", "group/@id", "./function", "function/@id", "function/@name",
                "function/@qosLevel"})
        {
            properties.addElement("Property").addAttribute("name", property);
        }
        request.addElement("connection").addElement("dataSource").addAttribute("value", model.toString());
        String answer = send(request);
        // The root group has an empty name and id "/". Common functions and then string functions
        // are nested inside it.
        assertTrue(answer.contains("<functionsRoot><group name=\"\" id=\"/\"><group name=\"Common functions\" id=\"common\">"
                + "<group name=\"String functions\" id=\"common.string\"><function id=\"char_length\" name=\"char_length\" qosLevel=\"OK\"/>"),
                answer);
    }
}
