package com.ibm.cubeservices.mdx.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the strings that travel in coded form between the cube server and its clients (user
 * names, passwords, port types, HTTP basic credentials) as Base64 of their UTF-8 bytes.
 */
public class EncodeBase64 {

	public static String encode(String value) {
		if (value == null) {
			// Null is encoded as the empty string, so decoding gives "" back, never null.
			value = "";
		}
		return java.util.Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
