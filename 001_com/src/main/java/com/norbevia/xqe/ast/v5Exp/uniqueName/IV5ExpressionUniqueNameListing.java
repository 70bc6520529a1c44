/*
 * Pairs an expression string with the unique names and macro strings it holds, and both
 * transforming methods return a listing.
 */
package com.norbevia.xqe.ast.v5Exp.uniqueName;

import com.norbevia.xqe.ast.macro.IMacroString;
import com.norbevia.xqe.ast.macro.IMacroStringExpander;
import com.norbevia.xqe.ast.macro.parser.ParseException;

import java.util.List;

public interface IV5ExpressionUniqueNameListing {

    List<IV5ExpressionUniqueName> uniqueNameList();

    String expression();

    IV5ExpressionUniqueNameListing updateUniqueNames(IV5ExpressionUniqueNameUpdater nameUpdater);

    List<IMacroString> macroList();

    /**
     * Expansion can throw ParseException from the macro parser.
     */
    IV5ExpressionUniqueNameListing expandMacros( IMacroStringExpander expander ) throws ParseException;
}
