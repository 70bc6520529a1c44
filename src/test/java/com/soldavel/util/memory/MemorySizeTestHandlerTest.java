/*
 * Runs the two memory size mains in child JVMs inside a fake installation in a temporary folder.
 * bin is the working directory, so ../configuration resolves to the folder that holds
 * sizes.properties. One test checks the printed primitive sizes. The other seeds sizes.properties
 * by hand, then checks that the handler leaves it alone when the recorded JVM version matches and
 * rewrites it with measured sizes when it does not.
 */
package com.soldavel.util.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memory size tools run from their mains in the installation's bin folder: MemorySizeTest
 * prints the measured sizes, MemorySizeTestHandler keeps them in ../configuration/sizes.properties
 * and measures again only when the file was written by another JVM.
 */
class MemorySizeTestHandlerTest
{
  @TempDir
  Path home;

  private String run(Class<?> main, boolean debugLogging) throws Exception
  {
    Path bin = Files.createDirectories(home.resolve("bin"));
    Path conf = Files.createDirectories(home.resolve("configuration"));
    Files.writeString(conf.resolve("startup.xml"), "<configuration/>");
    Files.writeString(conf.resolve("xqe.config.xml"), "<xqeConfiguration/>");
    Path out = home.resolve("out.txt");
    // Uses the same java binary and classpath as the test run, and merges the child's stdout and
    // stderr into out.txt.
    ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), main.getName());
    if (debugLogging) {
      pb.environment().put("XQE_DEBUG_LOGGING", "true");
    }
    Process p = pb.directory(bin.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    String text = Files.readString(out);
    // A non-zero exit fails the test, with the child's output as the message.
    assertEquals(0, p.exitValue(), text);
    return text;
  }

  private Properties sizes() throws IOException
  {
    Properties props = new Properties();
    try (Reader in = Files.newBufferedReader(home.resolve("configuration/sizes.properties"))) {
      props.load(in);
    }
    return props;
  }

  private void writeSizes(Properties props) throws IOException
  {
    // Writes ISO-8859-1, the encoding Properties files use, and store adds a timestamp comment
    // that load skips.
    try (Writer out = Files.newBufferedWriter(home.resolve("configuration/sizes.properties"), StandardCharsets.ISO_8859_1)) {
      props.store(out, null);
    }
  }

  @Test
  void printsTheMeasuredSizes() throws Exception
  {
    List<String> lines = run(MemorySizeTest.class, true).lines().toList();
    // Java fixes int at 4 bytes, long at 8 and char at 2, so these lines do not vary by platform.
    assertTrue(lines.contains("Size.int=4"), lines.toString());
    assertTrue(lines.contains("Size.long=8"), lines.toString());
    assertTrue(lines.contains("Size.char=2"), lines.toString());
  }

  @Test
  void measuresAgainOnlyForAnotherJvm() throws Exception
  {
    Files.createDirectories(home.resolve("configuration"));
    Properties saved = new Properties();
    saved.setProperty("java.vm.version", System.getProperty("java.vm.version"));
    saved.setProperty("64BitJVM", MemorySizeTestHandler.is64BitJVM() ? "yes" : "no");
    // The version and 64-bit flag match this JVM but Size.int is wrong on purpose, so an unchanged
    // file afterwards proves nothing was measured.
    saved.setProperty("Size.int", "99");
    writeSizes(saved);
    run(MemorySizeTestHandler.class, false);
    assertEquals(saved, sizes());

    // A version string other than the running JVM's must trigger a fresh measurement that records
    // the current version and the real sizes.
    saved.setProperty("java.vm.version", "1.4.2");
    writeSizes(saved);
    run(MemorySizeTestHandler.class, false);
    Properties measured = sizes();
    assertEquals(System.getProperty("java.vm.version"), measured.getProperty("java.vm.version"));
    assertEquals("4", measured.getProperty("Size.int"));
    assertEquals("8", measured.getProperty("Size.double"));
  }
}
