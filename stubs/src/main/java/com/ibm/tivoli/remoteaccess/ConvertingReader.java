/*
 * Stand-in for IBM's remote access library (not served by Maven Central): reads a text file of
 * the host in the session's conversion charset.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class ConvertingReader extends InputStreamReader {

	public ConvertingReader(InputStream in, Charset charset) {
		super(in, charset);
	}
}
