/*
 * Data source returned by IContentManager.getDataSource. It exposes its connections by name, a
 * crypto handle wrapped in an IResourceHolder, a delegated credential, and a failure flag that
 * setConnectionFailed sets and isConnectionFailed reads.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.Collection;

public interface ICMDataSource
{

    boolean exist();

    Collection<ICMConnection> getConnections();

    ICMConnection getConnection(String connName);

    IResourceHolder<? extends ICryptoHandle> getCryptoHandle();

    void setConnectionFailed();

    boolean isConnectionFailed();

    JCAMImpersonator.DelegatedCredential getDelegatedCredential();
}
