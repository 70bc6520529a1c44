/*
 * Sets up IPF logging through a log4j properties file named by the ipf.config.file system
 * property, installs IPFLoggerFactory in LoggerManager and checks the loggers it hands out. The
 * first test routes the Trace.ATHENA.test category to a file at INFO and checks the levels and the
 * single tab-separated line written. The second runs with no configuration file and expects every
 * level off. reset undoes the logging, the property and the factory after each test so that
 * neither test affects the other.
 */
package com.ibm.cognos.aurora.core.logging.ipf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.indications.LogTraceIndication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IPF logger as the aurora code gets it: LoggerManager with the IPF factory, settings from an IPF log4j file. */
class IPFLoggerFactoryTest {

	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		LogIPFControl.stop();
		System.clearProperty("ipf.config.file");
		LoggerManager.setLoggerFactory(null);
	}

	@Test
	void writesTraceLineAtConfiguredLevel() throws Exception {
		Path log = dir.resolve("athena.log");
		Path cfg = dir.resolve("ipf.properties");
		// Only the message is written, and LogTraceIndication objects are rendered by
		// AthenaLogTraceIPFRenderer; backslashes become slashes for the properties file.
		Files.write(cfg, List.of(
				"log4j.logger.Trace.ATHENA.test=INFO, file",
				"log4j.appender.file=org.apache.log4j.FileAppender",
				"log4j.appender.file.File=" + log.toString().replace('\\', '/'),
				"log4j.appender.file.layout=org.apache.log4j.PatternLayout",
				"log4j.appender.file.layout.ConversionPattern=%m%n",
				"log4j.renderer." + LogTraceIndication.class.getName() + "=" + AthenaLogTraceIPFRenderer.class.getName()),
				StandardCharsets.UTF_8);
		// Stops any logging left running before the configuration file is named.
		LogIPFControl.stop();
		System.setProperty("ipf.config.file", cfg.toString());
		LoggerManager.setLoggerFactory(new IPFLoggerFactory());

		// ATHENA.test is the logger configured above as Trace.ATHENA.test.
		ILogger logger = LoggerManager.getLogger("ATHENA.test");
		assertTrue(logger.isInfoEnabled());
		assertFalse(logger.isDebugEnabled());
		logger.info("model loaded", "QLS::initialize()");
		logger.debug("not written", "QLS::initialize()");
		// Logging stops before the file is read back.
		LogIPFControl.stop();

		List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
		// Only the info line: debug is below INFO.
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).endsWith("\tQLS::initialize()\t[INFO] model loaded\tMessage\tATHENA"), lines.get(0));
		assertTrue(lines.get(0).contains("\tTrace\tATHENA/5000\t20000\t"), lines.get(0));
	}

	@Test
	void categoriesWithoutSettingsStaySilent() throws Exception {
		// Without ipf.config.file the category has no settings, so even fatal and audit events
		// stay off.
		LogIPFControl.stop();
		LoggerManager.setLoggerFactory(new IPFLoggerFactory());
		ILogger logger = LoggerManager.getLogger("ATHENA.other");
		assertFalse(logger.isFatalEnabled());
		assertFalse(logger.isAuditSystemEventEnabled());
	}
}
