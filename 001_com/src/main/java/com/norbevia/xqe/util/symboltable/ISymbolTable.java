package com.norbevia.xqe.util.symboltable;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;

/**
 * A scope in which query names are resolved to metadata; SymbolTableStack searches a stack of
 * these.
 */
public interface ISymbolTable {
	/**
	 * searches the table to find reference with given name
	 * @param ref the name of the reference in query
	 * @param stack tells if the reference was bound in other symbol table ie from a different query subject
	 * @return <code>IMetadata</code> the metadata corresponding to the given name
	 */

	IMetadata get(String ref, SymbolTableStack stack);
	/**
	 * May return null, as the model-wide table does.
	 */
	IQuerySubject getQuerySubject();
}
