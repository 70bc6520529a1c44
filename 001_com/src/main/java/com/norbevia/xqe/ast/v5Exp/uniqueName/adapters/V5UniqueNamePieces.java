/*
 * Combines optional metadata, logical and physical pieces into one unique name, joining their
 * reference strings with -> and :. Each piece is stored as given and returned by its accessor, and
 * any of them may be null.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

public class V5UniqueNamePieces implements IV5UniqueName {

	private final IV5UniqueNamePiece metadata;
	private final IV5UniqueNamePiece logical;
	private final IV5UniqueNamePiece physical;

	public V5UniqueNamePieces(	IV5UniqueNamePiece metadataParts,
								IV5UniqueNamePiece logicalParts,
								IV5UniqueNamePiece physicalParts) {
		metadata = metadataParts;
		logical = logicalParts;
		physical = physicalParts;
	}

	public String referenceValue() {
		// form: metadata[->logical][:physical]
		String result = new String();
		// A null metadata piece adds nothing, so the result may start with the arrow.
		if (null != metadata) {
			result += metadata.referenceValue();
		}
		boolean includeLogical = includeDataPartTypeReference(logical);
		boolean includePhysical = includeDataPartTypeReference(physical);
		// The arrow appears once if either data piece is present. With metadata [A], logical L and
		// an empty physical piece the result is [A]->L; with only physical P it is [A]->:P.
		if (includeLogical || includePhysical) {
			result += "->";
			if (includeLogical) {
				result += logical.referenceValue();
			}
			if (includePhysical) {
				result += ":";
				result += physical.referenceValue();
			}
		}

		return result;
	}

	private boolean includeDataPartTypeReference(IV5UniqueNamePiece dataPartReference) {
		// A piece counts as present only if it is not null and its reference string is not empty.
		return     (null != dataPartReference)
			    && (0 < dataPartReference.referenceValue().length());
	}

	public IV5UniqueNamePiece metadataPiece() {
		return metadata;
	}

	public IV5UniqueNamePiece logicalPiece() {
		return logical;
	}

	public IV5UniqueNamePiece physicalPiece() {
		return physical;
	}

}
