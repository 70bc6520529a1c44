/*
 * Runs CubeServerConstants's main in a separate JVM on this JVM's class path, as the support
 * scripts start it. It checks the product information file written under the support root that the
 * dbwsupport_root system property names. It also checks the exit code when that property is
 * absent. run passes any -D options before the main class, so they act as JVM options.
 */
package com.ibm.cubeservices.mdx.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The product information collector, started as the support scripts start it. */
class CubeServerConstantsTest {

	@TempDir
	Path root;

	private int run(String... props) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String p : props) {
			cmd.add(p);
		}
		cmd.add(CubeServerConstants.class.getName());
		// Standard error is merged into standard output and both go to out.txt in the temporary
		// root, so the child never blocks on an unread pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(root.resolve("out.txt").toFile())
				.start();
		// waitFor returns false if the child still runs after 60 seconds, failing the test instead
		// of hanging it. exitValue is read only after the child has ended.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	void writesProductInfoUnderSupportRoot() throws Exception {
		// Only CubingServices is created here. The Support directory beneath it and
		// product_info.txt are left for the collector to make.
		Files.createDirectories(root.resolve("CubingServices"));
		assertEquals(0, run("-Ddbwsupport_root=" + root));

		List<String> lines = Files.readAllLines(root.resolve("CubingServices/Support/product_info.txt"),
				Charset.defaultCharset());
		assertTrue(lines.contains(">product information"));
		assertTrue(lines.contains(" component = " + CubeServerConstants.compName));
		assertTrue(lines.contains(" build = " + CubeServerConstants.buildNumber));
	}

	@Test
	void missingRootExitsWithOne() throws Exception {
		// With no properties the child has no dbwsupport_root, and exit code 1 is expected.
		assertEquals(1, run());
	}
}
