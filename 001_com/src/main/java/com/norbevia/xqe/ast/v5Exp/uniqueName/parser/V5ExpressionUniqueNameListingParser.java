/*
 * Parses an expression with a new ItemScanner and returns its MACStart root, typed as the
 * unique-name listing.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName.parser;

import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.uniqueName.ItemScanner;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;

public class V5ExpressionUniqueNameListingParser 
{
	public IV5ExpressionUniqueNameListing parse(String expression)
	{
		// A fresh scanner is made on each call, so scanner instance state is not shared between
		// parses.
		ItemScanner itemScanParser = new ItemScanner();
		MACStart rootNode = itemScanParser.parse(expression);
		
		return rootNode;
	}
}
