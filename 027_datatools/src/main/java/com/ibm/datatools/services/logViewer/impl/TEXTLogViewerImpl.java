package com.ibm.datatools.services.logViewer.impl;

import com.ibm.datatools.services.log.LogException;
import com.ibm.datatools.services.log.LogMessages;
import com.ibm.datatools.services.logViewer.TEXTLogViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class implements the interface TEXTLogViewer. It reads text based
 * log file.
 * </p>
 *
 */
public class TEXTLogViewerImpl implements TEXTLogViewer {

	private String logFilePath;
	private File logFile;
	int fileLineNum;

	/**
	 * <p>
	 * Initialize the text log file parser with the log file path.
	 * </p>
	 *
	 * @param filePath
	 *            - the log file path.
	 * @throws LogException
	 */
	public TEXTLogViewerImpl(String filePath) throws LogException {
		// init checks the file and counts its lines before the path is stored, so a failed check
		// leaves no object behind.
		init(filePath);
		this.logFilePath = filePath;
	}

	/**
	 * <p>
	 * Validate the input value firstly and then create the log file handler.
	 * </p>
	 *
	 * @param filePath
	 *            - the log file path.
	 * @throws LogException
	 */
	private void init(String filePath) throws LogException {
		if (filePath == null || filePath.equals("")) {
			String errMsg = LogMessages
					.getFormattedMessage("ERROR.LOGVIEW_NO_FILE_NAME");
			throw new LogException(errMsg, new Exception());
		} else {
			createLogFile(filePath);
		}
		// The line count is taken once here; lines appended to the file later are not seen by the
		// read methods, which clamp to this count.
		fileLineNum = getLineNumber();
	}
	
	/**
	 * <p>
	 * First check whether the log file exists or not. If the file exists, make
	 * sure the handler is file and is able to read.
	 * </p>
	 *
	 * @param filePath
	 *            - the log file path.
	 * @throws LogException
	 */
	private void createLogFile(String filePath) throws LogException {
		logFile = new File(filePath);
		if (!logFile.exists()) {
			String[] args = new String[1];
			args[0] = filePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_FILE_NONEXIST", args);
			throw new LogException(errMsg, new Exception());
		} else if (!logFile.isFile()) {
			String[] args = new String[1];
			args[0] = filePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_FILE_NOTFILE", args);
			throw new LogException(errMsg, new Exception());
		} else if (!logFile.canRead()) {
			String[] args = new String[1];
			args[0] = filePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_FILE_NOTREAD", args);
			throw new LogException(errMsg, new Exception());
		}
	}

	/**
	 * <p>
	 * Get all lines of the log file. The lines are read and stored in an array
	 * list. Return the value to client is a copy of the text log file. So the
	 * operation on this return value won't affect the log file at all.
	 * </p>
	 *
	 * @return the content of the text log file.
	 */
	public List<String> getAllLines() throws LogException {
		List<String> content = null;

		if (this.logFile == null) {
			String errMsg = LogMessages
					.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTINIT");
			throw new LogException(errMsg, new Exception());
		}
		content = readTextFile(0, fileLineNum);
		return content;
	}

	/**
	 * <p>
	 * Get first firstN lines of the log file and return to user.
	 * </p>
	 *
	 * @return the content of the text log file.
	 */
	public List<String> getFirstNLines(int firstN) throws LogException {
		List<String> content = null;

		if (this.logFile == null) {
			String errMsg = LogMessages
					.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTINIT");
			throw new LogException(errMsg, new Exception());
		}
		content = readTextFile(0, firstN);
		return content;
	}

	/**
	 * <p>
	 * Get last lastN lines of the log file and return to user.
	 * </p>
	 *
	 * @return the content of the text log file.
	 */
	public List<String> getLastNLines(int lastN) throws LogException {
		List<String> content = null;

		if (this.logFile == null) {
			String errMsg = LogMessages
					.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTINIT");
			throw new LogException(errMsg, new Exception());
		}
		
		// Asking for more lines than the file has starts at line 0 and returns the whole file.
		int startN = fileLineNum - lastN;
		if(startN < 0)
			startN = 0;
		
		int endN = fileLineNum;
		
		content = readTextFile(startN, endN);
		return content;
	}

	/**
	 * <p>
	 * Get the lines of the log file from startN to endN and return to user.
	 * </p>
	 *
	 * @return the content of the text log file.
	 */
	public List<String> getLinesInBetween(int startN, int endN)
			throws LogException {
		List<String> content = null;

		if (this.logFile == null) {
			String errMsg = LogMessages
					.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTINIT");
			throw new LogException(errMsg, new Exception());
		}
		
		content = readTextFile(startN, endN);
		return content;
	}

	/**
	 * <p>
	 * Get the lines of the log file from line startN(include this line) to end
	 * of file and return to user.
	 * </p>
	 *
	 * @return the content of the text log file.
	 */
	public List<String> getLinesFromLineN(int startN) throws LogException {
		List<String> content = null;

		if (this.logFile == null) {
			String errMsg = LogMessages
					.getFormattedMessage("ERROR.LOGVIEW_FILE_NOTINIT");
			throw new LogException(errMsg, new Exception());
		}

		content = readTextFile(startN, fileLineNum);
		return content;
	}

	/**
	 * <p>
	 * Read the log file from startN to endN, startN include and endN exclude.
	 * </p>
	 *
	 * @return the content of the text log file.
	 */
	private List<String> readTextFile(int startN, int endN) throws LogException {
		List<String> buffer = new ArrayList<String>();
		// Ranges are half-open [startN, endN); an inverted range or a start past the end yields an
		// empty list rather than an error.
		if (startN > endN)
			return buffer;

		if (startN > this.fileLineNum)
			return buffer;

		FileReader fileReader = null;
		BufferedReader input = null;
		try {
			String line = null;
			int lineNumber = 0;

			// Negative starts and ends past the counted total are clamped, so callers may pass
			// loose bounds.
			if (startN < 0)
				startN = 0;
			if (endN > this.fileLineNum)
				endN = this.fileLineNum;

			fileReader = new FileReader(logFile);
			input = new BufferedReader(fileReader);

			/** skip the lines before startN **/
			if (lineNumber < startN) {
				// Lines before startN are read and dropped; a file shorter than the count just
				// ends the loop early.
				while (lineNumber < startN && (line = input.readLine()) != null)
					lineNumber++;
			}

			while (lineNumber < endN && (line = input.readLine()) != null) {
				buffer.add(line);
				lineNumber++;
			}

		} catch (Exception e) {
			String[] args = new String[1];
			args[0] = this.logFilePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_TEXT_READ_FAIL", args);
			// Any failure while reading, including a missing file, is reported as one read-fail
			// LogException with the cause kept.
			throw new LogException(errMsg, e);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
				String[] args = new String[1];
				args[0] = this.logFilePath;
				String errMsg = LogMessages.getFormattedMessage(
						"ERROR.LOGVIEW_TEXT_CLOSE_FAIL", args);
				throw new LogException(errMsg, e);
			}
		}
		return buffer;
	}

	/**
	 * <p>
	 * Get the total number of lines of the text log file.
	 * </p>
	 *
	 * @return the total line number of text file.
	 */
	public long getTotalNumberOfLines() throws LogException {
		return this.fileLineNum;
	}

	/**
	 * <p>
	 * This method will return the line number of a text file.
	 * </p>
	 *
	 * @return the line number of text file.
	 */
	private int getLineNumber() throws LogException {
		int countRec = 0;
		RandomAccessFile randFile = null;
		FileReader fileRead = null;
		LineNumberReader lineRead = null;

		try {
			long lastRec;
			randFile = new RandomAccessFile(logFile, "r");
			lastRec = randFile.length();

			// Counts the lines by reading each one, so a trailing newline does not count as an
			// extra line. Example: "a\nb\n" reads two lines, count is 2.
			if (lastRec > 2) {
				fileRead = new FileReader(logFile);
				lineRead = new LineNumberReader(fileRead);
				while (lineRead.readLine() != null)
					countRec++;
			} else if (lastRec == 2) {
				fileRead = new FileReader(logFile);
				lineRead = new LineNumberReader(fileRead);
				lineRead.skip(lastRec);
				countRec = lineRead.getLineNumber();
				if (countRec == 1)
					countRec = 0;
				else
					countRec = 1;
			} else if (lastRec == 1)
				countRec = 1;
		} catch (Exception e) {
			String[] args = new String[1];
			args[0] = this.logFilePath;
			String errMsg = LogMessages.getFormattedMessage(
					"ERROR.LOGVIEW_TEXT_COUNTLINE_FAIL", args);
			throw new LogException(errMsg, e);
		} finally {
			try {
				if (randFile != null)
					randFile.close();
				if (fileRead != null)
					fileRead.close();
				if (lineRead != null)
					lineRead.close();
			} catch (Exception e) {
				String[] args = new String[1];
				args[0] = this.logFilePath;
				String errMsg = LogMessages.getFormattedMessage(
						"ERROR.LOGVIEW_TEXT_CLOSE_FAIL", args);
				throw new LogException(errMsg, e);
			}
		}
		return countRec;
	}

	public FileInputStream getInputStream() throws FileNotFoundException {
		// The caller owns the returned stream and must close it.
		FileInputStream input = new FileInputStream(logFile);
		return input;
	}
}
