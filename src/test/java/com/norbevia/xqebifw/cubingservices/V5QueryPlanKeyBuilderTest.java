package com.norbevia.xqebifw.cubingservices;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plan key is built from the request bytes read so far; when they stop inside an element, no
 * key is given.
 */
class V5QueryPlanKeyBuilderTest
{
    @Test
    void givesNoKeyWhenAPropertyIsNotYetClosed(@TempDir Path dir) throws Exception
    {
        // The byte buffers are sized from the query service's configuration.
        if (XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE) == null) {
            // Only an empty configuration is registered, and only when none is registered yet in
            // this process.
            Files.write(dir.resolve("xqe.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
            Properties props = new Properties();
            props.setProperty("configDirectory", dir.toString());
            XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        }
        // The input ends inside the property's start tag, before its closing bracket.
        String read = "<execute><querySet><query name=\"q\"/></querySet><property name=\"p\" value=\"1\"";
        V5QueryPlanKeyBuilder in = new V5QueryPlanKeyBuilder(new ByteArrayInputStream(read.getBytes(StandardCharsets.UTF_8)));
        // Reading to the end feeds every byte through the builder before the key is asked for.
        in.readAllBytes();

        assertNull(in.getPlanKey());
    }
}
