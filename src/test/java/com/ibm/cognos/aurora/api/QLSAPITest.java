package com.ibm.cognos.aurora.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The query logical storage started through its API, as its host starts it. */
class QLSAPITest {

	@TempDir
	Path dir;

	/** The host's settings: its folders and a configuration folder holding aurora.config.xml. */
	private Properties settings() throws Exception {
		Path config = Files.createDirectories(dir.resolve("configuration"));
		Files.write(config.resolve("aurora.config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));
		Properties props = new Properties();
		props.setProperty(XQEConfiguration.CONFIG_DIRECTORY_KEY, config.toString());
		props.setProperty(XQEConfiguration.LOGS_DIRECTORY_KEY, dir.resolve("logs").toString());
		props.setProperty(QLSAPI.PROPKEY_DATA_DIR, dir.resolve("data").toString());
		props.setProperty(QLSAPI.PROPKEY_TEMP_DIR, dir.resolve("temp").toString());
		return props;
	}

	@Test
	void startsStorageWithoutTabularEngine() throws Exception {
		Properties props = settings();
		IQueryLogicalStorage qls = QLSAPI.getInstance(props);
		try {
			assertTrue(new File(qls.getDataDirPath()).isDirectory());
			ISession session = qls.createSession(Locale.ENGLISH, Locale.ENGLISH);
			assertNotNull(session);
			assertNotNull(qls.createQuerySpecNodeFactory());
			// imported data sets live in the tabular engine's storage, which is off here
			assertThrows(QLSRuntimeException.class, () -> qls.getLocalDataRepository().createTabularStorage());
		} finally {
			qls.terminate();
		}
		assertTrue(new File(qls.getDataDirPath(), "storage/repository.xml").isFile());
	}

	@Test
	void refusesEmptyImplementationClassName() throws Exception {
		Properties props = settings();
		props.setProperty(QLSAPI.PROPKEY_QLS_CLASSNAME, "");
		RuntimeException ex = assertThrows(RuntimeException.class, () -> QLSAPI.getInstance(props));
		assertTrue(ex.getCause() instanceof ClassNotFoundException);
	}
}
