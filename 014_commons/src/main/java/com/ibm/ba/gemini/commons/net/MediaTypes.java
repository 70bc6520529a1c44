/*
 * Names media-type strings and decides whether a Content-Type value denotes an archive, with
 * generic binary counted as one too.
 */
package com.ibm.ba.gemini.commons.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MediaTypes {

	public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

	public static final String APPLICATION_ZIP = "application/zip";

	public static final String APPLICATION_X_ZIP = "application/x-zip";

	public static final String APPLICATION_X_ZIP_COMPRESSED = "application/x-zip-compressed";

	public static final String APPLICATION_X_COMPRESSED = "application/x-compressed";

	private static final Set<String> ZIP_MEDIA_TYPES;
	static {
		final Set<String> s = new HashSet<String>(5);
		s.addAll(Arrays.asList(
				APPLICATION_OCTET_STREAM,
				APPLICATION_X_COMPRESSED,
				APPLICATION_X_ZIP_COMPRESSED, APPLICATION_X_ZIP, APPLICATION_ZIP));
		ZIP_MEDIA_TYPES = Collections.unmodifiableSet(s);
	}

	private MediaTypes() {
	}

	/**
	 * Parameters after ";" are cut off and case is folded before the set test. E.g.
	 * "Application/ZIP; name=a" gives "application/zip" and true, while an empty value gives an
	 * empty type and false.
	 */
	public static boolean isZip(final String contentTypeValue) {
		final String[] mediaTypeParts = contentTypeValue.split(";");

		final String part0 = mediaTypeParts[0];
		final String mediaType = part0 != null
				? part0.trim().toLowerCase()
				: null;

		return ZIP_MEDIA_TYPES.contains(mediaType);
	}
}
