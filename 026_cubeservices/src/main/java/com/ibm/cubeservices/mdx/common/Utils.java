package com.ibm.cubeservices.mdx.common;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * <b>Utility methods</b>
 *
 */
public class Utils
{

  /**
   * The "debug" system property turns debug output on. The value "stdout" sends output to the
   * console, and any other value is used as a file path.
   */
  static String debug = System.getProperty("debug");
  static boolean isDebug = debug!=null;
  static PrintStream out = null;

  public static void println(String s)
  {
    // out is only set in debug(), so calling this before any debug output throws
    // NullPointerException.
    out.println(s);
    out.flush();
  }

  // put up a debug message
  public static void debug(String s) 
  {
    if (isDebug)
    {
      if (out == null)
      {
        // The stream is opened once, on the first debug message. If the file cannot be opened,
        // debug output is turned off.
        try { out = debug.equals("stdout") ? System.out : new PrintStream(debug); }
        catch (FileNotFoundException e) { e.printStackTrace(); isDebug = false; return; }
      }
      println("debug: "+s);
    }
  }

}
