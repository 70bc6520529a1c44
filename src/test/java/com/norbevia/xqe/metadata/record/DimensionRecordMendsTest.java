/*
 * Writes a dimension record whose members-rollup flag is false to a byte array, reads the bytes
 * into a fresh record, and checks that the flag comes back false. The class shares one query
 * service, started in a temporary configuration directory before the test and stopped after it.
 * The round trip runs inside the execution environment of a request, entered first and exited in
 * finally.
 */
package com.norbevia.xqe.metadata.record;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records are read back under a request, as the metadata cache reads them. */
class DimensionRecordMendsTest {

	@TempDir
	static Path config;

	@BeforeAll
	static void startService() throws Exception {
		CitiesQueryService.start(config);
	}

	@AfterAll
	static void stopService() {
		CitiesQueryService.stop();
	}

	@Test
	void membersRollupSurvivesExternalize() throws Exception {
		// The record is written and read only after the request's environment is entered. Exiting
		// it in finally keeps the environment from staying in place for later tests even when the
		// assertion fails.
		ExecutionEnvironmentContext env = ExecutionEnvironmentContext.enter(
				CitiesQueryService.newRequest("dimension-record").getExecutionEnvironment());
		try {
			DimensionRecord record = new DimensionRecord();
			record.setMembersRollup(false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			record.externalize(new DataOutputStream(bytes));
			DimensionRecord restored = new DimensionRecord();
			restored.deexternalize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertFalse(restored.getMembersRollup());
		} finally {
			env.exit();
		}
	}
}
