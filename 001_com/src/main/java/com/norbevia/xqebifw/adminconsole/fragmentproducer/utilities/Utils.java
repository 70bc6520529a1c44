package com.norbevia.xqebifw.adminconsole.fragmentproducer.utilities;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.BitSet;

/**
 * Utility methods for reading input and encoding strings.
 */
public class Utils {
	private static final int INT_FIVE = 5;
	private static final int INT_1024 = 1024;
	private static final int INT_256 = 256;
	private static final int INT_THREE = 3;
	private static final char BACKSPACE = '\u0008';
	private static final char HORIZONTAL_TAB = '\t';
	private static final char NEWLINE = '\n';
	private static final char VERTICAL_TAB = 11;
	private static final char FORM_FEED = '\f';
	private static final char CARRIAGE_RETURN = '\r';
	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '\"';
	private static final char BACKSLASH = '\\';
	private static final char LEFT_ANGLE_BRACKET = '<';
	private static final char RIGHT_ANGLE_BRACKET = '>';
	
	// Characters that are left as they are when encoding
	static BitSet dontNeedEncoding;
	static final int CASEDIFF = ('a' - 'A');

	/**
	 * Trims the string to the part between its first and last Java identifier
	 * characters and converts it to lower case.
	 * 
	 * @param sSrc
	 *            - String to be trimmed
	 * @return the trimmed lower case string, or null if there are no such
	 *         characters
	 */
	public static String trimToIndexChars(String sSrc) {
		if (sSrc == null)
			return null;
		int nSrc = sSrc.length();
		int nStart = 0;
		int nEnd = nSrc - 1;
		int i;

		// scan forward for the earliest "indexable" char
		for (i = 0; i < nSrc; i++) {
			if (Character.isJavaIdentifierPart(sSrc.charAt(i))) {
				nStart = i;
				break;
			}
		}
		if (i >= nSrc)
			return null; // no "indexable" chars were found

		// scan backward for the latest "indexable" char
		for (i = nSrc - 1; i >= 0; i--) {
			if (Character.isJavaIdentifierPart(sSrc.charAt(i))) {
				nEnd = i + 1;
				break;
			}
		}
		if (i < 0)
			return null; // no "indexable" chars were found
		return sSrc.substring(nStart, nEnd).toLowerCase();
	}

	static String dfltEncName = null;

	static {

		dontNeedEncoding = new BitSet(INT_256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' ');
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');

	}

	/**
	 * This method reads a file and converts it into a String, in a way that can
	 * be easily parsed by regular expressions.
	 * 
	 * @param sFile
	 *            - Path of the file to be read
	 * 
	 * @return String with the content of the file, or an error message if it
	 *         cannot be read
	 */
	public static String fileToString(String sFile) {

		// Read the file:
		FileInputStream fs = null;
		StringWriter sw = new StringWriter();
		try {
			fs = new FileInputStream(sFile);
			InputStreamReader rd = new InputStreamReader(fs);
			for (int c = rd.read(); c != -1; c = rd.read()) {
				sw.write(c);
			}
		} catch (EOFException e) {
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			return ("File '" + sFile + "' not found");
		} catch (Exception e) {
			return ("Error reading file '" + sFile + "'. " + e.getMessage());
		} finally {
			try {
				if (null != fs) {
					fs.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sw.toString();
	}

	public static char[] extractCharsFromReader(Reader inReader)
			throws IOException {
		if (inReader == null) {
			throw new NullPointerException();
		}
		int OVERFLOW_INCREMENT = INT_1024;
		int bufIndex = 0;

		// bufIndex = the next offset to be queried in the array
		int numRead = OVERFLOW_INCREMENT;
		char[] buffer = new char[INT_FIVE * OVERFLOW_INCREMENT];
		char[] tmpBuf = new char[OVERFLOW_INCREMENT];
		bufIndex = inReader.read(buffer, bufIndex, buffer.length - bufIndex);
		if (bufIndex != -1) {
			numRead = inReader.read(tmpBuf, 0, tmpBuf.length);
			if (numRead != -1) {
				if (buffer.length < bufIndex + numRead) {
					// the move to the tempArray is required to maintain the
					// pointer and so
					// that the buffer will copy into the new larger array.
					char[] tmp = new char[buffer.length + INT_THREE * numRead
							+ 1];
					System.arraycopy(buffer, 0, tmp, 0, bufIndex);
					System.arraycopy(tmpBuf, 0, tmp, bufIndex, numRead);
					buffer = tmp;
					tmp = null;
				} else {
					System.arraycopy(tmpBuf, 0, buffer, bufIndex, numRead);
				}
				bufIndex += numRead;
				while (((numRead = inReader.read(buffer, bufIndex, buffer.length
						- bufIndex)) != -1)) {
					bufIndex += numRead;
					// need to extend the buffer
					if (bufIndex >= buffer.length) {
						tmpBuf = new char[buffer.length + INT_THREE * numRead
								+ 1];
						System.arraycopy(buffer, 0, tmpBuf, 0, bufIndex);
						buffer = tmpBuf;
						tmpBuf = null;
					}
				}
			}
		}
		// shrink the buffer to the number of chars read
		if (bufIndex < buffer.length) {
			if (bufIndex == -1) {
				bufIndex = 0;
			}
			if (bufIndex != -1) {
				tmpBuf = new char[bufIndex];
				System.arraycopy(buffer, 0, tmpBuf, 0, bufIndex);
				buffer = tmpBuf;
				tmpBuf = null;
			}
		}
		return buffer;
	}

	/**
	 * This method removes closing script tags and escapes the characters that
	 * would break a JavaScript string literal.
	 */
	public static String javascriptencode(String value) {
		int i;
		String prev;

		do {
			prev = value;
			value = value.replaceAll("<\\/[sS][cC][rR][iI][pP][tT]", "");
		} while (!value.equals(prev));

		// escape the remaining characters so the string can be placed
		// inside JavaScript code without ending it
		int rsize = 2 * value.length();
		StringBuilder sbuf = new StringBuilder(rsize);

		for (i = 0; i < value.length(); i++) {
			char x = value.charAt(i);

			switch (x) {
			case BACKSPACE:
				sbuf.append("\\b");
				break;
			case HORIZONTAL_TAB:
				sbuf.append("\\t");
				break;
			case NEWLINE:
				sbuf.append("\\n");
				break;
			case VERTICAL_TAB:
				sbuf.append("\\v");
				break;
			case FORM_FEED:
				sbuf.append("\\f");
				break;
			case CARRIAGE_RETURN:
				sbuf.append("\\r");
				break;
			case DOUBLE_QUOTE:
				sbuf.append("\\\"");
				break;
			case SINGLE_QUOTE:
				sbuf.append("\\'");
				break;
			case LEFT_ANGLE_BRACKET:
				sbuf.append("\\<");
				break;
			case RIGHT_ANGLE_BRACKET:
				sbuf.append("\\>");
				break;
			case BACKSLASH:
				sbuf.append("\\\\");
				break;
			default:
				sbuf.append(x);
			}
		}
		return sbuf.toString();
	}
}
