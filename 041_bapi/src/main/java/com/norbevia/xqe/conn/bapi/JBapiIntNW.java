package com.norbevia.xqe.conn.bapi;

/**
 * <p/>
 * This is the API interface class of the BAPIINTNW component. The class
 * provides functionality for initialization and release, common tasks like
 * logging, tracing and maintenance actions (export cache, export config, etc).
 */
public class JBapiIntNW {
	private static final long serialVersionUID = 1009L;

	/** BAPIINTNW library (dll/so) names */
	private static final String LIB_SAPNWJNI = "sapnwjni";
	private static final String LIB_NWRFC = "sapnwrfc";

	/** UNICODE ICU library names */
	private static final String LIB_ICUUC = "icuuc50";
	private static final String LIB_ICUDT = "icudt50";
	private static final String LIB_ICUIN = "icuin50";

	private static final String LIB_UNIX_NWBAP = "libsapnwjni.so";
	private static final String LIB_UNIX_NWRFC = "libsapnwrfc.so";

	// SPECs of native API library names
	private static final String LIBNATIVE_WIN_NWBAP = LIB_SAPNWJNI + ".dll";
	private static final String LIBNATIVE_WIN_NWRFC = LIB_NWRFC + ".dll";
	private static final String LIBNATIVE_WIN_ICUUC = LIB_ICUUC + ".dll";
	private static final String LIBNATIVE_WIN_ICUDT = LIB_ICUDT + ".dll";
	private static final String LIBNATIVE_WIN_ICUIN = LIB_ICUIN + ".dll";
	private static final String LIBNATIVE_WIN_CUDEC = "libicudecnumber.dll";
	private static final String LIBNATIVE_WIN_SAPUC = "libsapucum.dll";

	private static final String LIBNATIVE_LUX_ICUUC = "libicuuc.so.50";
	private static final String LIBNATIVE_LUX_ICUDT = "libicudata.so.50";
	private static final String LIBNATIVE_LUX_ICUIN = "libicui18n.so.50";
	private static final String LIBNATIVE_LUX_CUDEC = "libicudecnumber.so";
	private static final String LIBNATIVE_LUX_SAPUC = "libsapucum.so";

	private static final String LIBNATIVE_AIX_ICUUC = "libicuuc50.a";
	private static final String LIBNATIVE_AIX_ICUDT = "libicudata50.a";
	private static final String LIBNATIVE_AIX_ICUIN = "libicui18n50.a";
	private static final String LIBNATIVE_AIX_CUDEC = "libicudecnumber.so";
	private static final String LIBNATIVE_AIX_SAPUC = "libsapucum.so";

	// logging level - to be used with writeBAPILog()
	/*
	 * 0=none ; 1=fatal; 2=error; 3=warn; 4=info; 5=debug; 6=debug+
	 */
	public static final int BL_OFF = 0;
	public static final int BL_FATAL = 1;
	public static final int BL_ERROR = 2;
	public static final int BL_WARN = 3;
	public static final int BL_INFO = 4;
	public static final int BL_DEBUG = 5;
	public static final int BL_ALL = 6;

	// flag for class initialization
	private static boolean bInit = false;
	private static boolean bPreRFCLoading = false;
	private static int bRefPathLen = 0;

	/** Constructs the interface object and loads the native library. */
	public JBapiIntNW(boolean bRFCLoad, String cfgPath) {
		bPreRFCLoading = bRFCLoad;
		init(null, cfgPath);
	}

	/**
	 * Constructs the interface object and loads the native library.
	 */
	public JBapiIntNW(String nativeLibPath, String cfgPath) {
		init(nativeLibPath, cfgPath);
	}

	/**
	 * Initialize the BAPIINTNW JNI and load the native libraries.
	 * 
	 * @param refLibPath
	 *            Reference path to the native library. If <code>null</code>,
	 *            then the library is loaded from the system defaults.
	 * @param cfgPath
	 *            configuration path (not used during initialization)
	 */
	private static synchronized void init(String refLibPath, String cfgPath) {
		// don't load if already loaded
		if (bInit) {
			return;
		}

		String osname;
		boolean isSun = false;
		try {
			osname = System.getProperty("os.name").toLowerCase();

			if (isOSsunos(osname)) {
				isSun = true;
			}
			// A non-null path, even an empty one, selects System.load with composed file names.
			// Null searches the JVM's library search path for the same file names.
			if (refLibPath != null) {
				StringBuffer fullFileName = new StringBuffer(256);
				fullFileName.setLength(0);
				// The directory and separator are stored once, and loadNativeLib truncates back to
				// this length, for example "/opt/lib" + "/" gives 9.
				if (refLibPath.length() > 0) {
					// initial load path, when provided - cumulative for
					// optimization
					fullFileName.append(refLibPath);
					fullFileName.append(System.getProperty("file.separator"));
					bRefPathLen = fullFileName.length();
				}

				// The order is the same on every platform: ICU data, then ICU common, then ICU
				// i18n, then the RFC library, then the JNI bridge. Each library is loaded before
				// the ones that depend on it, so reordering can cause an UnsatisfiedLinkError.
				if (isOSwindows(osname)) {
					loadNativeLib(fullFileName, LIBNATIVE_WIN_ICUDT);
					loadNativeLib(fullFileName, LIBNATIVE_WIN_ICUUC);
					loadNativeLib(fullFileName, LIBNATIVE_WIN_ICUIN);
					loadNativeLib(fullFileName, LIBNATIVE_WIN_NWRFC);
					loadNativeLib(fullFileName, LIBNATIVE_WIN_NWBAP);
				} else if (isOSlinux(osname) || isOSsunos(osname) || isOSzos(osname)) {
					loadNativeLib(fullFileName, LIBNATIVE_LUX_ICUDT);
					loadNativeLib(fullFileName, LIBNATIVE_LUX_ICUUC);
					loadNativeLib(fullFileName, LIBNATIVE_LUX_ICUIN);
					loadNativeLib(fullFileName, LIB_UNIX_NWRFC);
					loadNativeLib(fullFileName, LIB_UNIX_NWBAP);
				} else if (isOSaix(osname)) {
					loadNativeLib(fullFileName, LIBNATIVE_AIX_ICUDT);
					loadNativeLib(fullFileName, LIBNATIVE_AIX_ICUUC);
					loadNativeLib(fullFileName, LIBNATIVE_AIX_ICUIN);
					loadNativeLib(fullFileName, LIB_UNIX_NWRFC);
					loadNativeLib(fullFileName, LIB_UNIX_NWBAP);
				} else {
					throw new Exception("OS not supported: " + osname);
				}
			} else {
				if (isOSwindows(osname)) {
					loadFromLibPath(LIBNATIVE_WIN_ICUDT);
					loadFromLibPath(LIBNATIVE_WIN_ICUUC);
					loadFromLibPath(LIBNATIVE_WIN_ICUIN);
					loadFromLibPath(LIBNATIVE_WIN_NWRFC);
					loadFromLibPath(LIBNATIVE_WIN_NWBAP);
				} else if (isOSlinux(osname) || isOSsunos(osname) || isOSzos(osname)) {
					loadFromLibPath(LIBNATIVE_LUX_ICUDT);
					loadFromLibPath(LIBNATIVE_LUX_ICUUC);
					loadFromLibPath(LIBNATIVE_LUX_ICUIN);
					loadFromLibPath(LIB_UNIX_NWRFC);
					loadFromLibPath(LIB_UNIX_NWBAP);
				} else if (isOSaix(osname)) {
					loadFromLibPath(LIBNATIVE_AIX_ICUDT);
					loadFromLibPath(LIBNATIVE_AIX_ICUUC);
					loadFromLibPath(LIBNATIVE_AIX_ICUIN);
					loadFromLibPath(LIB_UNIX_NWRFC);
					loadFromLibPath(LIB_UNIX_NWBAP);
				} else {
					throw new Exception("OS not supported: " + osname);
				}
			}
		} catch (java.lang.UnsatisfiedLinkError ule) {
			// The fallback is used only when no path was given and the OS is SunOS. Every other
			// link failure is reported at once.
			if ((refLibPath != null) || (isSun == false)) {
				throw new JBapiException("SAPNWJNI library not Found: " + ule.getLocalizedMessage());
			} else {
				try {
					// Try to load the library from a predefined location
					// relative to the working directory.
					// Used for the 64-bit native libraries on SunOS.
					StringBuffer fullFileName = new StringBuffer(256);
					fullFileName.setLength(0);
					fullFileName.append(System.getProperty("user.dir"));
					fullFileName.append(System.getProperty("file.separator"));
					// The fallback directory is resolved relative to the working directory, so it
					// depends on where the JVM was started.
					fullFileName.append("../bin64/");
					bRefPathLen = fullFileName.length();

					loadNativeLib(fullFileName, LIBNATIVE_LUX_ICUDT);
					loadNativeLib(fullFileName, LIBNATIVE_LUX_ICUUC);
					loadNativeLib(fullFileName, LIBNATIVE_LUX_ICUIN);
					loadNativeLib(fullFileName, LIB_UNIX_NWRFC);
					loadNativeLib(fullFileName, LIB_UNIX_NWBAP);
				} catch (java.lang.UnsatisfiedLinkError ue) {
					// Both the original and the fallback link errors are reported, so the message
					// shows every location that was tried.
					throw new JBapiException("SAPNWJNI library not Found: " + ule.getLocalizedMessage() + " " + ue.getLocalizedMessage());
				} catch (SecurityException se) {
					throw new JBapiException("SAPNWJNI library not Found: " + ule.getLocalizedMessage() + " " + se.getLocalizedMessage());
				} catch (Exception e) {
					throw new JBapiException("SAPNWJNI library not Found: " + ule.getLocalizedMessage());
				}
			}
		} catch (SecurityException se) {
			throw new JBapiException("SAPNWJNI library failed to load: " + se.getLocalizedMessage());
		} catch (Exception e) {
			throw new JBapiException("Unknown error while loading SAPNWJNI library: " + e.getLocalizedMessage());
		}

		try {
			// perform JBAPI init
			if (CBInit(true, null) == 0) {
				bInit = true;
			}
		} catch (Exception e) {
			throw new JBapiException("Initialization error occured: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns whether the native API library was initialized or not.
	 * 
	 * @return Whether the native API library was initialized or not.
	 */
	public static final boolean isInitialized() {
		return bInit;
	}

	/** Loads a library by its full file name from the JVM's library search path. */
	private static final void loadFromLibPath(String libName) {
		String[] dirs = System.getProperty("java.library.path", "").split(java.io.File.pathSeparator);
		for (String dir : dirs) {
			java.io.File f = new java.io.File(dir, libName);
			if (f.isFile()) {
				System.load(f.getAbsolutePath());
				return;
			}
		}
		throw new UnsatisfiedLinkError("no " + libName + " in java.library.path");
	}

	/** Loads a library from the reference path kept at the start of pathRef. */
	private static final void loadNativeLib(StringBuffer pathRef, String libName) {
		// Each call cuts the buffer back to the saved directory prefix and appends one file name,
		// so a single buffer serves every library. If no directory was given, the prefix length
		// keeps its current value (0 on a first run) and System.load receives the bare file name.
		pathRef.setLength(bRefPathLen);
		pathRef.append(libName);

		// System.load requires an absolute path, so the reference path passed in must be absolute.
		System.load(pathRef.toString());
	}

	/**
	 * The checks match substrings of the lower-cased "os.name" property, and the first matching
	 * branch in init wins.
	 */
	private static final boolean isOSwindows(String osname) {
		return (osname.indexOf("win") >= 0) ? true : false;
	}

	private static final boolean isOSlinux(String osname) {
		return (osname.indexOf("linux") >= 0) ? true : false;
	}

	private static final boolean isOSaix(String osname) {
		return (osname.indexOf("aix") >= 0) ? true : false;
	}

	private static final boolean isOSsunos(String osname) {
		return (osname.indexOf("sunos") >= 0) ? true : false;
	}

	private static final boolean isOSzos(String osname) {
		return (osname.indexOf("zos") >= 0) ? true : false;
	}

	/** Writes a message to the BAPI log; errors are ignored. */
	public static final void writeBAPILog(int logLvl, String msgLine1, String msgLine2) {
		try {
			CBWriteBAPILog(logLvl, msgLine1, msgLine2);
		} catch (Exception exc) {
			// No action
		}
	}

	public static final void setBAPILogLevel(int logLvl) {
		try {
			CBSetBAPILogLevel(logLvl);
		} catch (Exception exc) {
			// No action
		}
	}

	/** Releases the native API and resets the initialization flag */
	public final void release() {
		// Resetting the flag lets a later constructor run init and CBInit again.
		if (bInit) {
			CBRelease();
			bInit = false;
		}
	}

	/** Returns the RFC version as a String */
	public String getRFCVersion() {
		// The native call is expected to return at least three elements (major, minor, patch), for
		// example {7, 50, 3} gives "v7.50.3".
		int[] verInfo = new int[3];

		verInfo = CBGetRFCVersion();

		String verStr = "v" + verInfo[0] + "." + verInfo[1] + "." + verInfo[2];

		return verStr;
	}

	/** Returns the BAPIINTNW JNI library version as a String */
	public String getBAPIINTNWVersion() {
		// At least two elements are read, for example {2, 1} gives "v2.1".
		int[] verInfo = new int[2];

		try {
			verInfo = CBGetBAPIINTNWVersion();

			String verStr = "v" + verInfo[0] + "." + verInfo[1];

			return verStr;
		} catch (Exception exc) {
			throw new JBapiException("getBAPIINTNWVersion: " + exc.getLocalizedMessage());
		}
	}

	/** Performs a healthcheck of the native library */
	public int healthCheck(int iReserved) {
		try {
			return CBHealthCheck(iReserved);
		} catch (Exception exc) {
			throw new JBapiException("healthCheck: " + exc.getLocalizedMessage());
		}
	}

	public int reloadConfig(String cfgPath) {
		try {
			return CBReloadConfig(cfgPath);
		} catch (Exception exc) {
			throw new JBapiException("reloadConfig: " + exc.getLocalizedMessage());
		}
	}

	public String getConfigFileName() {
		try {
			return CBGetConfigFileName();
		} catch (Exception exc) {
			throw new JBapiException("getConfigFileName: " + exc.getLocalizedMessage());
		}
	}

	public boolean exportConfig(String fileName) {
		try {
			return CBExportConfiguration(fileName);
		} catch (Exception exc) {
			throw new JBapiException("exportConfig: " + exc.getLocalizedMessage());
		}
	}

	public void setRFCTraceLevel(int nLevel) {
		CBSetRFCTraceLevel(nLevel);
	}

	public void setConnectionRecovery(int flag) {
		CBSetConnectRecovery(flag);
	}

	public boolean exportFunctionCache(String fileName) {
		try {
			return CBExportFuncCache(fileName);
		} catch (Exception exc) {
			throw new JBapiException("exportFunctionCache: " + exc.getLocalizedMessage());
		}
	}

	public int getFunctionDescCount(boolean bIgnoreStatic) {
		try {
			return CBGetFunctionDescCount(bIgnoreStatic);
		} catch (Exception exc) {
			throw new JBapiException("getFunctionCount: " + exc.getLocalizedMessage());
		}
	}

	public int getContainerCount() {
		try {
			return CBGetContainersCount();
		} catch (Exception exc) {
			throw new JBapiException("getContainerCount: " + exc.getLocalizedMessage());
		}
	}

	public int getFunctionCount() {
		try {
			return CBGetFunctionsCount();
		} catch (Exception exc) {
			throw new JBapiException("getFunctionCount: " + exc.getLocalizedMessage());
		}
	}

	public String getCurrentPath() {
		try {
			return CBCurrentPath();
		} catch (Exception exc) {
			throw new JBapiException("CBCurrentPath: " + exc.getLocalizedMessage());
		}
	}

	// Rebuild the functional cache with the provided connection object handle
	public int rebuildFuncCache(JBapiConnect connect, boolean bDfltLoad, boolean bForced) throws JBapiException {
		// A null connection returns -1 without touching the native layer.
		if (connect == null) {
			return -1;
		} else
			return CBRebuildFuncCache(connect.getHandle(), bDfltLoad, bForced);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// native methods mapping
	// /////////////////////////////////////////////////////////////////////////////
	private static native int[] CBGetRFCVersion() throws JBapiException;

	private static native int[] CBGetBAPIINTNWVersion() throws JBapiException;

	private static native int CBReloadConfig(String cfgPath) throws JBapiException;

	private static native String CBGetConfigFileName() throws JBapiException;

	private static native int CBHealthCheck(int iReserved) throws JBapiException;

	private static native int CBInit(boolean bRFCLoad, String cfgPath) throws JBapiException;

	private static native void CBRelease() throws JBapiException;

	private static native void CBWriteBAPILog(int logLvl, String msgLine1, String msgLine2) throws JBapiException;

	private static native void CBSetBAPILogLevel(int logLvl) throws JBapiException;

	private static native void CBSetRFCTraceLevel(int nLevel) throws JBapiException;

	private static native int CBGetFunctionDescCount(boolean bIgnoreStatic) throws JBapiException;

	private static native int CBGetContainersCount() throws JBapiException;

	private static native int CBGetFunctionsCount() throws JBapiException;

	private static native boolean CBExportFuncCache(String fileName) throws JBapiException;

	private static native boolean CBExportConfiguration(String fileName) throws JBapiException;

	private static native String CBCurrentPath() throws JBapiException;

	private static native int CBRebuildFuncCache(long connectHandle, boolean bDfltLoad, boolean bForced) throws JBapiException;

	private static native void CBSetConnectRecovery(int flag) throws JBapiException;
}
