package com.ibm.jndisp.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 coder for the property values stored in protected form (".protected" keys and the
 * Base64 suffix of a property map): strings are encoded as their UTF-8 bytes.
 */
public class Base64 {

	public String encode(String value) {
		if (value == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public String decode(String value) {
		if (value == null) {
			return null;
		}
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// values still decode; encode writes a single line.
		return new String(java.util.Base64.getMimeDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}
}
