package com.ibm.norbevia.internal.ombridge;

import com.ibm.norbevia.internal.ombridge.logging.Logger;
import com.ibm.norbevia.internal.ombridge.schema.BuildNumber;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for locating type libraries. Can be inherited by other classes.
 */
public abstract class TypeLibLocator {
	public abstract BuildNumber getBuild(String version);

	public abstract Collection<String> getVersions();

	public abstract InputStream getStream(String version) throws FileNotFoundException;

	protected static final String OMBRIDGE_PROPERTIES = "ombridge.properties";

	/**
	 * Returns a locator suited to where ombridge.properties was found, or
	 * null if it can't be found
	 */
	public static TypeLibLocator getInstance() {
		URL dirURL = BridgeHandler.class.getClassLoader().getResource(
				TypeLibLocator.OMBRIDGE_PROPERTIES);
		if (dirURL == null) {
			Logger.BRIDGE.fatal("Unable to locate " + TypeLibLocator.OMBRIDGE_PROPERTIES + ".");
			return null;
		}
		
		// If it's jar file, create a version of TypeLibLocator that knows how deal with this
		if (dirURL != null && dirURL.getProtocol().contains("jar")) {
			return new JarLocator();
		}
		return new FolderLocator();
	}

	/*
	 * Helper function that extracts a version number for ombridge type library
	 * file names, with the expectation that they take the form
	 * ombridge_types_VERSION.xml. For instance, ombridge_types_20081231.xml has
	 * a version of 20081231
	 */
	protected static String extractVersion(String name) {
		// 15 is the length of "ombridge_types_"; "ombridge_types_20081231.xml" gives "20081231". A
		// name without ".xml" throws.
		return name.substring(name.indexOf("ombridge_types_") + 15, name.indexOf(".xml"));
	}
	
	/*
	 * Helper file that verifies if the given file name is a type files
	 */
	protected static Boolean isTypeLibFile(String name){
		return name.contains("ombridge_types_");
	}
	
	/**
	 * Returns the first build="..." value found, reading line by line, or null if there is none.
	 * The stream is closed in both cases.
	 */
	protected String getBuildNumber(InputStream stream){
		Scanner s = new Scanner(stream);
		Pattern p = Pattern.compile("build=\"([^\"]*)\"");
		// hasNext skips whitespace-only tails, so a file ending in blank lines stops here instead
		// of failing in nextLine.
		while(s.hasNext()){
			String line = s.nextLine();
			Matcher m = p.matcher(line);
			if(m.find()){
				s.close();
				return m.group(1);
			}
		}
		s.close();
		return null;
	}
}
