package com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Starts an MonetDB database in a separate process.
 * 
 */
public final class LocalMonetDBServer {
	public static final String DB_NAME = "aurora_db";
	public static final String HOSTNAME = "localhost";
	public static final String USERNAME = "monetdb";
	public static final String PASSWORD = "monetdb";

	private static final String MSERVER5 = "bin" + File.separatorChar + "mserver5";

	private final Process mProcess;
	private final int mPort;
	private final String mDBFarmPath;

	/**
	 * Starts a previously installed MonetDB server.
	 *
	 * @param monetdbInstallPath the path (absolute) where MonetDB is installed. The "bin" and "lib" folders are located under this path.
	 * @param dbFarmPath the path where database files for all database should be located.
	 * @param port the port that the server should listen on.
	 * @param outputFile if not <code>null</code> redirects the output to this file.
	 * @return the created server.
	 * @throws IOException
	 */
	public static LocalMonetDBServer start(String monetdbInstallPath, String dbFarmPath, int port, File outputFile) throws IOException {
		ProcessBuilder pb = new ProcessBuilder();

		// Strips any trailing separator so the joined paths below never hold a doubled separator,
		// e.g. "/opt/monetdb/" becomes "/opt/monetdb" and "bin" gives "/opt/monetdb/bin".
		monetdbInstallPath = FilenameUtils.normalizeNoEndSeparator(monetdbInstallPath);

		pb.environment().putAll(System.getenv());

		// Only one of the two spellings is read and written back, so an existing variable keeps
		// its own name instead of a second one being added beside it.
		boolean upperCasePath = pb.environment().containsKey("PATH");
		String originalPath = null;

		if (upperCasePath) {
			originalPath = pb.environment().get("PATH");
		} else {
			originalPath = pb.environment().get("Path");
		}

		// add our path entries ahead of the rest
		// the path variable may be named either "PATH" or "Path" depending on the platform
		// setup the path for mserver5
		StringBuilder pathBuilder = new StringBuilder();
		// Yields "<install>/bin:<install>/lib:<install>/lib/monetdb5" ahead of any original path,
		// using the platform's separator characters.
		appendPathComponents(pathBuilder, monetdbInstallPath, "bin");
		pathBuilder.append(File.pathSeparatorChar);
		appendPathComponents(pathBuilder, monetdbInstallPath, "lib");
		pathBuilder.append(File.pathSeparatorChar);
		appendPathComponents(pathBuilder, monetdbInstallPath, "lib", "monetdb5");

		// With no path variable at all, only the MonetDB entries are set.
		if (null != originalPath) {
			pathBuilder.append(File.pathSeparatorChar);
			pathBuilder.append(originalPath);
		}

		if (upperCasePath) {
			pb.environment().put("PATH", pathBuilder.toString());
		} else {
			pb.environment().put("Path", pathBuilder.toString());
		}

		// Merging stderr into stdout gives waitForPrompt and the gobbler a single stream to drain,
		// so neither pipe can fill up and stall the server.
		pb.redirectErrorStream(true);
		pb.directory(new File(monetdbInstallPath));

		Process process = null;

		try {
			// Any failure here, including an end of stream before the prompt, triggers the retry
			// with --dbfarm and --dbname; an IOException from that second try goes to the caller.
			process = createProcessWithDBPath(pb, dbFarmPath, monetdbInstallPath, port);
		} catch (Exception ex) {
			// fall back to the older DBFarm way
			process = createProcessWithDBFarm(pb, dbFarmPath, monetdbInstallPath, port);
		}

		OutputStream logStream = null;
		if (null != outputFile) {
			try {
				// A log file that can't be opened is ignored; output is then read and discarded
				// rather than failing the start.
				logStream = new FileOutputStream(outputFile);
			} catch (IOException ex) {
				// We can not log to the file
			}
		}

		// Keep reading the server's output so that it never blocks writing to a full pipe.
		new InputGobbler(DB_NAME, process.getInputStream(), logStream).start();

		return new LocalMonetDBServer(process, port, dbFarmPath);
	}

	private static Process createProcessWithDBFarm(ProcessBuilder pb, String dbFarmPath, String monetdbInstallPath, int port)
			throws IOException {
		// Start the mserver5 process with the required arguments.
		pb.command(monetdbInstallPath + File.separatorChar + MSERVER5,
				"--set", "\"prefix=" + monetdbInstallPath + "\"",
				"--set", "\"exec_prefix=" + monetdbInstallPath + "\"",
				"--set", "\"mapi_port=" + Integer.toString(port) + "\"",
				"--dbfarm=" + FilenameUtils.normalizeNoEndSeparator(dbFarmPath),
				"--dbname=" + DB_NAME);

		Process process = pb.start();
		waitForPrompt(process);
		return process;
	}

	private static Process createProcessWithDBPath(ProcessBuilder pb, String dbFarmPath, String monetdbInstallPath, int port)
			throws IOException {
		// Start the mserver5 process with the required arguments.
		pb.command(monetdbInstallPath + File.separatorChar + MSERVER5,
				"--set", "\"prefix=" + monetdbInstallPath + "\"",
				"--set", "\"exec_prefix=" + monetdbInstallPath + "\"",
				"--set", "\"mapi_port=" + Integer.toString(port) + "\"",
				"--dbpath=" + FilenameUtils.normalizeNoEndSeparator(dbFarmPath + "/" + DB_NAME));

		Process process = pb.start();
		waitForPrompt(process);
		return process;
	}

	/**
	 * Appends the prefix followed by each component, each preceded by the platform's file
	 * separator.
	 */
	private static void appendPathComponents(StringBuilder sb, String prefix, String... components) {
		sb.append(prefix); 
		for (String c : components) {
			sb.append(File.separatorChar).append(c);
		}
	}

	/**
	 * Reads off the standard output of <code>p</code>,
	 * until it sees a char '>' which is the prompt.
	 *
	 * @param p process to read output of
	 * @throws IOException if STDOUT is closed by the process.
	 */
	private static void waitForPrompt(Process p) throws IOException {
		InputStream is = p.getInputStream();

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder messageBuf = new StringBuilder();

		/*
		 * MonetDB on startup will output to the console information regarding
		 * the backend that it is using and other messages.  monetdb writes non-error
		 * messages to stdout, therefore we must also read stdout (using readLine)
		 * until we see something that indicates that monetdb has been initialized.
		 * 
		 * We check to see if monetdb is at a prompt ready for our command by
		 * looking for an '>' at the start of a line.
		 */
		while (true) {
			// Only the first character of each line is checked for '>'; a '>' later in a line is
			// taken by readLine as plain message text.
			int ch = reader.read();
			boolean isEndOfStream = (-1 == ch);
			if (isEndOfStream) {
				// The text collected so far goes into the exception so a failed start shows what
				// the server printed.
				throw new EOFException("Unexpected End-Of-File. Console messages: " + messageBuf.toString());
			} else if ((char) ch == '>') {
				return;
			} else {
				messageBuf.append((char) ch);
			}
			String readLine = reader.readLine();

			if (null == readLine) {
				throw new EOFException("Unexpected End-Of-File. Console messages: " + messageBuf.toString());
			}

			messageBuf.append(readLine).append("\n");
		}
	}

	private LocalMonetDBServer(Process process, int port, String dbFarmPath) {
		mProcess = process;
		mPort = port;
		mDBFarmPath = dbFarmPath;
	}

	/**
	 * @return the host name to access the database.
	 */
	public String getHostName() {
		return HOSTNAME;
	}

	/**
	 * @return the port that the database listens on.
	 */
	public int getPort() {
		return mPort;
	}

	/**
	 * @return the path to the database farm.
	 */
	public String getDBFarmPath() {
		return mDBFarmPath;
	}

	/**
	 * @return the name of the database.
	 */
	public String getDBName() {
		return DB_NAME;
	}

	/**
	 * @return the user name to access the database.
	 */
	public String getUserName() {
		return USERNAME;
	}

	/**
	 * @return the password to access the database.
	 */
	public String getPassword() {
		return PASSWORD;
	}

	/**
	 * @return the stream from which the server's STDIN can be written to.
	 */
	public OutputStream getOutputStream() {
		// Writing to this stream sends input to the server; shutdown closes it.
		return mProcess.getOutputStream();
	}

	/**
	 * @return the stream from which the server's STDOUT and STDERR can be read.
	 */
	public InputStream getInputStream() {
		// The InputGobbler thread also reads this stream, so a second reader gets only whatever
		// bytes it takes first.
		return mProcess.getInputStream();
	}

	/**
	 * Shutdowns down the database gracefully.
	 *
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void shutdown() throws IOException, InterruptedException {
		try {
			// Closing stdin gives the server end-of-input and a chance to exit before destroy, 500
			// ms later.
			mProcess.getOutputStream().close();
			Thread.sleep(500);
			mProcess.destroy();
		} finally {
			// In the finally block so that the wait for the process to end also happens if closing
			// or sleeping throws.
			mProcess.waitFor();
		}
	}

	/*
	 * ProcessBuilder inputGobbler
	 * 
	 * Read all content from stderr/stdout and forward it to the specified stream.
	 * If a stream is not specified, the content will be discarded.
	 */
	private static final class InputGobbler extends Thread {
		private final InputStream mIn;
		private final OutputStream mLogStream;

		public InputGobbler(String dbName, InputStream in, OutputStream logStream) {
			this.mIn = in;
			this.mLogStream = logStream;
			// As a daemon, this thread does not keep the JVM alive if the server never closes its
			// output.
			setDaemon(true);
			setName("MonetDB-InputGobbler-" + dbName);
		}

		@Override
		public void run() {
			try {
				while (true) {
					int b = mIn.read();
					if (-1 == b) {
						break;
					}
					if (null != mLogStream) {
						mLogStream.write(b);
						// Flushing after every byte keeps the log current if the process dies, at
						// the cost of one write per byte.
						mLogStream.flush();
					}
				}
			} catch (IOException ex) {
			} finally {
				try {
					if (null != mLogStream) {
						mLogStream.close();
					}
				} catch (IOException ex) {
				}
			}
		}
	}

}
