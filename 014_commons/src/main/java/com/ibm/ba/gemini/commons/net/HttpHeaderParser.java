/*
 * Reads the header block of an HTTP-style message straight from a byte stream and returns
 * name-value pairs. readLine pulls bytes up to each newline, readHeaderLines stops at the first
 * blank line or end of stream and joins folded lines, and parse splits each header at its first
 * colon. The stream is left just past the blank line, so the body can be read next.
 */
package com.ibm.ba.gemini.commons.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class HttpHeaderParser {

	private HttpHeaderParser() {
	}

	public static Map<String, String> parse(final InputStream contentStream) throws IOException {

		return parse(contentStream, Charsets.ISO_8859_1);
	}

	public static Map<String, String> parse(final InputStream contentStream, final Charset charset) throws IOException {

		final List<StringBuilder> headerLines = readHeaderLines(contentStream, charset);

		final Map<String, String> headers;
		if (headerLines.isEmpty()) {
			headers = Collections.emptyMap();
		} else {
			// A load factor of 1.0 with capacity at least the line count avoids rehashing. A
			// header repeated by name keeps its last value.
			headers = new HashMap<String, String>(headerLines.size(), 1.0f);
			for (int idx = 0; idx < headerLines.size(); idx++) {
				final String headerLine = headerLines.get(idx).toString();
				// split only at the first colon, values may contain colons
				final String[] pair = StringUtils.split(headerLine, ":", 2);
				// Lines without a colon are dropped. StringUtils.split also skips empty tokens, so
				// a line such as ":x" yields one token and is dropped too.
				if (pair.length == 2) {
					headers.put(pair[0].trim(), pair[1].trim());
				}
			}
		}

		return headers;
	}

	private static List<StringBuilder> readHeaderLines(final InputStream is, final Charset charset) throws IOException {
		// read headers
		final List<StringBuilder> headerLines = new ArrayList<StringBuilder>();
		String line = readLine(is, charset);
		int idx = 0;
		while (StringUtils.isNotBlank(line)) {
			final char startCh = line.charAt(0);
			// continuation header
			if (idx > 0 && (startCh == ' ' || startCh == '\t')) {
				final StringBuilder mainLine = headerLines.get(idx - 1);
				// Unfold, according to RFC2616
				mainLine.append(' ').append(line.substring(1));
			} else {
				headerLines.add(new StringBuilder(line));
				idx++;
			}

			line = readLine(is, charset);
		}
		return headerLines;
	}

	private static String readLine(final InputStream inputStream, final Charset charset) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int value;
		while ((value = inputStream.read()) >= 0 && value != '\n') {
			buffer.write(value);
		}

		// Null stands for end of stream or a bare "\n". A line holding only "\r" becomes empty
		// once the "\r" is stripped, so both cases end the header block.
		if (buffer.size() == 0) {
			return null;
		}

		final byte[] lineBytes = buffer.toByteArray();
		int end = lineBytes.length;
		if (lineBytes[end - 1] == '\r') {
			end--;
		}

		return new String(ArrayUtils.subarray(lineBytes, 0, end), charset);
	}

}
