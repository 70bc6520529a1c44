/*
 * Captures standard output while Tester.main runs and checks that it printed exactly "hi there."
 * followed by the platform line separator.
 */
package com.ibm.cubeservices.mdx.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The communication layer's tester, run from its main. */
class TesterTest {

	@Test
	void mainGreets() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Tester.main(new String[0]);
		} finally {
			// The original stream is restored in finally, so later output reaches the console even
			// if main throws.
			System.setOut(old);
		}
		assertEquals("hi there." + System.lineSeparator(), buf.toString());
	}
}
