/*
 * Indexes the type library files packed in the jar that holds ombridge.properties by the version
 * in each file name. The constructor cuts the resource URL down to the jar path, then initVersions
 * walks the jar entries, reads each type library's build attribute through the class loader and
 * stores file name and build under its version. getVersions, getStream and getBuild then answer
 * from that map.
 */
package com.ibm.norbevia.internal.ombridge;

import com.ibm.norbevia.internal.ombridge.logging.Logger;
import com.ibm.norbevia.internal.ombridge.schema.BuildNumber;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarLocator extends TypeLibLocator {
	protected HashMap<String, TypeLibMetadata> metadataMap = new HashMap<String, TypeLibMetadata>();
	/**
	 * Static, so each new JarLocator overwrites the path seen by all instances.
	 */
	private static String classesPath;
	
	JarLocator() {
		this(BridgeHandler.class.getClassLoader().getResource(
				TypeLibLocator.OMBRIDGE_PROPERTIES));
	}
	
	JarLocator(URL url) {
		classesPath = getClassesFile(url);
		initVersions();
	}
	
	static String getClassesFile(URL dirURL) {
		String path = dirURL.getPath();
		// For the path "file:/opt/a.jar!/ombridge.properties", skipping the five characters of
		// "file:" and stopping before '!' gives "/opt/a.jar".
		String jarFileNamePath = path.substring(5, path.indexOf('!'));
		return jarFileNamePath;
	}
	
	private void initVersions() {
		try {
            // The URL path keeps escapes such as %20, so it is decoded before the jar is opened.
            try (JarFile jar = new JarFile(URLDecoder.decode(classesPath, "UTF-8"))) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (isTypeLibFile(name)) {
                        String version = extractVersion(name);
                        try (
                                InputStream stream = JarLocator.class.getClassLoader().getResourceAsStream(name)) {
                            String buildNum = getBuildNumber(stream);
                            TypeLibMetadata meta = new TypeLibMetadata(name, new BuildNumber(buildNum));
                            // A later entry with the same version replaces an earlier one.
                            metadataMap.put(version, meta);
                        } catch (Exception ex) {
                            System.out.print(ex);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.BRIDGE.fatal("Unable to read file " + classesPath + ": " + e.toString());
        }
	}
	
	@Override
	public Collection<String> getVersions() {
		return metadataMap.keySet();
	}

	@Override
	public InputStream getStream(String version) {
		// An unknown version gives null from the map, so this throws NullPointerException.
		InputStream returnStream = JarLocator.class.getClassLoader().getResourceAsStream(metadataMap.get(version).getFileName());
		return returnStream;
	}

	@Override
	public BuildNumber getBuild(String version) {
		return metadataMap.get(version).getBuild();
	}
}
