/*
 * Runs MacroExpander against a query service that is really started. The configuration is written
 * to a temporary directory and registered before XQEService.initialize, and it is removed again
 * after terminate. Each expansion builds its own RequestEnvironment, has the QueryEngine configure
 * it, and hands the planning environment from QueryPlanner.setupEnvironment to a new
 * MacroExpander. The cases cover string functions, a block with several statements, and a parse
 * error.
 */
package com.norbevia.xqe.ast.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqebifw.bibushandler.CAMCryptoProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Macros in query text expanded as the planner expands them: the query service is started, a
 * request's planning environment is set up, and MacroExpander parses the text, evaluates its
 * #...# blocks and returns the text with their values in place.
 */
class MacroExpanderTest
{
    @TempDir
    static Path config;

    /**
     * A key file path already given as a system property is kept; otherwise the key file goes in
     * the temp directory. The written configuration names CAMCryptoProvider as the crypto
     * provider. All four directories point at that one temp directory.
     */
    @BeforeAll
    static void startService() throws Exception
    {
        if (System.getProperty("cam.crypto.keyfile") == null) {
            System.setProperty("cam.crypto.keyfile", config.resolve("symmetric.key").toString());
        }
        Files.writeString(config.resolve("xqe.config.xml"), "<configuration><DependencyInjection><CryptoProvider name='"
            + CAMCryptoProvider.class.getName() + "'/></DependencyInjection></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        XQEService.initialize();
    }

    /**
     * Undoes the setup in reverse order: the service is terminated first, and only then is its
     * configuration removed.
     */
    @AfterAll
    static void stopService()
    {
        XQEService.terminate();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    /**
     * The first argument to expand is null. The session context ID is set before the engine
     * configures the request.
     */
    private static String expand(String text)
    {
        RequestEnvironment request = new RequestEnvironment();
        request.setSessionContextID("macro-expander-test");
        QueryEngine.getInstance().configureRequestEnvironment(request);
        QueryEngine.getInstance().configureMultiRequestContext(request, null);
        return new MacroExpander().expand(null, QueryPlanner.setupEnvironment(request, false), text);
    }

    @Test
    void expandsTheMacrosInAQuery()
    {
        // The quote made by '''' ends up inside the string, and sq doubles it. toupper('osl')
        // becomes OSL, and sq then quotes it to 'OSL'.
        assertEquals("select * from city where name = 'O''Hara' and code = 'OSL'",
            expand("select * from city where name = #sq('O' + '''' + 'Hara')# and code = #sq(toupper('osl'))#"));
        // split(' ', '1 2 3') gives three parts. join puts commas between them, giving 1,2,3
        // inside the literal parentheses.
        assertEquals("where id in (1,2,3)", expand("where id in (#join(',', split(' ', '1 2 3'))#)"));
    }

    @Test
    void blockWithSeveralStatementsGivesTheLastOnesText()
    {
        // The value of the first statement, 'osl', is discarded. Only the last statement's text
        // replaces the block.
        assertEquals("where code = 'OSL'", expand("where code = #'osl'; sq(toupper('osl'))#"));
    }

    @Test
    void unclosedCallIsReportedWithItsPlace()
    {
        // The second # stands where a comma, a closing parenthesis or a plus was expected.
        // Counting from 1 it is the 24th character. The message ends with the text that was being
        // expanded.
        MacroException e = assertThrows(MacroException.class, () -> expand("where name = #sq('Oslo'#"));
        assertEquals("MacroException - a parsing error was encountered in the macro.\n"
            + "Encountered: \"#\" at line 1, column 24.\n"
            + "Was expecting one of:\n    \",\" ...\n    \")\" ...\n    \"+\" ...\n"
            + "Text to expand:\nwhere name = #sq('Oslo'#", e.getMessage());
    }
}
