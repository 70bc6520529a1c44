/*
 * CMDataSource builds the data source for a content manager entity: it tries the cache service
 * first when CMEntityPool allows it, then falls back to the dispatcher, and sends SSO and Rolap
 * failures to dispatcher variants. Each instance holds connections, the data source object, the
 * model, a crypto handle and a delegated credential, all filled in by subclasses. The
 * connection-failed flag lets CMEntity.getDataSource treat a cached instance as a miss and build a
 * new one.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.bibushandler.content.ICMDataSource;
import com.norbevia.xqe.bibushandler.content.ICryptoHandle;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.reference.IResourceHolder;
import com.norbevia.xqebifw.bibushandler.content.CMCacheService.CMDataSourceViaCMCService;
import com.norbevia.xqebifw.bibushandler.content.Dispatcher.CMDataSourceViaDispatcher;
import com.norbevia.xqebifw.bibushandler.datasource.JCAMImpersonator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CMDataSource implements ICMDataSource {
	protected static final String DISABLED = "disabled";
	protected static final String CAM_AUTH_NEGOTIATE = "camAuthNegotiate";

	protected String dsName;
	
	protected final CMEntity derivedFromEntity;

	protected volatile Map<String, ICMConnection> connections = null;

	protected volatile CMObject dataSource = null;
	
	protected volatile CMModel model = null;
	
	protected volatile String base64EncodedSecurityBlob = null;
	protected volatile String tmpCryptoHandleId = null;
	private volatile IResourceHolder<? extends ICryptoHandle> cryptoHandleRef = null;
	/**
	 * Nothing here resets this flag once it is set, so a failed instance is replaced in CMEntity's
	 * cache rather than reused.
	 */
	private boolean connectionFailed = false;
	
	protected volatile JCAMImpersonator.DelegatedCredential credential = null;

	/**
	 * After a RolapException, only the plain dispatcher path is retried, and an SSOException from
	 * that retry leaves the result null. An SSOException from the first attempt passes its
	 * security blob to the SSO dispatcher variant instead, so callers must handle a null return.
	 */
	public static CMDataSource create(String name, CMEntity cmEntity, IRequestEnvironment env) {
		CMDataSource cmD = null;
		try {
			cmD = createInternal(name, cmEntity, env);
		} catch (RolapException e) {
			try {
				cmD = CMDataSourceViaDispatcher.createDS(name, cmEntity, env);
			} catch (SSOException e1) {
				// ignored; no data source is returned
			}
		} catch (SSOException e) {
			cmD = CMDataSourceViaDispatcher.createDS4SSO(name, cmEntity, e.getSecurityBlob(), env);
		}
		return cmD;
	}

	private static CMDataSource createInternal(String name, CMEntity cmEntity,
			IRequestEnvironment env) throws SSOException {
		CMDataSource cmD = null;
		// If the cache service is skipped or returns null, control falls through to the dispatcher
		// below; a RolapException raised there reaches create only because it is unchecked.
		if (CMEntityPool.tryUsingCMCacheService()) {
			try {
				cmD = CMDataSourceViaCMCService.createDS(name, cmEntity, env);
			} catch (RolapException e) {
				throw e;
			} catch (SSOException e) {
				throw e;
			} catch (XQERuntimeException e) {
				throw e;
			}
		}
		if (cmD == null) {
			try {
				cmD = CMDataSourceViaDispatcher.createDS(name, cmEntity, env);	
			} catch (SSOException e) {
				throw e;
			} catch (XQERuntimeException e) {
				throw e;
			}
		}
		return cmD;
	}

	protected CMDataSource(String name, CMEntity myEntity) {
		dsName = name;
		derivedFromEntity = myEntity;
	}


	public String getName() {
		return dsName;
	}

	public CMObject getDataSource() {
		return dataSource;
	}

	public boolean exist() {
		return dataSource != null;
	}

	/**
	 * connections stays null until a subclass assigns it, so this method, getConnection and
	 * addSignonsAsChildrenOfConnection throw NullPointerException before then.
	 */
	public Collection<ICMConnection> getConnections() {
		return connections.values();
	}

	public ICMConnection getConnection(String name) {
		return connections.get(name);
	}
	
	public IResourceHolder<? extends ICryptoHandle> getCryptoHandle() {
		return cryptoHandleRef;
	}
	
	public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
		return this.credential;
	}

	public CMModel getModel() {
		return model;
	}
	
	public void setConnectionFailed() {
		this.connectionFailed = true;
	}

	public boolean isConnectionFailed() {
		return this.connectionFailed;
	}
	
	@Override
    public String toString() {
        return super.toString() + ":Connections=" +  connections;
    }
	
	/**
	 * Signons win, and credentials are used only when the signon list is empty. An entry whose
	 * connection name matches no connection is skipped silently.
	 */
	protected void addSignonsAsChildrenOfConnection(List<CMSignon> dataSourceSignons, List<CMSignon> dataSourceCredentials) {
		List<CMSignon> signons;
		if(!dataSourceSignons.isEmpty()) {
			signons = dataSourceSignons;
		} else {
			signons = dataSourceCredentials;
		}
		for (CMSignon signon : signons) {
			String connectionName = signon.getConnectionName();
			ICMConnection connection = this.connections.get(connectionName);
			if(connection != null) {
				connection.addSignon(signon);
			}
		}
	}
	
	/**
	 * Looks up or creates the Crypto handle for the pending handle id in the entity pool,
	 * assigns its resource holder to this instance and clears the pending id.
	 */
	protected void updateCryptoHandle() {
		try {
			cryptoHandleRef = CMEntityPool.instance().getOrCreateCryptoHandle(tmpCryptoHandleId);
		}
		finally {
			// The pending id is cleared in finally, so it is dropped even when the pool throws for
			// a cached handle that was already released.
			tmpCryptoHandleId = null;
		}		
	}
	
	/**
	 * The exception is a non-static inner class, so it can only be constructed with an enclosing
	 * CMDataSource instance.
	 */
	public class SSOException extends XQEException {
		
		private static final long serialVersionUID = -9020589604887152485L;
		private final String encoded64BitSecurityBlob;
		
		public SSOException(String aSecurityBlob) {
			encoded64BitSecurityBlob = aSecurityBlob;
		}
		
		public String getSecurityBlob() {
			return encoded64BitSecurityBlob;
		}
	}
	
	public class RolapException extends XQERuntimeException {

		private static final long serialVersionUID = -8052119504193792179L;
		
	}

}
