/*
 * Opens one main remote-access session to a host and runs commands on copies of it. openServer
 * builds a protocol for the chosen connection type from the stored user name and password bytes,
 * applies the two timeouts, begins the session, and records the host's OS info and charset. launch
 * runs a command on a cloned session in a RunThread that is tracked until wait joins it. run does
 * the same work synchronously. closeServer stops every tracked thread, ends each one's session and
 * then ends the main one. Credentials and timeouts are read only inside openServer, so they must
 * be set before it is called, and launch, run and closeServer need openServer to have run first so
 * that ra is not null.
 */
package com.ibm.cubeservices.util.remote;

import com.ibm.tivoli.remoteaccess.AS400Protocol;
import com.ibm.tivoli.remoteaccess.LocalUNIXProtocol;
import com.ibm.tivoli.remoteaccess.LocalWindowsProtocol;
import com.ibm.tivoli.remoteaccess.OSInfo;
import com.ibm.tivoli.remoteaccess.REXECProtocol;
import com.ibm.tivoli.remoteaccess.RSHProtocol;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.RemoteAccessAuthException;
import com.ibm.tivoli.remoteaccess.SSHProtocol;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class RemoteControl {

    /**
     * Main session, replaced on each openServer; launch and run clone it rather than using it
     * directly.
     */
    private RemoteAccess ra = null;
    /**
     * Maps each launched thread to itself, so it works as a set; entries leave it through wait or
     * closeServer.
     */
    private HashMap<RunThread, RunThread> allThreads = new HashMap<RunThread, RunThread>();

	/**
	 * UTF-8 bytes of the password, handed to the password-based protocols; null until setPassword
	 * succeeds.
	 */
	private byte[] bPassword;
	private String sUser;
	private OSInfo info;

    // -1 means the protocol's own timeout is kept
    private int timeout = -1;
	/**
	 * Internal run timeout, with the same -1 convention as timeout.
	 */
	private int int_timeout = -1;
    /**
     * Stays null with the no-argument constructor, so every method checks it before logging.
     */
    private Logger logger = null;
    
	public RemoteControl() {
	}

	/**
	 * The logger is used at once, so passing null here throws a NullPointerException.
	 */
	public RemoteControl(Logger rxaTraceLogger) {
        logger = rxaTraceLogger;
        logger.entering(this.getClass().getSimpleName(), "constructor");
	}

	private static int DEFAULT_AC_FILESIZE = 1024000;
	private static int DEFAULT_AC_FILEBACKUPS = 5;
	private static boolean DEFAULT_FILEROLL = true;

    /**
     * A null password throws at getBytes. If UTF-8 were unsupported, bPassword would keep its
     * earlier value. Only one asterisk per character is logged, so "abc" is logged as "password =
     * ***".
     */
    public void setPassword(String password) {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "setPassword");
        }
        try {
            bPassword = password.getBytes("UTF8");
        } catch (UnsupportedEncodingException uee) {
            // do nothing
        }
        String pwString = "";
        for (int i = 0; i < password.length(); i++) {
            pwString += "*";
        }
        if (logger != null) {
            logger.info("password = " + pwString);
        }
    }

	public void setUserName(String name) {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "setUserName");
            logger.info("userName = " + name);
        }
		sUser = name;
        if (logger != null) {
            logger.exiting(this.getClass().getSimpleName(), "setUserName");
        }
	}

	public boolean isLocal(String hName) {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "isLocal");
        }

        if (hName == null || hName.equalsIgnoreCase("localhost")) {
            if (logger != null) {
                logger.info("host [" + hName + "] is local");
                logger.exiting(this.getClass().getSimpleName(), "isLocal");
            }
            return true;
        }
        
		try {
			InetAddress addr = InetAddress.getLocalHost();
			if (addr.getHostAddress().equals(hName)) {
	            if (logger != null) {
					logger.info("host [" + addr.getHostAddress() + "] is local");
		            logger.exiting(this.getClass().getSimpleName(), "isLocal");
	            }
				return true;
			} else {
				String hostname = addr.getHostName();
				if (hName.equals(hostname)) {
		            if (logger != null) {
						logger.info("host [" + addr.getHostName() + "] is local");
						logger.exiting(this.getClass().getSimpleName(), "isLocal");
		            }
					return true;
				}
			}
		} catch (UnknownHostException uhe) {
			// do nothing, just want to ignore this error and treat like host isn't local based on name
		}
        if (logger != null) {
            logger.info("host is not local");
            logger.exiting(this.getClass().getSimpleName(), "isLocal");
        }
		return false;
	}

	/**
	 * Local and RSH protocols take no password, and the two local ones take no user either. Any
	 * other value throws IllegalArgumentException before any session is touched.
	 */
	private RemoteAccess getAccessType(String host, int connType) {
		switch (connType) {
		case RemoteServerCommand.CONN_LOCAL:
			return new LocalUNIXProtocol(host);
		case RemoteServerCommand.CONN_WINDOWS:
			return new WindowsProtocol(sUser, bPassword, host);
		case RemoteServerCommand.CONN_SSH:
			return new SSHProtocol(sUser, bPassword, host);
		case RemoteServerCommand.CONN_RSH:
			return new RSHProtocol(sUser, host);
		case RemoteServerCommand.CONN_REXEC:
			return new REXECProtocol(sUser, bPassword, host);
		case RemoteServerCommand.CONN_AS400:
			return new AS400Protocol(sUser, bPassword, host);
		case RemoteServerCommand.CONN_LOCAL_WINDOWS:
			return new LocalWindowsProtocol(host);
		default:
			throw new IllegalArgumentException("Unrecognized connection option: " + connType);
		}
	}

	public void openServer(String host, int connType) throws ConnectException, RemoteAccessAuthException, FileNotFoundException {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "openServer");
        }
        RemoteAccess protocol = getAccessType(host, connType);
        
        if (logger != null) {
            logger.info("protocol = " + protocol);
        }

		// To override the timeout at the command line, look for the REMOTE_TIMEOUT environment variable.
		String envTimeout = System.getenv("REMOTE_TIMEOUT");
		// The environment variable wins over the JVM property of the same name.
		if (envTimeout == null) {
			// If can't find the REMOTE_TIMEOUT environment variable, then
			// look for the REMOTE_TIMEOUT JVM parameter
    		envTimeout = System.getProperty("REMOTE_TIMEOUT");
		}
		
		// Integer.decode accepts hex and octal, so "0x1E" gives 30. A bad value keeps the current
		// timeout. The result is stored in the field, so it also applies to later openServer
		// calls.
		if (envTimeout != null) {
			int iTimeout = getTimeout();
			try {
				iTimeout = Integer.decode(envTimeout).intValue();
			} catch (Exception nfe) {
				// assume incorrect, so keep the current timeout
			}
	        if (logger != null) {
	            logger.info("read timeout from REMOTE_TIMEOUT: " + iTimeout);
	        }
			setTimeout(iTimeout);
		}
		
		// This is set before beginSession, so the timeout covers session start; -1 leaves the
		// protocol default.
		if (getTimeout() != -1) {
			protocol.setTimeout(getTimeout());
		}

		try {
			// The previous main session is ended before it is replaced, but sessions of
			// still-running launched threads are left open.
			if (ra != null) {
				ra.endSession();
		        if (logger != null) {
		            logger.info("ending session");
		        }
			}
			ra = protocol;
			if (ra == null) {
				throw new IllegalStateException("failed to create remote access");
            }
			ra.beginSession();
	        if (logger != null) {
	            logger.info("beginning session");
	        }
		} catch (RemoteAccessAuthException e) {
			e.printStackTrace();
			throw e;
		}
		
		// The OS info is queried only after the session has begun.
		info = ra.getOS();
        if (logger != null) {
            logger.info("info = " + info);
        }
        
        Charset set = null;
        try {
            // The remote charset becomes the conversion charset for this session; the local
            // charset is only logged.
            set = ra.getRemoteCharset();
        } catch (UnsupportedEncodingException e) {
            if (logger != null) {
                logger.severe(e.getLocalizedMessage());
            }
            throw new RuntimeException(e);
        }
        Charset localch = Charset.defaultCharset();
        if (set != null) {
            if (logger != null) {
                logger.info("remote charset = " + set.displayName());
            }
            ra.setConversionCharset(set);
        } else {
            if (logger != null) {
                logger.info("remote charset = null");
            }
        }
        if (logger != null) {
            logger.info("local charset = " + localch.displayName());
        }
		
		// To override the internal timeout at the command line, look for the
		// REMOTE_INTERNAL_TIMEOUT environment variable or JVM parameter.
		String envIntTimeout = System.getenv("REMOTE_INTERNAL_TIMEOUT");
		if (envIntTimeout == null) {
			// If can't find the REMOTE_INTERNAL_TIMEOUT environment variable,
			// then look for the REMOTE_INTERNAL_TIMEOUT JVM parameter
			envIntTimeout = System.getProperty("REMOTE_INTERNAL_TIMEOUT");
		}
		
		// Parsed and persisted the same way as REMOTE_TIMEOUT above.
		if (envIntTimeout != null) {
			int iiTimeout = getInternalTimeout();
			try {
				iiTimeout = Integer.decode(envIntTimeout).intValue();
			} catch (Exception nfe) {
				// assume incorrect, so keep the current internal timeout
			}
	        if (logger != null) {
	            logger.info("read internal timeout from REMOTE_INTERNAL_TIMEOUT: " + iiTimeout);
	        }
			setInternalTimeout(iiTimeout);
		}

		// Unlike the main timeout, this one is applied after the session has begun.
		if (getInternalTimeout() != -1) {
			protocol.setInternalRunTimeout(getInternalTimeout());
		}
        if (logger != null) {
            logger.info("rxa internal timeout after openServer = " + protocol.getInternalRunTimeout());
            logger.info("rxa timeout after openServer = " + protocol.getTimeout());
            logger.exiting(this.getClass().getSimpleName(), "openServer");
        }		
	}

	/**
	 * Each call clones the main session, begins it, copies the remote charset and hands it to a
	 * new running thread. A null command gets past the logging but throws when the thread is
	 * built. The caller must later pass the thread to wait so its session is ended.
	 */
	public RunThread launch(ICommand command) throws ConnectException, RemoteAccessAuthException, FileNotFoundException {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "launch");
            logger.info("command = " + (command == null ? "null" : command.getCommandString()));
        }
        RemoteAccess newRa = cloneAccess(ra);
        newRa.beginSession();

		try {
		    newRa.setConversionCharset(ra.getRemoteCharset());
	        if (logger != null) {
	            logger.info("setting conversion charset to " + newRa.getConversionCharset().displayName());
	        }
		} catch (UnsupportedEncodingException uec) {
            throw new RuntimeException(uec);
		}

		RunThread rt = new RunThread(newRa, command.getCommandString(), command.getWorkDir());
		rt.start();
		// Registered only after starting, so a start failure leaves nothing tracked.
		allThreads.put(rt, rt);
        if (logger != null) {
            logger.exiting(this.getClass().getSimpleName(), "launch");
        }
		return rt;
	}

	/**
	 * Runs the command synchronously on a cloned session. This session is ended before returning.
	 */
	public void run(ICommand command) throws ConnectException, RemoteAccessAuthException, IOException {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "run");
            logger.info("command = " + (command == null ? "null" : command.getCommandString()));
        }
		// The cloned session is ended in the finally block, even when setting the charset or
		// running the command throws.
		RemoteAccess newRa = cloneAccess(ra);
		newRa.beginSession();
		try {

        try {
            newRa.setConversionCharset(ra.getRemoteCharset());
            if (logger != null) {
                logger.info("setting conversion charset to " + newRa.getConversionCharset().displayName());
            }
        } catch (UnsupportedEncodingException uec) {
            throw new RuntimeException(uec);
        }

		newRa.run(command.getCommandString());
		} finally {
			newRa.endSession();
		}
        if (logger != null) {
            logger.exiting(this.getClass().getSimpleName(), "run");
        }
	}
	
	/**
	 * A protocol that refuses cloning surfaces as an IllegalStateException with no message.
	 */
	private RemoteAccess cloneAccess(RemoteAccess ra) {
		RemoteAccess newRa = null;
		try {
		    newRa = (RemoteAccess)ra.clone();
		} catch (CloneNotSupportedException cnse) {
            throw new IllegalStateException();
		}
		return newRa;
	}

	/**
	 * Joins first, so this blocks until the command finishes, and only then untracks the thread
	 * and ends its session. If interrupted, the trace is printed and the thread stays in
	 * allThreads with its session open, to be handled by closeServer.
	 */
	public void wait(RunThread thread) {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "wait");
        }
		try {
			thread.join();
			allThreads.remove(thread);
			RemoteAccess ra = thread.getRemoteAccess();
			ra.endSession();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
        if (logger != null) {
            logger.exiting(this.getClass().getSimpleName(), "wait");
        }
	}

	public void closeServer() {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "closeServer");
        }
		// Removing through the iterator lets entries drop out during the loop without a
		// ConcurrentModificationException.
		Set<RunThread> set = allThreads.keySet();
		Iterator<RunThread> iter = set.iterator();
		while (iter.hasNext()) {
			RunThread rt = iter.next();
			// The flag is set before the interrupt, so a thread woken by the interrupt sees it
			// set.
			rt.stopMe = true;
			rt.interrupt();
			iter.remove();
			if (rt.getRemoteAccess() != null) {
		        if (logger != null) {
		            logger.info("ending session");
		        }
				rt.getRemoteAccess().endSession();
			}
		}
		// The main session is ended last, after every cloned session.
		ra.endSession();
        if (logger != null) {
            logger.info("ending main session");
            logger.exiting(this.getClass().getSimpleName(), "closeServer");
        }
	}

	/**
	 * Returns the shared main session itself rather than a clone.
	 */
	public RemoteAccess getRA() {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "getRA");
            logger.info("returning ra = " + ra);
            logger.exiting(this.getClass().getSimpleName(), "getRA");
        }
		return ra;
	}
	
	public OSInfo getOSInfo() {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "getOSInfo");
            logger.info("returning info = " + info);
            logger.exiting(this.getClass().getSimpleName(), "getOSInfo");
        }
		return info;
	}
	
	/**
	 * Takes effect only at the next openServer, and may be overridden there by REMOTE_TIMEOUT.
	 */
	public void setTimeout(int timeout) {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "setTimeout");
            logger.info("setting timeout = " + timeout);
            logger.exiting(this.getClass().getSimpleName(), "setTimeout");
        }
		this.timeout = timeout;
	}
	
	public int getTimeout() {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "getTimeout");
            logger.info("returning timeout = " + timeout);
            logger.exiting(this.getClass().getSimpleName(), "getTimeout");
        }
		return timeout;
	}
	
	/**
	 * Like setTimeout, this is read at the next openServer and may be overridden by
	 * REMOTE_INTERNAL_TIMEOUT.
	 */
	public void setInternalTimeout(int timeout) {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "setInternalTimeout");
            logger.info("setting internal timeout = " + timeout);
            logger.exiting(this.getClass().getSimpleName(), "setInternalTimeout");
        }
		this.int_timeout = timeout;
	}
	
	public int getInternalTimeout() {
        if (logger != null) {
            logger.entering(this.getClass().getSimpleName(), "getInternalTimeout");
            logger.info("returning internal timeout = " + int_timeout);
            logger.exiting(this.getClass().getSimpleName(), "getInternalTimeout");
        }
		return int_timeout;
	}
}
