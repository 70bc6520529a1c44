/*
 * Builds its whole index once, in the constructor. That constructor takes the folder of
 * ombridge.properties, reads each type library's build number there and stores path and build
 * under the version taken from the file name. Later calls only read that map. getVersions hands
 * out the map's live key set. getStream opens a new stream on every call, which the caller must
 * close.
 */
package com.ibm.norbevia.internal.ombridge;

import com.ibm.norbevia.internal.ombridge.logging.Logger;
import com.ibm.norbevia.internal.ombridge.schema.BuildNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

/**
 * Lists the type library files found in the folder that holds ombridge.properties, keyed by the
 * version taken from each file name.
 */
public class FolderLocator extends TypeLibLocator {
	protected HashMap<String, TypeLibMetadata> metadataMap = new HashMap<String, TypeLibMetadata>();
	private File folder;

	FolderLocator() {
		this(BridgeHandler.class.getClassLoader().getResource(
				TypeLibLocator.OMBRIDGE_PROPERTIES));
	}

	FolderLocator(URL url) {
		try {
			// File(URI) decodes escapes such as %20. When the URL is not a valid or not a file
			// URI, the raw, undecoded path is used instead.
			folder = new File(url.toURI()).getParentFile();
		} catch (URISyntaxException | IllegalArgumentException e) {
			folder = new File(url.getPath()).getParentFile();
		}
		initVersions();
	}

	private void initVersions() {
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is not a directory or cannot be read. The map then
		// stays empty and getVersions returns no versions.
		if (files == null) {
			Logger.BRIDGE.fatal("Unable to read folder " + folder);
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || !isTypeLibFile(name))
				continue;
			try (InputStream stream = new FileInputStream(f)) {
				String buildNum = getBuildNumber(stream);
				// Two files with the same version leave only the one read last. A file that fails
				// to read is logged and skipped without stopping the loop.
				metadataMap.put(extractVersion(name), new TypeLibMetadata(f.getPath(), new BuildNumber(buildNum)));
			} catch (Exception ex) {
				Logger.BRIDGE.error("Unable to read type library " + f + ": " + ex);
			}
		}
	}

	@Override
	public Collection<String> getVersions() {
		return metadataMap.keySet();
	}

	@Override
	public InputStream getStream(String version) throws FileNotFoundException {
		TypeLibMetadata meta = metadataMap.get(version);
		if (meta == null)
			throw new FileNotFoundException("No type library for version " + version);
		return new FileInputStream(meta.getFileName());
	}

	@Override
	public BuildNumber getBuild(String version) {
		// Unlike getStream, an unknown version here ends in a NullPointerException, so callers
		// should pass a version from getVersions.
		return metadataMap.get(version).getBuild();
	}
}
