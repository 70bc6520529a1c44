/*
 * Runs LogPDutil's main in a child JVM, with dbwsupport_root set to a temporary root and the
 * archive path as its argument. It checks the zip built from the servers listed in
 * cssupport_config.txt under CubingServices/Support. run stores the child's combined output in out
 * for the assertions after it. Each test builds its own directory tree, so the tests share nothing
 * but the helper.
 */
package com.ibm.cubeservices.mdx.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The problem-determination collector, run as the support scripts run it. */
class LogPDutilTest {

	@TempDir
	Path root;

	/**
	 * Combined output of the most recent run, set only after the child has ended.
	 */
	private String out;

	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Ddbwsupport_root=" + root);
		cmd.add(LogPDutil.class.getName());
		Collections.addAll(cmd, args);
		File outFile = root.resolve("out.txt").toFile();
		// The working directory is also the temporary root, so any relative path the child opens
		// resolves inside it.
		Process p = new ProcessBuilder(cmd).directory(root.toFile()).redirectErrorStream(true).redirectOutput(outFile).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The redirect file is complete only once the child has exited, which is why it is read
		// after waitFor.
		out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
		return p.exitValue();
	}

	@Test
	void collectsTheServersLogsIntoTheArchive() throws Exception {
		Path support = Files.createDirectories(root.resolve("CubingServices/Support"));
		Path logs = Files.createDirectories(root.resolve("CubingServices/cs1/Logs"));
		// Only the info log exists on disk. The config also names a trace log that has no file,
		// and the archive must hold no entry for it.
		Files.write(logs.resolve("cs1.InfoLog.txt"), "started\n".getBytes(StandardCharsets.UTF_8));
		// one log section: start tag, server title, log directory, report entries, end tag
		Files.write(support.resolve("cssupport_config.txt"), ("+\n>cs1\n.log_dir = " + logs + "\n<info_log = cs1.InfoLog\n"
				+ "<trace_log = cs1.TraceLog\n;\n").getBytes(StandardCharsets.UTF_8));

		Path archive = root.resolve("pd.zip");
		assertEquals(0, run(archive.toString()));
		// The server title from the section line ">cs1" is echoed in the child's output.
		assertTrue(out.contains("Found CubeServer: cs1"), out);
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			List<String> names = new ArrayList<String>();
			zip.stream().forEach(e -> names.add(e.getName()));
			// Entries are matched by name suffix, leaving open the directory part of each entry
			// name.
			assertTrue(names.stream().anyMatch(n -> n.endsWith("cs1.InfoLog.txt")), names.toString());
			assertTrue(names.stream().anyMatch(n -> n.endsWith("cssupport_config.txt")), names.toString());
			assertTrue(names.stream().noneMatch(n -> n.contains("TraceLog")), names.toString());
		}
		// Besides the archive, the collector writes log_file_list.txt into Support, and the file
		// must hold a ">file_list" line.
		assertTrue(Files.readAllLines(support.resolve("log_file_list.txt")).contains(">file_list"));
	}

	@Test
	void archivesAServerWithManyReports() throws Exception {
		Path support = Files.createDirectories(root.resolve("CubingServices/Support"));
		Path logs = Files.createDirectories(root.resolve("CubingServices/cs1/Logs"));
		// 60 reports, each with its text, XML and HTML file and their rollovers: more than the list holds
		StringBuilder config = new StringBuilder("+\n>cs1\n.log_dir = " + logs + "\n");
		// 60 reports with 6 files each give 360 log files and 60 report lines, all for one server.
		for (int i = 0; i < 60; i++) {
			config.append("<report").append(i).append(" = cs1.Report").append(i).append('\n');
			for (String ext : new String[] { ".txt", ".txt.1", ".xml", ".xml.1", ".html", ".html.1" }) {
				Files.write(logs.resolve("cs1.Report" + i + ext), "x\n".getBytes(StandardCharsets.UTF_8));
			}
		}
		Files.write(support.resolve("cssupport_config.txt"), config.append(";\n").toString().getBytes(StandardCharsets.UTF_8));

		Path archive = root.resolve("pd.zip");
		// out is the failure message, so a non-zero exit shows what the child printed.
		assertEquals(0, run(archive.toString()), out);
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			// Only the first report's text file is looked for; the point at this size is that the
			// run ends with exit code 0.
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("cs1.Report0.txt")));
		}
	}

	@Test
	void missingSupportFileExitsWithSix() throws Exception {
		// Support exists but holds no cssupport_config.txt. The run must then exit with 6 and
		// print the message checked below.
		Files.createDirectories(root.resolve("CubingServices/Support"));
		assertEquals(6, run(root.resolve("pd.zip").toString()));
		assertTrue(out.contains("Support file does not exist."), out);
	}
}
