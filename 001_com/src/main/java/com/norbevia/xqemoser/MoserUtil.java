/*
 * Builds a dotted identifier for a metadata object by putting the identifier of its owner in front
 * of its name.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.metadata.IMetadata;

public final class MoserUtil {

	/**
	 * Example: query item Qty in subject Sales gives "Sales.Qty", and a calculation or filter Tot
	 * under that item gives "Sales.Qty.Tot". Under any other parent, or for any other metadata
	 * type, only the bare name is returned.
	 */
	static public String getIdForExpression(MoserBaseMetadata md) {
		String ret = null;
		if (md instanceof MoserQueryItem) {
			MoserQueryItem qi = (MoserQueryItem) md;
			// Uses the parentQS field directly, not getParentObject.
			ret = qi.parentQS.getName() + "." + qi.getName();
		}
		else if (md instanceof MoserCalculation) {
			MoserCalculation calc = (MoserCalculation) md;
			IMetadata parent = calc.getParentObject();
			if (parent instanceof MoserQuerySubject) {
				ret = parent.getName() + "." + calc.getName();
			}
			else if (parent instanceof MoserQueryItem) {
				MoserQueryItem qi = (MoserQueryItem) parent;
				ret = getIdForExpression(qi) + "." + calc.getName();
			}
			else {
				ret = calc.getName();
			}
		}
		else if (md instanceof MoserFilter) {
			MoserFilter filter = (MoserFilter) md;
			IMetadata parent = filter.getParentObject();
			if (parent instanceof MoserQuerySubject) {
				ret = parent.getName() + "." + filter.getName();
			}
			else if (parent instanceof MoserQueryItem) {
				MoserQueryItem qi = (MoserQueryItem) parent;
				ret = getIdForExpression(qi) + "." + filter.getName();
			}
			else {
				ret = filter.getName();
			}
		}
		else {
			ret = md.getName();
		}
		return ret;
	}

}
