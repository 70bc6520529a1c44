package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.standin.contentmanager.ContentManagerStandIn;
import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;

/**
 * A dynamic cube admin command sent to DQServer started as the BI bus starts it: the server asks
 * the content manager (a stand-in on loopback, the installation's internal dispatcher) for the
 * session user's capabilities before it runs the command.
 */
class ROLAPCubeAdminCommandTest
{
    @TempDir
    static Path dir;

    static ContentManagerStandIn contentManager;
    static BIBusParentProcess parent;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(ROLAPCubeAdminCommandTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        contentManager = new ContentManagerStandIn(false);
        File home = dir.resolve("home").toFile();
        new File(home, "configuration").mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(), "<cubeserver/>");
        Files.writeString(dir.resolve("home/configuration/startup.xml"), "<configuration><internalDispatcher><value>"
                + contentManager.getDispatcherURL() + "</value></internalDispatcher></configuration>");
        // This installation has no compute (Flint) server.
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"),
                "<configuration><queryExecution><flintServer enabled='false'/></queryExecution></configuration>");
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
        if (contentManager != null)
        {
            contentManager.close();
        }
    }

    /**
     * A getCubeState command of the parent's session, whose header's capability cache names the
     * server administration tool; the content manager gives the session's user the capabilities.
     */
    static String getCubeState(String... userCapabilities) throws Exception
    {
        BIBusEnvelope envelope = parent.envelope();
        contentManager.addSession(envelope.getPassportID(), userCapabilities);
        // the bus's conversation, under which the answer is also kept for a later wait
        envelope.setConversationContextID(UUID.randomUUID().toString());
        envelope.getBIBusHeader().addElement("userCapabilityCache").addElement("item").setText("canUseServerAdministrationTool");
        Element command = envelope.getBody().addElement("getCubeState");
        command.addElement("options");
        command.addElement("cubeNames");
        return parent.send(envelope);
    }

    @Test
    void answersTheStateOfTheCubes() throws Exception
    {
        String answer = getCubeState("canUseServerAdministrationTool");
        assertFalse(answer.contains("Fault"), answer);
        // No cube is configured here: the reply is complete and holds no cube's state.
        assertTrue(answer.contains(":getCubeStateResponse") && answer.contains("<result xsi:type=\"bus:asynchReply\"><bus:status"
                + " xsi:type=\"bus:asynchReplyStatusEnum\">conversationComplete</bus:status></result>"), answer);
    }

    /** The header's cache is not enough: the content manager must grant the capability. */
    @Test
    void refusesAUserTheContentManagerGrantsNoCapability() throws Exception
    {
        String answer = getCubeState();
        assertTrue(answer.contains(XQEMessages.getMessage(XQEMessageKeys.ROL_CubeAdminCommandCapabilitiesDoNotExist, Locale.ENGLISH,
                "getCubeState", "[]", "canUseDataSourcesTool, canUseServerAdministrationTool")), answer);
    }
}
