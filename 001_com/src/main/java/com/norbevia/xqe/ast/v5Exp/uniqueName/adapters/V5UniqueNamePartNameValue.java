/*
 * Holds a raw name and produces its bracketed name part form, in which closing brackets are
 * doubled. That is the form V5UniqueNamePartPartValue.nameValue strips and undoubles.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;

public class V5UniqueNamePartNameValue implements IV5UniqueNamePart {
	private String namePartNameValue;

	public V5UniqueNamePartNameValue(String nameValue) {
		namePartNameValue = nameValue;
	}

	/**
	 * Returns the name exactly as given, without brackets.
	 */
	public String nameValue() {
		return namePartNameValue;
	}

	public String namePartValue() {
		// The capacity covers the raw text plus two brackets, and each doubled bracket grows the
		// builder. For example, a]b becomes [a]]b].
		StringBuilder idPartValueBuffer = new StringBuilder(namePartNameValue.length() + 2);
		idPartValueBuffer.append('[');
		for (int idPartValueIdx = 0; idPartValueIdx < namePartNameValue.length(); idPartValueIdx++) {
			char currentChar = namePartNameValue.charAt(idPartValueIdx);
			idPartValueBuffer.append(currentChar);
			// closing brackets are escaped by doubling them
			if (currentChar == ']')
				idPartValueBuffer.append(currentChar);
		}
		idPartValueBuffer.append(']');
		String partValue = idPartValueBuffer.toString();
		return partValue;
	}

	
	
}
