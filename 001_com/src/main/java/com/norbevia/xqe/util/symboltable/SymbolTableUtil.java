package com.norbevia.xqe.util.symboltable;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * class to accomplish tasks related to symbol table
 */
public class SymbolTableUtil {
	/**
	 * @param ref reference to a query item in its dot form or unique name form.
	 *        i.e.SalesOrder.Order_number/[Sales].[Order Number].[Order Number]
	 * @return the name if the reference has a single part, otherwise null
	 */
	public static String getSingleName(String ref) {
		// Bracketed references go through the unique-name parser, others are split on dots, e.g.
		// "Sales.Qty" has two parts and yields null.
		String nameParts[];
		try {
			// A null ref throws NullPointerException; parser failures are rethrown unchecked as
			// XQERuntimeException.
			if (!ref.startsWith("[")) { 
				nameParts = ref.split("\\."); 
			} else {
				nameParts = UniqueNameParser.parse(ref);
			}
		} catch (UniqueNameParserException e) {
			throw new XQERuntimeException(e);
		}
		if (nameParts.length == 1)
			return nameParts[0];
		return null;
	}
}
