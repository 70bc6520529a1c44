package com.norbevia.pogo.contentmanager;

import org.dom4j.Element;

import com.norbevia.pogo.bibus.CommandExecutionException;

/**
 * A request to Content Manager with an empty body: it carries only the bus header, so that the
 * caller's security context is checked (and a logon carried out) without asking for anything.
 */
public class ContentManagerEmptyCommand extends ContentManagerCommand {

    public ContentManagerEmptyCommand() {
    }

    /**
     * The body stays empty: the bus header alone carries the request.
     */
    @Override
    protected void executeImpl(Element bodyElement) throws CommandExecutionException {
    }

    /**
     * The reply body holds nothing to read, so nothing is kept.
     */
    @Override
    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException {
    }
}
