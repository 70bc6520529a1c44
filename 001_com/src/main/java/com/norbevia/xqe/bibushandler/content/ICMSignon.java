/*
 * Signon entry: an ICMObject that adds a credential and a connection name.
 */
package com.norbevia.xqe.bibushandler.content;

public interface ICMSignon extends ICMObject
{

    public String getCredential();

    public String getConnectionName();
}
