package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;

public class V5UniqueNamePartPartValue implements IV5UniqueNamePart {
	private String namePartReferenceValue;

	public V5UniqueNamePartPartValue(String referenceValue) {
		namePartReferenceValue = referenceValue;
	}

	/**
	 * @return The square bracketed reference value of this name part.
	 * @see com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart#namePartValue()
	 */
	public String namePartValue() {
		return namePartReferenceValue;
	}

	/**
	 * @return The actual name of the object represented by this part value.
	 * @see com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart#nameValue()
	 */
	public String nameValue() {
		// Strips the outer brackets and undoes the ']]' escaping. The value must be at least two
		// characters long or substring throws.
		String nameValue = namePartReferenceValue.substring(1, namePartReferenceValue.length()-1);
		nameValue = nameValue.replaceAll("]]", "]");
		return nameValue;
	}
}
