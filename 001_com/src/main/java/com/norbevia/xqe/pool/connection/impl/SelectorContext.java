/*
 * Holds the selection pass number as a mutable int, zero until setSelectionPass is called.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.pool.connection.ISelectorContext;

class SelectorContext implements ISelectorContext {

	private int pass;

	@Override
	public int getSelectionPass() {
		return pass;
	}

	public void setSelectionPass(int selectionPass) {
		this.pass = selectionPass;
	}

}
