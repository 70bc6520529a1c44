package com.norbevia.xqe.trace.remote.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.trace.remote.client.TraceClientMain;

/**
 * The remote trace server's test driver and the trace client, each run from its main in its own
 * JVM against the other on loopback: the server, enabled by its configuration, sends every line
 * typed at it to the connected client, and an empty line stops it.
 */
class RemoteTraceLoopbackTest
{
  @TempDir
  Path home;

  /** A started program and what it has printed so far. */
  private static final class Program
  {
    final Process process;
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads.
     */
    final StringBuffer output = new StringBuffer();
    final Writer input;

    Program(Path dir, String... args) throws IOException
    {
      List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path")));
      cmd.addAll(Arrays.asList(args));
      process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
      input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
      // Drains the child's output so it never blocks on a full pipe. It is a daemon thread so it
      // cannot keep the test JVM alive.
      Thread reader = new Thread(() -> {
        byte[] buf = new byte[4096];
        try (InputStream in = process.getInputStream()) {
          for (int n; (n = in.read(buf)) > 0;) {
            output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
          }
        }
        catch (IOException e) {
          // the program ended
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    void type(String line) throws IOException
    {
      input.write(line + "\n");
      input.flush();
    }

    boolean awaitOutput(String text) throws InterruptedException
    {
      // Polls up to 300 × 100 ms, about 30 s, before giving up.
      for (int i = 0; i < 300 && output.indexOf(text) < 0; i++) {
        Thread.sleep(100);
      }
      return output.indexOf(text) >= 0;
    }
  }

  @Test
  void clientPrintsWhatTheServerTraces() throws Exception
  {
    int port;
    // Binding port 0 asks the system for a free loopback port. The socket is closed so the server
    // can bind that port itself.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = probe.getLocalPort();
    }
    Path bin = Files.createDirectories(home.resolve("bin"));
    Path conf = Files.createDirectories(home.resolve("configuration"));
    Files.writeString(conf.resolve("startup.xml"), "<configuration/>");
    // No JMX connector: its RMI threads would keep the server's JVM up after its last line.
    Files.writeString(conf.resolve("xqe.config.custom.xml"), "<xqeConfiguration><XQEMBeanServer>false</XQEMBeanServer>"
        + "<remoteTraceServer enabled=\"true\" port=\"" + port + "\"/>"
        + "<debugLogging enabled=\"true\"><remote enabled=\"true\"/></debugLogging></xqeConfiguration>");

    Program server = new Program(bin, "-DenableTraceServer=true", TestServerMain.class.getName());
    Program client = null;
    try {
      assertTrue(server.awaitOutput("Enter line to send"), server.output.toString());
      client = new Program(bin, TraceClientMain.class.getName(),
          "--host", InetAddress.getLoopbackAddress().getHostAddress(), "--port", String.valueOf(port));
      assertTrue(client.awaitOutput("# Connected."), client.output.toString());

      // The server takes the connection on its own thread; lines typed before that reach no one.
      for (int i = 0; i < 50 && client.output.indexOf("plan trace") < 0; i++) {
        server.type("plan trace " + i);
        Thread.sleep(200);
      }
      server.type("query done");
      assertTrue(client.awaitOutput("query done\n"), client.output.toString());
      // At least one numbered line must arrive whole, on a line of its own.
      assertTrue(client.output.toString().matches("(?s).*\nplan trace \\d+\n.*"), client.output.toString());

      // An empty line stops the server, and it is expected to exit with 0.
      server.type("");
      assertTrue(server.process.waitFor(30, TimeUnit.SECONDS), server.output.toString());
      assertEquals(0, server.process.exitValue(), server.output.toString());

      // The client also stops on an empty line, and its last output must be the disconnect notice.
      client.type("");
      assertTrue(client.process.waitFor(30, TimeUnit.SECONDS), client.output.toString());
      assertTrue(client.output.toString().endsWith("# Client Disconnected.\n"), client.output.toString());
    }
    finally {
      // Runs even when an assertion fails, so no child JVM outlives the test.
      server.process.destroyForcibly();
      if (client != null) {
        client.process.destroyForcibly();
      }
    }
  }
}
