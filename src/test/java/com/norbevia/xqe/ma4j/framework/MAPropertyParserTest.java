/*
 * Copies the two model configuration resources into a temporary installation folder and points
 * ccl.bin.dir at its bin folder. It then runs two property requests through one parser, calling
 * initialize between them, and checks that the virtual property found by the first request is no
 * longer found after the second.
 */
package com.norbevia.xqe.ma4j.framework;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The properties of metadata (MA) requests, parsed one request after another by the same parser
 * (as for the start paths of one request), with the installation's model configuration.
 */
class MAPropertyParserTest
{
    @TempDir
    Path installation;

    @Test
    void forgetsTheVirtualPropertiesOfTheRequestBefore() throws Exception
    {
        Path configuration = Files.createDirectories(installation.resolve("configuration"));
        for (String name : new String[] {"MFW4JConfig.xml", "mfw4jModel.xml"})
        {
            // getResourceAsStream gives null when a resource is not on the test classpath, so
            // Files.copy then fails before any parsing starts.
            try (InputStream in = getClass().getResourceAsStream("/configuration/" + name))
            {
                Files.copy(in, configuration.resolve(name));
            }
        }
        System.setProperty("ccl.bin.dir", Files.createDirectories(installation.resolve("bin")).toString());

        MAPropertyParser parser = new MAPropertyParser();
        MAQueryParser queryParser = new MAQueryParser();
        parser.parseProperties(new ArrayList<String>(List.of("*/@_path")), "", queryParser, false);
        assertTrue(parser.findVirtualProperty("_path"));

        // Without this reset between requests, the first request's _path would still be found at
        // the last assertion.
        parser.initialize();
        parser.parseProperties(new ArrayList<String>(List.of("*/@_ref")), "", queryParser, false);
        assertTrue(parser.findVirtualProperty("_ref"));
        assertFalse(parser.findVirtualProperty("_path"));
    }
}
