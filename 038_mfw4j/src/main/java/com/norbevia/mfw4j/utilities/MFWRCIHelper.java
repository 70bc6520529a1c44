/*
 * Carries out the content-helper operations against the content manager by building one SOAP
 * command object per call. Most operations wrap their work in a Runnable handed to an
 * IMFWCMRequestExecutor and pass the result back through an AtomicReference, which is read after
 * execute returns. authenticateUser stores the passport on the executor, and every later command
 * reads it from there. So authentication, or an executor built with a passport, must come before
 * the other calls. Both locales are passed to every command. A configuration flag read once at
 * class load chooses between SDK commands and dispatcher queries for object properties and views.
 */
package com.norbevia.mfw4j.utilities;

import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.mfw4j.utilities.soap.AuthenticationCommand;
import com.norbevia.mfw4j.utilities.soap.DispatcherContentManagerQueryCommand;
import com.norbevia.mfw4j.utilities.soap.ObjectPropertiesCommand;
import com.norbevia.mfw4j.utilities.soap.ReportQueryCommand;
import com.norbevia.mfw4j.utilities.soap.RetreiveViewsCommand;
import com.norbevia.mfw4j.utilities.soap.RetrieveAccountCommand;
import com.norbevia.mfw4j.utilities.soap.RetrieveConnectionSignonCommand;
import com.norbevia.mfw4j.utilities.soap.RetrieveDatasourceConnectionCommand;
import com.norbevia.mfw4j.utilities.soap.UpdateMetadataCommand;
import com.norbevia.mfw4j.utilities.soap.UserIdentityCommand;
import com.norbevia.mfw4j.utilities.soap.UserNameCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.dom4j.Element;

class MFWRCIHelper extends MFWContentHelper {

	/**
	 * Any configured value other than exactly "false", including an absent one, turns the SDK path
	 * on.
	 */
	private static final boolean gUseAxisSDK4CMQueries =
	   !"false".equals(MFWConfiguration.getInstance().getGeneralCapability("useSDK4CMQueries"));


	//Locale to be used when retrieving content from the CM.
	String m_contentLocale = null;

	//Locale used by the product for results and messages.
	String m_productLocale = null;

	
	/**
	 * Supplies the passport and envelope to every command and decides how each Runnable is run.
	 * destroy sets it to null, so no operation may be called after destroy.
	 */
	IMFWCMRequestExecutor m_executor = null;
	/**
	 * Holds the last package query so that destroy can release its connection. Each queryPackage
	 * call replaces it.
	 */
	DispatcherContentManagerQueryCommand m_cmQuery = null;
	/**
	 * Constructs a new instance of the MFWRCIHelper with a simple request executor.
	 * @param productLocale locale for results from the interaction with CM
	 * @param contentLocale locale for content from the CM
	 */
	MFWRCIHelper(String productLocale, String contentLocale) {
		m_productLocale = productLocale;
		m_contentLocale = contentLocale;
		// The executor starts with no envelope and no passport, so authenticateUser has to supply
		// the passport before other operations.
		m_executor = new MFWSimpleCMRequestExecutor(null, null);
	}
	
	/**
	 * Constructs a new instance of the MFWRCIHelper.
	 * @param productLocale locale for results from the interaction with CM
	 * @param contentLocale locale for content from the CM
	 * @param executor request executor with an envelope. If null, a simple executor is created.
	 */
	MFWRCIHelper(String productLocale, String contentLocale, IMFWCMRequestExecutor executor) {
		m_productLocale = productLocale;
		m_contentLocale = contentLocale;
		if (executor == null) {
			m_executor = new MFWSimpleCMRequestExecutor(null, null);
		}
		else {
			m_executor = executor;
		}
		
	}

	/**
	 * Built fresh from the executor's current envelope on each call. The Runnables call it when
	 * they run.
	 */
	private BiBusHeader getHeader() {
		return MFWBiBusHelper.buildBiBusHeaderFrom(m_executor.getEnvelope());
	}
	
	@Override
	public void destroy() {
		// Releases the package query's connection before the reference is dropped.
		if (m_cmQuery != null) {
			m_cmQuery.releaseConnection();
			m_cmQuery = null;
		}
		m_executor = null;
	}
	
	@Override
	public String authenticateUser(String sNamespace, String sUserID, String sPassword) {
		// Runs directly rather than through m_executor.execute.
		AuthenticationCommand authCommand = new AuthenticationCommand(m_contentLocale, m_productLocale, sNamespace, sUserID, sPassword);
		
		authCommand.execute();
		
		String passport = authCommand.getPassport();
		// All later commands read this passport from the executor.
		m_executor.setPassport(passport);
		
		return passport;
	}
	
	@Override
	public void getUserIdentity(final List<String> vUserMemberships) {
		m_executor.execute(new Runnable() {
			public void run() {
				UserIdentityCommand modCommand = new UserIdentityCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
		    	
				modCommand.queryForMemberships(vUserMemberships);
			}
		});
	}
	
	@Override
	public String getUserName() {
    	
		// A holder is needed because the anonymous Runnable cannot assign a local variable. The
		// value is read once execute has returned.
		final AtomicReference<String> result = new AtomicReference<String>();
		
		m_executor.execute(new Runnable() {
			public void run() {
				UserNameCommand nameCommand = new UserNameCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
		    	result.set(nameCommand.queryForUserName());
			}
		});
		return result.get();
		
	}

	@Override
	public Account getUserAccount() {

		final AtomicReference<Account> result = new AtomicReference<Account>();

		m_executor.execute(new Runnable() {
			public void run() {
				RetrieveAccountCommand nameCommand = new RetrieveAccountCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
				result.set(nameCommand.queryForAccount());
			}
		});
		return result.get();
	}

	@Override
	public void queryReport(
			final String sReportCmPath,
			final Element connDOM,
			final Element promptDOM,
			final StringBuffer sReportQuery,
			final StringBuffer promptResult) {
		
		
		// Results come back through the caller's StringBuffers rather than a return value.
		m_executor.execute(new Runnable() {
			public void run() {
				ReportQueryCommand queryCommand = new ReportQueryCommand(m_executor.getPassport(), m_contentLocale, m_productLocale,getHeader());
				queryCommand.queryForReport(sReportCmPath, connDOM, promptDOM, sReportQuery, promptResult);
			}
		});
		
		
	}
	
	@Override
	public InputStream queryPackage(final String sPackageCmPath, final boolean bTryWithUntrustedConnection) {
		final AtomicReference<InputStream> result = new AtomicReference<InputStream>();
		
		
		m_executor.execute(new Runnable() {
			public void run() {
				m_cmQuery = null;
				
				// The first attempt is trusted exactly when bTryWithUntrustedConnection is false.
				// With false, a trusted attempt runs and any failure is final. With true, an
				// untrusted attempt runs first and a failure falls through to one trusted retry.
				m_cmQuery = new DispatcherContentManagerQueryCommand(sPackageCmPath, !bTryWithUntrustedConnection, true, m_executor.getPassport(), m_contentLocale, m_productLocale, m_executor.getEnvelope());
				m_cmQuery.addQueryPropertyName("model");
				
				try {
					m_cmQuery.execute();
				} catch (CommandExecutionException e) {
					
					if (m_cmQuery != null) {
						// Releases the failed attempt's connection before throwing or replacing
						// the query.
						m_cmQuery.releaseConnection();
					}
					if (!bTryWithUntrustedConnection){
						// A not-found failure becomes MFWModelNotFoundException. Any other failure
						// is wrapped in a RuntimeException with the same message.
						if (isModelNotFoundException(e)) {
							throw new MFWModelNotFoundException(sPackageCmPath);
						}
						else {
							throw new RuntimeException(e.getMessage(), e);
						}
						
					}
					
					// Retry the query with the trusted connection
					m_cmQuery = new DispatcherContentManagerQueryCommand(sPackageCmPath, true, true, m_executor.getPassport(), m_contentLocale, m_productLocale, m_executor.getEnvelope());
					m_cmQuery.addQueryPropertyName("model");
					
					try {
						m_cmQuery.execute();
					} catch (CommandExecutionException retryException) {
						if (isModelNotFoundException(retryException)) {
							throw new MFWModelNotFoundException(sPackageCmPath);
						}
						else {
							throw new RuntimeException(retryException.getMessage(), retryException);
						}
					}
				}
				
				// Takes the model from whichever attempt succeeded. m_cmQuery stays set so that
				// destroy can later release its connection.
				result.set(m_cmQuery.getModel());
				
			}
		});
		return result.get();
	}
	
	
	@Override
	public List<Object> getObjectProperties(String cmSearchPath, String[] queryProps) {
		// Defaults to an untrusted, non-metadata request.
		return getObjectProperties(cmSearchPath, queryProps, false);
	}

	@Override
	public List<Object> getObjectProperties(String cmSearchPath, String[] queryProps, boolean forceCMTrusted) {
		boolean metadataRequest = false;
		return getObjectProperties(cmSearchPath, queryProps, forceCMTrusted, metadataRequest);
	}
	
	@Override
	public List<Object> getObjectProperties(final String cmSearchPath, final String[] queryProps, final boolean forceCMTrusted, final boolean metadataRequest) {
		final AtomicReference<List<Object>> outList = new AtomicReference<List<Object>>();
		
		
		m_executor.execute(new Runnable() {
			public void run() {
				// The SDK command is used only when the flag is on and neither a trusted nor a
				// metadata request was asked for. Otherwise a dispatcher query is built with each
				// requested property added.
				if (gUseAxisSDK4CMQueries && !forceCMTrusted && !metadataRequest) {
					ObjectPropertiesCommand modCommand = new ObjectPropertiesCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
					outList.set(modCommand.queryObjectProperties(cmSearchPath, queryProps));
				}
				else {
					DispatcherContentManagerQueryCommand qc = new DispatcherContentManagerQueryCommand(cmSearchPath, forceCMTrusted, false, m_executor.getPassport(), m_contentLocale, m_productLocale, m_executor.getEnvelope());
					
					for(int idx=0; idx < queryProps.length; ++idx) {
						qc.addQueryPropertyName(queryProps[idx]);
					}
					
					try {
						qc.execute();
						outList.set(qc.getObjectProperties(cmSearchPath, queryProps));
					} catch (CommandExecutionException e) {
						// Not-found failures map to MFWModelNotFoundException, and all others are
						// wrapped in a RuntimeException.
						if (isModelNotFoundException(e)) {
							throw new MFWModelNotFoundException(cmSearchPath);
						}
						else {
							throw new RuntimeException(e.getMessage(), e);
						}
					}
				}
				
			}
		});
		return outList.get();
	}
	
	
	
	@Override
	public void getViews(final String modelPath, final List<String> outViews) {
		
		m_executor.execute(new Runnable() {
			public void run() {
				if (gUseAxisSDK4CMQueries){
					RetreiveViewsCommand viewsCommand = new RetreiveViewsCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
					
					viewsCommand.getViews(modelPath, outViews);
				}
				else {
					StringBuilder viewPath = new StringBuilder(modelPath);
					// Limits the query to views the user may execute. For example, "/content/pkg"
					// becomes "/content/pkg/modelView[permission('execute')]".
					viewPath.append("/modelView[permission('execute')]");
					
					DispatcherContentManagerQueryCommand qc = new DispatcherContentManagerQueryCommand(viewPath.toString(), false, false, m_executor.getPassport(), m_contentLocale, m_productLocale, m_executor.getEnvelope());
					qc.addQueryPropertyName("defaultName");
					
					try {
						qc.execute();
						qc.getModelViews(viewPath.toString(), outViews);
					} catch (CommandExecutionException e) {
						
						// Unlike the other queries, a not-found failure here is not mapped to
						// MFWModelNotFoundException.
						throw new RuntimeException(e.getMessage(), e);
					}
				}
				
			}
		});

	}
	

	@Override
	public String updateMetadata(String requestID, String request) throws RemoteException {
		final AtomicReference<String> result =  new AtomicReference<String>();
    	
    	try {
			m_executor.execute(new Runnable() {
				public void run() {
			    	// Runnable.run cannot throw the checked RemoteException, so it is wrapped here
			    	// and unwrapped below.
			    	try {
						UpdateMetadataCommand ume = new UpdateMetadataCommand(m_executor.getPassport(),m_contentLocale, m_productLocale, getHeader());
						result.set(ume.updateMetadata(request));
					} catch (RemoteException e) {
						throw new RuntimeException(e);					
					}			
				}
			});
		}
    	catch (RuntimeException e) {
    		Throwable cause = e.getCause();
    		// Any RuntimeException whose cause is a RemoteException is rethrown as that cause,
    		// whether or not it came from the wrapping above.
    		if (cause != null && cause instanceof RemoteException) {
    			throw (RemoteException)cause;
    		}
    		else {
    			throw e;
    		}
    	}
    	
    	return result.get();
	}
	
	@Override
	public ConnectionRecord[] getDatasourceConnections(String cmDatasourceName) {

		// The name is inserted as given. For example, "Sales" yields
		// CAMID(":")/dataSource[@name="Sales"]/dataSourceConnection.
		StringBuffer strBuf = new StringBuffer("CAMID(\":\")/dataSource[@name=\"");
		strBuf.append(cmDatasourceName);
		strBuf.append("\"]/dataSourceConnection");

		String cmDatasourcePath = strBuf.toString();
		
    	final AtomicReference<ConnectionRecord[]> result =  new AtomicReference<ConnectionRecord[]>(); 	

    	m_executor.execute(new Runnable() {
			public void run() {

		    	RetrieveDatasourceConnectionCommand connCommand = new RetrieveDatasourceConnectionCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
		    	result.set(connCommand.queryForConnection(cmDatasourcePath.toString()));
			}
		});
		
		return result.get();
	}

	@Override
	public SignonRecord[] getConnectionSignons(String cmConnectionPath) {

		StringBuffer strBuf = new StringBuffer(cmConnectionPath);
		// Appends the signon child path. For example, "P" becomes "P/dataSourceSignon".
		strBuf.append("/dataSourceSignon");
		
		String signonQuery = strBuf.toString();
		
    	final AtomicReference<SignonRecord[]> result = new AtomicReference<SignonRecord[]>();
    	
    	m_executor.execute(new Runnable() {
			public void run() {
				RetrieveConnectionSignonCommand signonCommand = new RetrieveConnectionSignonCommand(m_executor.getPassport(), m_contentLocale, m_productLocale, getHeader());
		    	
				result.set(signonCommand.queryForSignon(signonQuery));
			}
		});
		
		return result.get();
	}	
	


	/**
	 * Authenticates with an empty namespace, user and password, and prints the returned passport.
	 */
	public static void main(String args[]){
		MFWRCIHelper rciHelper = new MFWRCIHelper("en", "en");
		String pass = rciHelper.authenticateUser("", "", "");
		System.out.println("Passport: " + pass);
	}


}
