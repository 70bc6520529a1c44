/*
 * Query command configured through its setters, namely query object, requested property names and
 * trusted-request mode, then run by execute, which may throw CommandExecutionException.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.pogo.bibus.CommandExecutionException;

public interface ICMQueryCommand
{

    void setDoTrustedRequest(boolean doIt, String providerID);

    void setQueryObject(String aQueryObject);

    void addQueryPropertyName(String aPropertyName);

    void execute() throws CommandExecutionException;
}
