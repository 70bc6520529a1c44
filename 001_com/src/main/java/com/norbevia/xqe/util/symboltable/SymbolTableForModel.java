package com.norbevia.xqe.util.symboltable;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;

/**
 * maintains the table of name to item mapping for given model
 */
public class SymbolTableForModel implements ISymbolTable {
	IPlanningEnvironment planEnv;

	/**
	 * maintains the table of name to item mapping for given model
	 * @param environment planning environment
	 */
	public SymbolTableForModel(IPlanningEnvironment environment) {
		// Lookups are resolved through this environment's metadata connection at call time.
		planEnv = environment;
	}

	/**
	 * searches the table to find reference with given name
	 * @param ref the name of the reference in query
	 * @param stack tells if the reference was bound in other symbol table ie from a different query subject
	 * @return <code>IMetadata</code> the metadata corresponding to the given name
	 */
	public IMetadata get(String ref, SymbolTableStack stack) {
		return planEnv.getMetadataConnection().bindMetadataReference(ref);
	}

	/**
	 * Always null, so SymbolTableStack never treats this table as a MoserQuerySubject scope and
	 * self-binding rules apply to it.
	 */
	public IQuerySubject getQuerySubject() {
		return null;
	}

}
