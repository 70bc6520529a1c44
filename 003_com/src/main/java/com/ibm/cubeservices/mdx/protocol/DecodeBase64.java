package com.ibm.cubeservices.mdx.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Decodes what {@link EncodeBase64} wrote (or an HTTP basic credentials token) back to a string.
 */
public class DecodeBase64 {

	public static String decode(String value) {
		if (value == null) {
			// Null gives the empty string.
			return "";
		}
		// The MIME decoder ignores line breaks.
		return new String(java.util.Base64.getMimeDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}
}
