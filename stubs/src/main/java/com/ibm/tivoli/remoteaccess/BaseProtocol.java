/*
 * Stand-in for IBM's remote access library (not served by Maven Central). This stand-in reaches
 * only the machine it runs on: a session to this machine (its host name, "localhost" or a
 * loopback address) runs commands through the local shell and handles files through the local
 * file system, whatever the protocol; a session to another host is refused with a
 * ConnectException. isProtocolAvailable tells whether the protocol's port answers on the host.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Stream;

import com.ibm.tivoli.remoteaccess.log.Logger;

public abstract class BaseProtocol implements RemoteAccess {
	private static Logger logger;
	private static boolean logging;

	private final String host;
	protected final String user;
	protected final byte[] password;
	private final int port;
	private boolean inSession;
	private Charset conversionCharset = Charset.defaultCharset();
	private int timeout = -1;
	private int internalRunTimeout = -1;
	private String currentDirectory;

	protected BaseProtocol(String user, byte[] password, String host, int port) {
		this.user = user;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	public static void startLogging() {
		logging = true;
	}

	public static void setLogger(Logger l) {
		logger = l;
	}

	protected static void trace(String message) {
		if (logging && logger != null) {
			logger.log(Level.FINE, message);
		}
	}

	public String getHostname() {
		return host;
	}

	/** True when the host is this machine. */
	protected boolean isLocalHost() {
		if (host == null || host.equalsIgnoreCase("localhost")) {
			return true;
		}
		try {
			InetAddress addr = InetAddress.getByName(host);
			return addr.isLoopbackAddress() || addr.isAnyLocalAddress()
					|| java.net.NetworkInterface.getByInetAddress(addr) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The user name and password are never checked here, so RemoteAccessAuthException is never
	 * thrown, unlike IBM's library, which logs on to the host with them when the session begins.
	 */
	public void beginSession() throws ConnectException, RemoteAccessAuthException {
		if (!isLocalHost()) {
			throw new ConnectException("host " + host + " cannot be reached by this remote access stand-in");
		}
		trace("begin session on " + host + " (" + getClass().getSimpleName() + ")");
		inSession = true;
	}

	public void endSession() {
		inSession = false;
	}

	private void checkSession() throws ConnectException {
		if (!inSession) {
			throw new ConnectException("no session to " + host);
		}
	}

	/** The protocol's port answers on the host (local protocols: the host is this machine). */
	public boolean isProtocolAvailable() {
		if (port <= 0) {
			return isLocalHost();
		}
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host == null ? "localhost" : host, port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public OSInfo getOS() throws ConnectException {
		checkSession();
		return new OSInfo(System.getProperty("os.name"), File.separatorChar, File.pathSeparatorChar);
	}

	public Charset getRemoteCharset() throws ConnectException, UnsupportedEncodingException {
		checkSession();
		return Charset.defaultCharset();
	}

	public void setConversionCharset(Charset charset) {
		conversionCharset = charset;
	}

	public Charset getConversionCharset() {
		return conversionCharset;
	}

	public void setTimeout(int millis) {
		timeout = millis;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setInternalRunTimeout(int millis) {
		internalRunTimeout = millis;
	}

	public int getInternalRunTimeout() {
		return internalRunTimeout;
	}

	public void setCurrentDirectory(String dir) {
		currentDirectory = dir;
	}

	public ProgramOutput run(String command) throws ConnectException, IOException {
		checkSession();
		trace("run " + command);
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("/bin/sh", "-c", command);
		if (currentDirectory != null) {
			pb.directory(new File(currentDirectory));
		}
		Process p = pb.start();
		p.getOutputStream().close();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
		errReader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		try {
			if (timeout > 0) {
				if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
					p.destroyForcibly();
					throw new IOException("command timed out after " + timeout + " ms: " + command);
				}
			} else {
				p.waitFor();
			}
			errReader.join();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("interrupted: " + command);
		}
		return new ProgramOutput(new String(out.toByteArray(), conversionCharset),
				new String(err.toByteArray(), conversionCharset), p.exitValue());
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException e) {
			// the process went away; what was read is kept
		}
	}

	public boolean exists(String path) throws ConnectException {
		checkSession();
		return new File(path).exists();
	}

	public void mkDir(String path) throws ConnectException, IOException {
		checkSession();
		Files.createDirectories(Paths.get(path));
	}

	public FileInfo[] listFiles(String path) throws ConnectException, IOException {
		checkSession();
		File f = new File(path);
		if (!f.exists()) {
			return new FileInfo[0];
		}
		List<FileInfo> infos = new ArrayList<FileInfo>();
		infos.add(info(f));
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				infos.add(info(c));
			}
		}
		return infos.toArray(new FileInfo[infos.size()]);
	}

	private static FileInfo info(File f) {
		return new FileInfo(f.getPath(), f.isDirectory() ? FileInfo.DIRECTORY : FileInfo.FILE, f.length());
	}

	public void rm(String path, boolean recursive, boolean ignoreErrors) throws ConnectException, IOException {
		checkSession();
		Path p = Paths.get(path);
		try {
			if (recursive && Files.isDirectory(p)) {
				try (Stream<Path> all = Files.walk(p)) {
					for (Path q : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
						Files.delete(q);
					}
				}
			} else {
				Files.delete(p);
			}
		} catch (IOException e) {
			if (!ignoreErrors) {
				throw e;
			}
		}
	}

	public ConvertingReader getFileReader(String path) throws ConnectException, FileNotFoundException {
		checkSession();
		return new ConvertingReader(new FileInputStream(path), conversionCharset);
	}

	public void getTextFile(String remotePath, File localFile) throws ConnectException, IOException {
		checkSession();
		String text = new String(Files.readAllBytes(Paths.get(remotePath)), conversionCharset);
		Files.write(localFile.toPath(), text.getBytes(Charset.defaultCharset()));
	}

	public void getTextFile(String remotePath, String localDirectory) throws ConnectException, IOException {
		getTextFile(remotePath, new File(localDirectory, new File(remotePath).getName()));
	}

	public void putTextFile(File localFile, String remotePath) throws ConnectException, IOException {
		checkSession();
		String text = new String(Files.readAllBytes(localFile.toPath()), Charset.defaultCharset());
		Path tmp = Files.createTempFile(Paths.get(remotePath).toAbsolutePath().getParent(), ".put", ".tmp");
		Files.write(tmp, text.getBytes(conversionCharset));
		Files.move(tmp, Paths.get(remotePath), StandardCopyOption.REPLACE_EXISTING);
	}

	public ProcessInfo[] getProcessInfo(int pid) throws ConnectException, IOException {
		checkSession();
		Optional<ProcessHandle> h = ProcessHandle.of(pid);
		if (!h.isPresent() || !h.get().isAlive()) {
			return new ProcessInfo[0];
		}
		return new ProcessInfo[] { new ProcessInfo(pid, h.get().info().command().orElse("")) };
	}

	public void killProcess(ProcessInfo process, boolean force) throws ConnectException, IOException {
		checkSession();
		Optional<ProcessHandle> h = ProcessHandle.of(process.getID());
		if (h.isPresent()) {
			if (force) {
				h.get().destroyForcibly();
			} else {
				h.get().destroy();
			}
		}
	}

	/** A port some process listens on is LISTEN; a free port gives no entry. */
	public PortInfo[] getTCPPortInfo(int port) throws ConnectException, IOException {
		checkSession();
		try (ServerSocket s = new ServerSocket()) {
			s.setReuseAddress(false);
			s.bind(new InetSocketAddress(port));
			return new PortInfo[0];
		} catch (IOException inUse) {
			return new PortInfo[] { new PortInfo(port, SocketState.LISTEN) };
		}
	}

	public Object clone() throws CloneNotSupportedException {
		BaseProtocol copy = (BaseProtocol) super.clone();
		copy.inSession = false;
		return copy;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + host + "]";
	}
}
