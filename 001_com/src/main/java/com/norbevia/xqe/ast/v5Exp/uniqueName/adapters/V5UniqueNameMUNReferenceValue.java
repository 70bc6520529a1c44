/*
 * Adapts a member unique name reference string into an IV5UniqueName. The constructor parses the
 * string and keeps the first unique name in the listing, and every accessor then delegates to it.
 * When parsing throws MacroException or yields no names, a fallback name is used instead. The
 * fallback has null logical and physical pieces and an empty reference value.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.List;

public class V5UniqueNameMUNReferenceValue implements IV5UniqueName {

	/**
	 * The constructor sets this on both the success path and the fallback path, and the four
	 * accessors read it.
	 */
	private IV5UniqueName munIdentifier;

	public V5UniqueNameMUNReferenceValue(String memberUniqueNameReferenceValue) {
		V5ExpressionUniqueNameListingParser expressionUniqueNameListingParser = new V5ExpressionUniqueNameListingParser();
		try {
			IV5ExpressionUniqueNameListing results = expressionUniqueNameListingParser.parse(memberUniqueNameReferenceValue);
			List<IV5ExpressionUniqueName> uniqueNameList = results.uniqueNameList();
			// A listing that parses to no names throws IndexOutOfBoundsException here and falls back.
			munIdentifier = uniqueNameList.get(0);
		} catch (MacroException | IndexOutOfBoundsException e) {
			// unparsable value or no names: fall back to an empty unique name
			munIdentifier = new IV5UniqueName() {
				// Callers must expect null logical and physical pieces from the fallback.
				public IV5UniqueNamePiece logicalPiece() {
					return null;
				}

				public IV5UniqueNamePiece metadataPiece() {
					// A new reference-value piece is built from the empty string on each call
					// rather than shared between calls.
					return new V5UniqueNamePieceReferenceValue("");
				}

				public IV5UniqueNamePiece physicalPiece() {
					return null;
				}

				public String referenceValue() {
					return "";
				}
			};
		}
	}

	public IV5UniqueNamePiece logicalPiece() {
		return munIdentifier.logicalPiece();
	}

	public IV5UniqueNamePiece metadataPiece() {
		return munIdentifier.metadataPiece();
	}

	public IV5UniqueNamePiece physicalPiece() {
		return munIdentifier.physicalPiece();
	}

	public String referenceValue() {
		return munIdentifier.referenceValue();
	}
}
