/*
 * Joins a list of name parts into a dotted reference string. The object serves as a unique name
 * whose only piece is itself, as the metadata piece. The list passed in is kept as given, and the
 * reference string is computed on the first request.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

import java.util.Iterator;
import java.util.List;

public class V5UniqueNamePieceNamePartList implements IV5UniqueNamePiece, IV5UniqueName {

	private final List<IV5UniqueNamePart> parts;
	private String referenceValue                 = null;

	public V5UniqueNamePieceNamePartList(List<IV5UniqueNamePart> partsList) {
		parts = partsList;
	}

	public List<IV5UniqueNamePart> nameParts() {
		return parts;
	}

	public String displayValue() {
		return this.referenceValue();
	}

	public String referenceValue() {
		// built lazily by joining the name parts with '.'
		if (null == referenceValue) {
			StringBuilder idBuffer = new StringBuilder();
			Iterator<IV5UniqueNamePart> partsIter = parts.iterator();
			while (partsIter.hasNext()) {
				String idPart = partsIter.next().namePartValue();
				// A dot is added only once something is in the buffer, so an empty first part
				// value gets no dot before the next part.
				if (idBuffer.length() > 0) {
					idBuffer.append('.');
				}
				idBuffer.append(idPart);
			}
			referenceValue = idBuffer.toString();
		}
		return referenceValue;
	}

	/**
	 * The logical and physical pieces are always null here, so callers must check before using
	 * them.
	 */
	public IV5UniqueNamePiece logicalPiece() {
		return null;
	}

	public IV5UniqueNamePiece metadataPiece() {
		return this;
	}

	public IV5UniqueNamePiece physicalPiece() {
		return null;
	}

}
