package com.norbevia.xqe.util.symboltable;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A stack of symbol tables in which we look up query items and their associated model items.
 */
public final class SymbolTableStack {
	private static final String DOT = "."; //$NON-NLS-1$
	public static final String SKIP_SELF = "SKIP_SELF"; //$NON-NLS-1$

	/**
	 * Head of the list is the top of the stack; push and pop work on the front and lookup iterates
	 * from it.
	 */
	protected LinkedList<ISymbolTable> symbolTableStack = null;
	/**
	 * Parallel stack of the items being resolved, used to stop an item binding to itself.
	 */
	protected LinkedList<IMetadata> self = null;
	protected boolean allowBindToSelf;

	/**
	 * the constructor
	 */
	public SymbolTableStack() {
		this.symbolTableStack = new LinkedList<ISymbolTable>();
		this.self = new LinkedList<IMetadata>();
		this.allowBindToSelf = true;
	}

	/**
	 * @return the popped symbol table.
	 */
	public ISymbolTable pop() {
		return this.symbolTableStack.pop();
	}

	/**
	 * push a symbol table onto the stack.
	 * 
	 * @param symbolTable the symbol table to push
	 */
	public void push(ISymbolTable symbolTable) {
		this.symbolTableStack.push(symbolTable);
	}

	/**
	 * This method does a look up for the query item passed as 'identifier' across all the symbol tables in the stack. It
	 * returns the query item metadata on the first find of the query item and returns null if there is no match for the
	 * query item.
	 * 
	 * @param identifier the name of the query item to look up
	 * @return <code>IMetadata</code> this is the metadata of the query item which matched the 'identifier'.
	 */
	public IMetadata get(String identifier) {
		Iterator<ISymbolTable> stackIterator = this.symbolTableStack.iterator();
		IMetadata metadata = null;
		String key = identifier;
		// Searches from the most recently pushed table down and stops at the first non-null
		// result.
		while (stackIterator.hasNext() && metadata == null) {
			ISymbolTable symbolTable = stackIterator.next();
			metadata = symbolTable.get(key, this);
			// A Moser table ends the search even when it found nothing, so outer tables are not
			// consulted.
			if (bindInMoserQuerySubject(symbolTable.getQuerySubject())) {
				// MoserQuerySubject tables apply their own scope rules; no self-binding check here
				break;
			} else {
				if (!this.allowBindToSelf && !self.isEmpty() && self.peek() != null) {
					// Identity check: only the exact self object triggers the rewrite, and the
					// next table is then queried with the rewritten key.
					if (metadata == self.peek()) { // we've match our self. need to disallow
						// The split ignores brackets, so a unique name such as "[A].[B]" counts as
						// several parts and gets no query subject qualifier.
						String[] nameparts = key.split("\\."); //$NON-NLS-1$
						StringBuilder newId = new StringBuilder();
						newId.append(SKIP_SELF);
						newId.append(DOT);
						if (nameparts.length == 1 && symbolTable.getQuerySubject() != null) {
							// needed this only if it's a single name without qualifier
							newId.append(symbolTable.getQuerySubject().getUniqueName());
							newId.append(DOT);
						}
						newId.append(key);
						key = newId.toString();
						metadata = null;
					}
				}
			}
		}
		return metadata;
	}

	/**
	 * @param metadata
	 *            the model item corresponding to the symbol in the symbol table.
	 */
	public void pushSelf(IMetadata metadata) {
		this.self.push(metadata);
	}

	/**
	 * pop the self metadata
	 */
	public void popSelf() {
		// Throws NoSuchElementException if no self item was pushed, so calls must pair with
		// pushSelf.
		this.self.pop();
	}

	/**
	 * @param b
	 *            a flag to show if you can bind to yourself in look up for query item.
	 */
	public void setAllowBindToSelf(boolean b) {
		allowBindToSelf = b;
	}

	static public boolean bindInMoserQuerySubject(IQuerySubject qs) {
		return qs instanceof MoserQuerySubject;
	}
}
