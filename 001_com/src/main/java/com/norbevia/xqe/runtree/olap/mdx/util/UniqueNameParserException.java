package com.norbevia.xqe.runtree.olap.mdx.util;

/**
 * msg is a resource-bundle message key, not display text.
 */
public class UniqueNameParserException extends ChainedException {

	/**
	 * serialVersionUID for persisted object class compatibility.
	 */
	private static final long serialVersionUID = 5072239949428009895L;

	/**
	 * Constructor.
	 * @param msg Resource-bundle message identifier String.
	 */
	public UniqueNameParserException( String msg ) {
        super(msg);
    }

	/**
	 * Constructor.
	 * @param message Resource-bundle message identifier String.
	 * @param args Arguments for string substitution.
	 */
    public UniqueNameParserException(String message, String[] args) {
    	super(message, args);
    }
}
