package com.norbevia.xqe.util;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Lazily loads and caches the manifest of the jar that holds this class. If the class resource
 * cannot be found the cache stays null, so every later call retries the lookup.
 */
public final class XQEManifest {

	/**
	 * The underlying Manifest from the manifest resource.
	 */
	private static Manifest instance = null;

	/**
	 * The path within the manifest that contains the attributes of our
	 * jar.
	 */
	private static final String ATTR_PATH = "com/norbevia/xqe";

	private static final char NASH = '/';
	private static final char DOT = '.';
	private static final String VERSION_SEPARATOR = "\\.";
	private static final int MAJOR_VERSION_INDEX = 0;
	private static final int MINOR_VERSION_INDEX = 1;
	private static final String CLASS = ".class";
	private static final String SPACE = " ";
	private static final String ENCODED_SPACE = "%20";
	private static final String URLJAR = "jar:file:";
	private static final String JAR = ".jar";

	private synchronized static void initialize() {
		if (instance == null) {
			final Class<?> clazz = XQEManifest.class;
			final ClassLoader loader = clazz.getClassLoader();
			// Turns the class name into a resource path, for example
			// com.norbevia.xqe.util.XQEManifest becomes com/norbevia/xqe/util/XQEManifest.class.
			String name = clazz.getName().replace(DOT, NASH) + CLASS;
			final URL res = loader.getResource(name);
			String jarFileName = null;

			if (res != null) {
				if(res.getProtocol().equals("jar")){
					// The resource points into a jar file
					boolean isWindowsPlatform = System.getProperty(
							"os.name").toLowerCase().contains("win");

					String loc = res.toString();
					// Only the encoded space is decoded here. Any other percent-escapes stay in
					// the path.
					loc = loc.replaceAll(ENCODED_SPACE, SPACE);

					// Skips the "jar:file:" prefix. On Windows one more character is skipped, so a
					// leading slash before the drive letter is dropped.
					int start = URLJAR.length();
					if(isWindowsPlatform) {
						start++;
					}

					// The path ends after the first ".jar" in the URL. A directory name that
					// contains ".jar" earlier in the path would cut the path short.
					jarFileName = loc.substring(start, loc.indexOf(JAR)
						+ JAR.length());
				}
				else {
					/* else, we are not in a jar */
					ICCLConfiguration cclConfig = XQECCLConfigurationFactory
							.getInstance();
					final XQEConfiguration config = XQEConfigurationManager
							.getInstance().getConfiguration(
									ServiceEnumeration.XQE);

					// When the class is not loaded from a jar, the service jar is located relative
					// to the configured bin directory.
					StringBuilder sb = new StringBuilder(config
							.getBinDirectory());
					sb.append("/../webapps/p2pd/WEB-INF/lib/xqeService.jar");
					jarFileName = cclConfig.resolveEffectivePath(sb
							.toString());

				}
				JarFile jarfile;
				try {
					// An unreadable jar gives an empty manifest, not null, so later attribute
					// lookups return null instead of failing.
					jarfile = new JarFile(jarFileName);
					instance = jarfile.getManifest();
				} catch (IOException e) {
					instance = new Manifest();
				}
			}
		}
	}
	/**
	 * The null check is made outside the lock. initialize() checks again under the lock, so the
	 * manifest is loaded only once. The method can still return null if the class resource was not
	 * found.
	 */
	public static Manifest getInstance() {
		if (instance == null) {
			initialize();
		}
		return instance;
	}

	/**
	 * @return Returns the major number of the XQE Specification Version
	 */
	public static int getMajorVersion() {
		String version = getSpecificationVersion();
		if (version != null) {
			// The version string is split on literal dots. "11.1" gives 11. A non-numeric part
			// throws NumberFormatException.
			return Integer.valueOf(version.split(VERSION_SEPARATOR)[MAJOR_VERSION_INDEX]);
		} else {
			throw new XQERuntimeException();
		}
	}

	/**
	 * @return Returns the minor number of the XQE Specification Version
	 */
	public static int getMinorVersion() {
		String version = getSpecificationVersion();
		if (version != null) {
			// A version with no dot, such as "11", throws ArrayIndexOutOfBoundsException here.
			return Integer.valueOf(version.split(VERSION_SEPARATOR)[MINOR_VERSION_INDEX]);
		} else {
			throw new XQERuntimeException();
		}
	}

	/**
	 * @return Returns the XQE Specification Version, or null if it is not available
	 */
	public static String getSpecificationVersion() {
		// The attributes are read from the per-entry section named com/norbevia/xqe, not from the
		// main manifest section.
		Attributes attributes = XQEManifest.getInstance().getAttributes(ATTR_PATH);
		if (attributes != null) {
			return attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
		} else {
			return null;
		}
	}

	/**
	 * @return Returns the title of the XQE specification, or null if it is not available
	 */
	public static String getSpecificationTitle() {
		Attributes attributes = XQEManifest.getInstance().getAttributes(ATTR_PATH);
		if (attributes != null) {
			return attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
		} else {
			return null;
		}
	}
}
