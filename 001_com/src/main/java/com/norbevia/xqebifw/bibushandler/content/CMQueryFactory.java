/*
 * Builds a new CMQuery with an empty object name on each call.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;

public class CMQueryFactory {

	public ContentManagerQueryCommand getNewCommand() {
		return new CMQuery("");
		
	}

}
