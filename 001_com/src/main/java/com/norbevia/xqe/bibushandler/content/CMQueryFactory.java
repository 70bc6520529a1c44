/*
 * Creates a new CMQuery with an empty object name on every call.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;

public class CMQueryFactory
{ 
    public ContentManagerQueryCommand getNewCommand()
    {
        return new CMQuery("");
    }
}
