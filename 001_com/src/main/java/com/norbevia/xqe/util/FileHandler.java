package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A file handling utility class.
 */
public class FileHandler
{
	/**
	 * Charset used by the file writers and by inputStreamToString, so files written here read back
	 * with the same decoding.
	 */
	private static final String UTF_8 = "UTF-8";
	private static final String BRACE = "}";
	/**
	 * When a context buffer passes 100 chars its first 90 are dropped. At 101 chars this leaves 11
	 * chars of trailing context.
	 */
	private static final int BUFFER_TRIM_TO = 90;
	private static final int BUFFER_MAX_LENGTH = 100;
	/**
	 * Closes the expected block before opening the found one, so a report reads "Expected {...}
	 * Found {...}".
	 */
	private static final String FOUND = BRACE + " Found {";
	private static final String EXPECTED = "Expected {";
	/**
	 * After a mismatch, up to 40 more chars are read from each stream. Up to 60 chars of earlier
	 * context are kept.
	 */
	private static final int DIFF_CONTEXT_LENGTH = 40;
	private static final int DIFF_MAX_CONTEXT = 60;
	private static final String SPACE = " ";
	/**
	 * The head scan only needs to find "</head>" (7 chars), so its buffer is capped near 50 and
	 * trimmed 10 chars at a time.
	 */
	private static final int HEAD_TRIM_COUNT = 10, HEAD_BUFFER_MAX = 50;
	private static final String ONE_FILE_IS_BIGGER_THAN_THE_OTHER = "One file is bigger than the other. ";
	private static final String FILE_DOES_NOT_EXIST = "file does not exist ";
	private static final String ERROR = "Error:";
	private static final String ERROR_MSG = "Error: ";
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	/**
	 * Writer for a new file.
	 * @param fileName File name of new file.
	 * @return The writer.
	 */
	public static Writer createFileWriter(String fileName)
	{
		// Returns null when the file cannot be opened. The exception is logged, not thrown.
		Writer writer = null;
		try
		{
			// Without the append flag, an existing file is truncated.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), UTF_8));
			writer.flush();
		}
		catch (Exception e)
		{
			mErrorLogger.log(e);
		}
		return writer;
	}

	/**
	 * Writer that creates a file or appends to an existing one.
	 * @param fileName File name of the file.
	 * @return The writer.
	 */
	public static Writer createOrAppendFileWriter(String fileName)
	{
		Writer writer = null;
		try
		{
			// The append flag keeps existing content and writes after it.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), UTF_8));
			writer.flush();
		}
		catch (Exception e)
		{
			mErrorLogger.log(e);
		}
		return writer;
	}

	/**
	 * The XML writer object for a file
	 * @param fileName file name
	 * @return The XML writer for the stream. Can be null
	 */
	public static XMLWriter createXMLWriterToFile(String fileName)
	{
		XMLWriter xmlWriter = null;
		try
		{
			// This writer is null if opening failed. The XMLWriter is still built around it.
			Writer writer = createFileWriter(fileName);
			xmlWriter = new XMLWriter();
			xmlWriter.addStream(writer);
		}
		catch (Exception e)
		{
			mErrorLogger.log(e);
		}
		return xmlWriter;
	}

	/**
	 * The XML writer object for a file
	 * @param fileName file name
	 * @return The XML writer for the stream. Can be null
	 */
	public static XMLWriter createOrAppendXMLWriterToFile(String fileName)
	{
		XMLWriter xmlWriter = null;
		try
		{
			Writer writer = createOrAppendFileWriter(fileName);
			xmlWriter = new XMLWriter();
			xmlWriter.addStream(writer);
		}
		catch (Exception e)
		{
			mErrorLogger.log(e);
		}
		return xmlWriter;

	}

	/**
	 * Compare a file against a master file looking for HTML differences.
	 * TODO: real diff tool.
	 * @param newFileName Name of the new file.
	 * @param masterFileName Name of the master file.
	 * @return a string describing the differences; empty if there are none.
	 */
	public static String compareFileHTMLTagContent(String newFileName, String masterFileName)
	{
		// open files for comparison
		StringBuffer errMsg = new StringBuffer(ERROR);
		errMsg.append(FILE_DOES_NOT_EXIST).append(newFileName);
		// A non-null message makes getFile return a File even when it is missing. Opening it then
		// fails inside the try and is reported as a compare error.
		File inputFile = getFile(newFileName, errMsg.toString());
		errMsg = new StringBuffer(ERROR);
		errMsg.append(FILE_DOES_NOT_EXIST).append(newFileName);
		File outputFile = getFile(masterFileName, errMsg.toString());
		FileInputStream newStream = null;
		FileInputStream masterStream = null;
		try
		{
			masterStream = new FileInputStream(outputFile);
			newStream = new FileInputStream(inputFile);
			BufferedInputStream is1 = new BufferedInputStream(newStream);
			BufferedInputStream is2 = new BufferedInputStream(masterStream);

			return compareFileHTMLTagContent(is1, is2);
		}
		catch (Exception e)
		{
			return "Error during file compare " + e.toString();
		}
		finally
		{
			try
			{
				masterStream.close();
			}
			catch (Exception e)
			{
				mErrorLogger.log(e);
			}
			try
			{
				newStream.close();
			}
			catch (Exception e)
			{
				mErrorLogger.log(e);
			}
		}
	}

	/**
	 * Compares two input streams, is1 and is2. Ignores the head section and anything inside tags.
	 * @param is1 input stream 1
	 * @param is2 input stream 2
	 * @return a string describing any differences. If the string is empty, the files
	 *         that the input streams map to are equal (by this method's standards).
	 */
	protected static String compareFileHTMLTagContent(BufferedInputStream is1, BufferedInputStream is2)
	{

		// Report is empty when the visible text of both streams matches. Only the first mismatch
		// is described.
		String status = "";
		int inputRead = 0, outputRead = 0;
		StringBuffer is1b = new StringBuffer();
		StringBuffer is2b = new StringBuffer();
		boolean okay = true;
		try
		{
			// CR is always skipped here, so CRLF and LF line endings compare equal.
			inputRead = getByte(is1, true);
			outputRead = getByte(is2, true);

			String eoHead = "</head>";
			boolean seenEOHead = false;
			// Drop everything up to and including the first "</head>". A stream with no head is
			// consumed to its end and then compares as -1.
			while (inputRead != -1 && !seenEOHead)
			{
				is1b.append(((char) inputRead));
				// The buffer is searched only when '>' arrives, not on every byte.
				if (inputRead == '>' && is1b.indexOf(eoHead) >= 0)
				{
					seenEOHead = true;
					// Reset so head text never shows up as diff context.
					is1b = new StringBuffer();
					continue;
				}
				inputRead = getByte(is1, true);
				if (is1b.length() > HEAD_BUFFER_MAX)
				{
					is1b.delete(0, HEAD_TRIM_COUNT);
				}
			}
			seenEOHead = false;
			while (outputRead != -1 && !seenEOHead)
			{
				is2b.append(((char) outputRead));
				if (outputRead == '>' && is2b.indexOf(eoHead) >= 0)
				{
					seenEOHead = true;
					is2b = new StringBuffer();
					continue;
				}
				outputRead = getByte(is2, true);
				if (is2b.length() > HEAD_BUFFER_MAX)
				{
					is2b.delete(0, HEAD_TRIM_COUNT);
				}
			}
			inputRead = getByte(is1, true);
			outputRead = getByte(is2, true);
			while (inputRead != -1 && outputRead != -1 && okay)
			{
				// Tag contents are skipped and never compared. A tag only adds one space to the
				// context, so "<b>x" and "x" match.
				while (inputRead == '<')
				{
					while (inputRead != -1 && inputRead != '>')
					{
						inputRead = getByte(is1, true);
					}
					inputRead = getByte(is1, true);
					if (is1b.length() > 0 && is1b.charAt(is1b.length() - 1) != ' ')
					{
						is1b.append(SPACE);
					}
				}
				while (outputRead == '<')
				{
					while (outputRead != -1 && outputRead != '>')
					{
						outputRead = getByte(is2, true);
					}
					outputRead = getByte(is2, true);
					if (is2b.length() > 0 && is2b.charAt(is2b.length() - 1) != ' ')
					{
						is2b.append(SPACE);
					}
				}

				if (inputRead == -1 || outputRead == -1 || outputRead == inputRead)
				{
					is1b.append((char) inputRead);
					is2b.append((char) outputRead);
					if (is1b.length() > BUFFER_MAX_LENGTH)
					{
						is1b.delete(0, BUFFER_TRIM_TO);
					}
					if (is2b.length() > BUFFER_MAX_LENGTH)
					{
						is2b.delete(0, BUFFER_TRIM_TO);
					}
					inputRead = getByte(is1, true);
					outputRead = getByte(is2, true);
					continue;
				}
				// Setting okay to false ends the loop, so one difference at most is reported.
				okay = false;
				StringBuffer buff = new StringBuffer();
				buff.append(EXPECTED);

				// Keep only the last 60 chars as leading context.
				if (is1b.length() > DIFF_MAX_CONTEXT)
				{
					is1b.delete(0, is1b.length() - DIFF_MAX_CONTEXT);
				}
				buff.append(is1b);
				for (int i = DIFF_CONTEXT_LENGTH; i > 0 && inputRead != -1; i--)
				{
					buff.append((char) inputRead);
					inputRead = getByte(is1, true);
				}
				buff.append(FOUND);
				if (is2b.length() > DIFF_MAX_CONTEXT)
				{
					is2b.delete(0, is2b.length() - DIFF_MAX_CONTEXT);
				}
				buff.append(is2b);
				for (int i = DIFF_CONTEXT_LENGTH; i > 0 && outputRead != -1; i--)
				{
					buff.append((char) outputRead);
					outputRead = getByte(is2, true);
				}
				buff.append(BRACE);
				status = status + buff.toString();
			}
			// Both reads are -1 only when the streams ended together. Any other pair means one
			// stream still has data.
			if (status.length() == 0 && inputRead != outputRead)
			{
				status = ONE_FILE_IS_BIGGER_THAN_THE_OTHER;
			}
		}
		catch (IOException e)
		{
			XQEDebugLog.err.println(ERROR_MSG + e.getMessage());
			status = ERROR_MSG + e.getMessage();
		}
		return status;
	}

	// compares each byte of two input streams and returns a string showing
	// surrounding context of first points of difference
	private static String compareFileContentDiffInfo(InputStream inputStream1, InputStream inputStream2,
													boolean ignoreCR)
	{
		// Bytes are compared in pairs, and the loop stops at the first mismatch.
		boolean filesEqual = true;
		String status = "";
		BufferedInputStream bufferedInputStream1 = new BufferedInputStream(inputStream1);
		BufferedInputStream bufferedInputStream2 = new BufferedInputStream(inputStream2);

		try
		{
			while (filesEqual)
			{
				int inputRead = 0;
				int outputRead = 0;
				inputRead = getByte(bufferedInputStream1, ignoreCR);
				outputRead = getByte(bufferedInputStream2, ignoreCR);
				filesEqual = (inputRead == outputRead);

				// If the second stream also ended, status stays empty. If the second ends first,
				// the mismatch branch below reports it instead.
				if (inputRead == -1)
				{
					// File being read is exhausted.
					if (inputRead != outputRead)
					{
						// One file is bigger than the other.
						status = ONE_FILE_IS_BIGGER_THAN_THE_OTHER;
					}
					return status;
				}

				if (!filesEqual)
				{
					StringBuffer buff = new StringBuffer();
					buff.append(EXPECTED);
					int size = 0;
					while ((inputRead != -1) && size < DIFF_CONTEXT_LENGTH)
					{
						buff.append((char) inputRead);
						inputRead = getByte(bufferedInputStream1, ignoreCR);
						size++;
					}
					buff.append(FOUND);
					size = 0;
					while ((outputRead != -1) && size < DIFF_CONTEXT_LENGTH)
					{
						buff.append((char) outputRead);
						outputRead = getByte(bufferedInputStream2, ignoreCR);
						size++;
					}
					buff.append(BRACE);
					status = status + buff.toString();
				}
			}
		}
		catch (IOException e)
		{
			XQEDebugLog.err.println(ERROR_MSG + e.getMessage());
			status = ERROR_MSG + e.getMessage();
		}

		return status;
	}

	// returns next byte from the stream (skipping CR if ignoreCR is set), or -1 at end of stream.
	private static int getByte(InputStream stream, boolean ignoreCR) throws IOException
	{
		// Loops so that consecutive CRs are all skipped.
		int c;
		do
		{
			c = stream.read();
		}
		while (ignoreCR && c == '\r');
		return c;
	}

	/**
	 * Compare a file against a master file (provide detailed information about differences)
	 * NOTE: Files can differ only by how line separators are encoded. Use ignoreCR
	 * to handle this fact.
	 * 
	 * @param newFileName
	 *            Name of the new file.
	 * @param masterFileName
	 *            Name of the master file.
	 * @param ignoreCR
	 *            True, ignore CR in comparison, used to handle different line separator encodings.
	 * @return String describing differences. Empty string if no differences.
	 */
	public static String compareFileDiffInfo(String newFileName, String masterFileName, boolean ignoreCR)
	{
		// open files for comparison
		StringBuffer errMsg = new StringBuffer(ERROR);
		errMsg.append(FILE_DOES_NOT_EXIST).append(masterFileName);
		// As above, a missing file still yields a File, and the open below then fails.
		File masterFile = getFile(masterFileName, errMsg.toString());
		errMsg = new StringBuffer(ERROR);
		errMsg.append(FILE_DOES_NOT_EXIST).append(newFileName);
		File newFile = getFile(newFileName, errMsg.toString());
		FileInputStream newStream = null;
		FileInputStream masterStream = null;
		String status = "";
		try
		{
			masterStream = new FileInputStream(masterFile);
			newStream = new FileInputStream(newFile);
			// The new file is passed first, so "Expected" shows new-file bytes and "Found" shows
			// master bytes.
			status = compareFileContentDiffInfo(newStream, masterStream, ignoreCR);
		}
		catch (Throwable e)
		{
			// Catches Throwable, so any failure becomes an "Error: " status rather than
			// propagating.
			XQEDebugLog.err.println(ERROR_MSG + e.getMessage());
			status = ERROR_MSG + e.getMessage();
		}
		finally
		{
			if (newStream != null)
			{
				try
				{
					newStream.close();
				}
				catch (IOException e)
				{
					mErrorLogger.log(e);
				}
			}
			if (masterStream != null)
			{
				try
				{
					masterStream.close();
				}
				catch (IOException e)
				{
					mErrorLogger.log(e);
				}
			}
		}
		return status;
	}

	/**
	 * Returns null only when the file is missing and the message is null. Otherwise it returns the
	 * File whether or not it exists.
	 */
	public static File getFile(String fileName, String fileNotFoundErrMsg)
	{
		File masterFile = new File(fileName);
		if (!masterFile.exists())
		{
			if (fileNotFoundErrMsg == null)
				return null;
			XQEDebugLog.err.println();
		}
		return masterFile;
	}

	public static void deleteFile(String fileName)
	{
		File file = new File(fileName);
		// The delete result is ignored, so a missing file produces no error.
		file.delete();
	}

	public static void createOutputFolders(String outputFileName)
	{
		StringBuffer errMsg = new StringBuffer(ERROR);
		errMsg.append(FILE_DOES_NOT_EXIST).append(outputFileName);
		File outputFile = getFile(outputFileName, errMsg.toString());
		// getParentFile is null for a bare name with no directory part.
		File outputDirectory = outputFile.getParentFile();
		if (outputDirectory == null)
		{
			XQEDebugLog.err.println("Error: Unable to determine output folder");
			return;
		}
		// Creates every missing directory on the path.
		outputDirectory.mkdirs();
	}

	public static boolean compareFile(String outputFileName, String masterFileName)
	{
		// True only for no differences. An error also yields a non-empty status and so gives
		// false.
		return compareFileDiffInfo(outputFileName, masterFileName, true).length() == 0;
	}

	public static String compareFileDiffInfo(String masterFileName, String outputFileName)
	{
		// The first argument is treated as the new file by the three-argument overload.
		return compareFileDiffInfo(masterFileName, outputFileName, true);
	}

	/**
	 * True when the file is missing or has no content, so a first write to it starts a new file.
	 */
	public static boolean isEmptyFile(String fileName)
	{
		File file = new File(fileName);
		return !file.exists() || file.length() == 0;
	}

	public static void appendToFile(String fileName, String text)
	{
		try
		{
			// FileWriter uses the platform default charset, unlike the UTF-8 writers above.
			FileWriter writer = new FileWriter(fileName, true);
			writer.write(text);
			writer.close();
		} catch (Exception e)
		{
			XQEDebugLog.err.println(ERROR + e.getLocalizedMessage());
			mErrorLogger.log(e);
		}
	}

	public static String fileToString(String fileName)
	{
		StringBuffer errMsg = new StringBuffer(ERROR);
		errMsg.append(FILE_DOES_NOT_EXIST).append(fileName);
		File inputFile = getFile(fileName, errMsg.toString());
		FileInputStream inputStream = null;
		// Stays null if the file cannot be opened or read.
		String fileContents = null;
		try
		{
			inputStream = new FileInputStream(inputFile);
			fileContents = FileHandler.inputStreamToString(inputStream);
		}
		catch (Throwable e)
		{
			XQEDebugLog.err.println(ERROR_MSG + e.getMessage());
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					mErrorLogger.log(e);
				}
			}
		}
		return fileContents;
	}

	/**
	 * Converts an input stream to a string
	 * @param inputStream
	 * 				Input stream to convert to a string
	 * @return the stream as a string
	 */
	public static String inputStreamToString(InputStream inputStream)
	{
		// Every line gains "\n". CRLF therefore becomes LF, and a last line without a newline gets
		// one. On a read error, the content gathered so far is returned.
		StringBuilder inputStreamContent = new StringBuilder();
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new InputStreamReader(
					inputStream, UTF_8));

			String line;

			while ((line = reader.readLine()) != null)
				inputStreamContent.append(line).append("\n");

		}
		catch (Throwable e)
		{
			XQEDebugLog.err.println(ERROR_MSG + e.getMessage());
		}

		return inputStreamContent.toString();
	}
}
