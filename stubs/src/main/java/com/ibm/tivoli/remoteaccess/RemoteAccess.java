/*
 * Stand-in for IBM's remote access library (not served by Maven Central): the session to a host
 * on which the cube server administration runs commands and handles files. Only the members the
 * cube server calls. See BaseProtocol for what this stand-in can reach.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.nio.charset.Charset;

public interface RemoteAccess extends Cloneable {

	public void beginSession() throws ConnectException, RemoteAccessAuthException;

	public void endSession();

	public boolean isProtocolAvailable();

	public String getHostname();

	public OSInfo getOS() throws ConnectException;

	public Charset getRemoteCharset() throws ConnectException, UnsupportedEncodingException;

	public void setConversionCharset(Charset charset);

	public Charset getConversionCharset();

	public void setTimeout(int millis);

	public int getTimeout();

	public void setInternalRunTimeout(int millis);

	public int getInternalRunTimeout();

	public void setCurrentDirectory(String dir);

	public ProgramOutput run(String command) throws ConnectException, IOException;

	public boolean exists(String path) throws ConnectException;

	public void mkDir(String path) throws ConnectException, IOException;

	/** The first entry describes the path itself; for a directory its entries follow. */
	public FileInfo[] listFiles(String path) throws ConnectException, IOException;

	public void rm(String path, boolean recursive, boolean ignoreErrors) throws ConnectException, IOException;

	public ConvertingReader getFileReader(String path) throws ConnectException, FileNotFoundException;

	/** Copies a remote text file to the local file, or into the local directory under its own name. */
	public void getTextFile(String remotePath, File localFile) throws ConnectException, IOException;

	public void getTextFile(String remotePath, String localDirectory) throws ConnectException, IOException;

	public void putTextFile(File localFile, String remotePath) throws ConnectException, IOException;

	public ProcessInfo[] getProcessInfo(int pid) throws ConnectException, IOException;

	public void killProcess(ProcessInfo process, boolean force) throws ConnectException, IOException;

	public PortInfo[] getTCPPortInfo(int port) throws ConnectException, IOException;

	public Object clone() throws CloneNotSupportedException;
}
