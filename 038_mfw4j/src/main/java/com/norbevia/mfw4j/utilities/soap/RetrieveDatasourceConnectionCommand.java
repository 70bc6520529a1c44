/*
 * Looks up datasource connection objects at a caller-given content store search path and turns
 * each usable one into a ConnectionRecord. queryForConnection builds a header, gets a content
 * manager port and queries four properties. It then makes two passes over the results: the first
 * counts the entries to keep, and the second fills an array of exactly that size. An entry is kept
 * when it is a DataSourceConnection with at least one of connection string, default name or search
 * path set. Service, URL and configuration failures are rethrown as CCLRuntimeException, and
 * remote faults go through handleRemoteException.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DataSourceConnection;
import com.norbevia.developer.schemas.bibus._3.Namespace;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.StringProp;
import com.norbevia.mfw4j.utilities.MFWContentHelper;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

public class RetrieveDatasourceConnectionCommand extends AxisSoapCommand {

	/**
	 * The arguments reach the superclass in a different order from this signature: the two locales
	 * first, then the passport.
	 */
	public RetrieveDatasourceConnectionCommand(String passport, String contentLocale, String productLocale, BiBusHeader bibusHeader) {
		super(contentLocale, productLocale, passport, bibusHeader);
	}

	/**
	 * Returns null, not an empty array, when the path yields no kept entry; otherwise the records
	 * keep the query's result order.
	 */
	public MFWContentHelper.ConnectionRecord[] queryForConnection(String cmDatasourcePath) {
		MFWContentHelper.ConnectionRecord outConns[] = null;
		try {
			BiBusHeader header = this.buildSimpleHeader();
			ContentManagerService_PortType biBusService = this.getContentManagerServicePort(header);
			
			SearchPathMultipleObject smo = new SearchPathMultipleObject(cmDatasourcePath);
			// Only these four properties are requested, and the record built below reads exactly
			// these.
			PropEnum props[] = new PropEnum[4];
			props[0] = PropEnum.defaultName;
			props[1] = PropEnum.searchPath;
			props[2] = PropEnum.connectionString;
			props[3] = PropEnum.credentialNamespaces;
			
			BaseClass[] results = biBusService.query(smo, props, null, null);
			
			// The first pass only sizes the array. Its filter must stay identical to the one in
			// the second pass, or idx would run past the end or leave null slots.
			int outputSize = 0;
			for(int i=0;i<results.length; i++) {
				if(results[i] != null) {
		            if (results[i] instanceof DataSourceConnection) {
		            	DataSourceConnection aConn = (DataSourceConnection)results[i];
		            	if(aConn != null) {
		            		if( (aConn.getConnectionString()!= null) ||
		            			(aConn.getDefaultName() != null )             ||
		            		    (aConn.getSearchPath() != null)
		            			) {
		            			outputSize++;
		            		}
		            	}
		            }
				}
			}
			if(outputSize==0) return null;
			
			outConns = new MFWContentHelper.ConnectionRecord[outputSize];
			
			// idx advances only on kept entries, so the records are packed. For example, results
			// [connA, null, connB] fill slots 0 and 1 of a length-2 array.
			for(int idx=0, i=0;i<results.length; i++) {
				if(results[i] != null) {
		            if (results[i] instanceof DataSourceConnection) {
		            	DataSourceConnection aConn = (DataSourceConnection)results[i];
		            	if(aConn != null) {
		            		if( (aConn.getConnectionString()!= null) ||
		            			(aConn.getDefaultName() != null )             ||
		            		    (aConn.getSearchPath() != null)
		            			) {
		            			// Each field can be null on its own, because the filter needs only
		            			// one of the three to be set.
		            			String connName = aConn.getDefaultName()!=null?aConn.getDefaultName().getValue():null;
		            			String connPath = aConn.getSearchPath()!=null?aConn.getSearchPath().getValue():null;
		            			String connStr  = aConn.getConnectionString()!=null?aConn.getConnectionString().getValue():null;
		            			
		            			// only the first credential namespace is used
		            			String credentialNamespace = null;
		            			BaseClassArrayProp credentialNamespaces = aConn.getCredentialNamespaces();
		            			
		            			if(credentialNamespaces != null) {
		            				BaseClass values[] = credentialNamespaces.getValue();
		            				if(values != null && values.length>0){
		            						// The first value is cast to Namespace, and its search
		            						// path string becomes the record's credential
		            						// namespace.
		            						Namespace ns = (Namespace)values[0];
		            						StringProp prop = ns.getSearchPath();
		            						credentialNamespace = prop.getValue();
		            				}
		            			}
		            			
		            			outConns[idx] = new MFWContentHelper.ConnectionRecord(connName,connPath,connStr,credentialNamespace);
		            			idx++;
		            		}
		            	}
		            }
				}
			}
			
			return outConns;
		} catch (ServiceException se) {
			throw new CCLRuntimeException(se, se.getMessage());
		} catch (MalformedURLException mu) {
			throw new CCLRuntimeException(mu, mu.getMessage());
		} catch (RemoteException re) {
			// The superclass helper converts the remote fault into the exception that is thrown
			// here.
			throw this.handleRemoteException(re);
		} catch (CCLConfigurationException ce) {
			throw new CCLRuntimeException(ce, ce.getMessage());
		}
	}
}
