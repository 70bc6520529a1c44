/*
 * Parses a reference string into the name parts of the first unique name's metadata piece and
 * keeps the original string as its reference and display value. It acts both as a piece and as a
 * unique name whose metadata piece is itself. A parse failure or an empty listing leaves an empty
 * reference and an empty parts list.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.ArrayList;
import java.util.List;

public class V5UniqueNamePieceReferenceValue implements IV5UniqueNamePiece, IV5UniqueName {

	private String objectReferenceReferenceValue;
	private List<IV5UniqueNamePart> nameParts;

	public V5UniqueNamePieceReferenceValue(String referenceValue) {
		V5ExpressionUniqueNameListingParser parser = new V5ExpressionUniqueNameListingParser();
		try {
			// The raw string is stored before parsing so it stays the reference value on success.
			// It is replaced only on the failure paths.
			objectReferenceReferenceValue = referenceValue;
			IV5ExpressionUniqueNameListing results = parser.parse(objectReferenceReferenceValue);
			List<IV5ExpressionUniqueName> uniqueNameList = results.uniqueNameList();
			if (uniqueNameList.size() > 0) {
				IV5UniqueName v5UniqueName = uniqueNameList.get(0);
				IV5UniqueNamePiece metadata = v5UniqueName.metadataPiece();
				// Only the first unique name is used, and any further names in the listing are
				// ignored. The parts list is the one returned by that name's metadata piece.
				nameParts = metadata.nameParts();
			}
			else {
				// No unique name was parsed, so the object state is cleared.
				objectReferenceReferenceValue = "";
				nameParts = new ArrayList<IV5UniqueNamePart>();
			}
		} catch (MacroException e) {
			// If there is any issue with the reference value
			// parameter, the object state is cleared to represent
			// the parameter as undefined.
			objectReferenceReferenceValue = "";
			nameParts = new ArrayList<IV5UniqueNamePart>();
		}
	}

	public List<IV5UniqueNamePart> nameParts() {
		return nameParts;
	}

	public String displayValue() {
		return this.referenceValue();
	}

	public String referenceValue() {
		// Returns the string given to the constructor, not one rebuilt from nameParts, so its
		// formatting is kept exactly as written.
		return objectReferenceReferenceValue;
	}
	
	public IV5UniqueNamePiece logicalPiece()
	{ return null;
	}
	
	public IV5UniqueNamePiece metadataPiece()
	{ 
		return this;	
	}
	
	public IV5UniqueNamePiece physicalPiece()
	{ return null;
	}
}
