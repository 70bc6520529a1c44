/*
 * Asks the parquets service to upgrade one store to a given version by sending an HTTP PUT. It
 * returns the status and response as they come and wraps any exception in XQERuntimeException with
 * the URL.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;

import java.util.Map;

import org.apache.commons.httpclient.methods.PutMethod;

public class ParquetsUpgradeClient extends BaseHTTPClient {
	private final String parquetsBasePath;
	
	public ParquetsUpgradeClient(String passp, Map<String, String> c) {
		super(passp, c);
		MetadataService ms = MetadataService.getInstance();
		parquetsBasePath = ms.getMoserParquetsBasePath();
	}	
	
	public HTTPClientResponse doUpgradeRequest(String theStoreId, String thePQVersion) {
		// Example: base path ".../" with store id s1 and version 2 gives ".../s1?version=2"; only
		// the store id is encoded, and the version is appended as given.
		String moserParquetsURL = parquetsBasePath + BaseHTTPClient.encodeURIComponent(theStoreId) + "?version=" + thePQVersion;
		PutMethod httpPut = null;
		
		try {
			httpPut = new PutMethod(moserParquetsURL);
			httpPut.setRequestHeader("Accept", "application/json");
			BaseHTTPClient.setAcceptEncoding(httpPut, useHttpCompression);	
			BaseHTTPClient.setCookies(httpPut, camPassport, cookies);
			
			int code = client.executeMethod(httpPut);
			return new HTTPClientResponse(code, httpPut);
						
		} catch (Exception e) {
			throw new XQERuntimeException(
							XQEMessageKeys.MSR_FailMoserService,
	                e,
	                moserParquetsURL);
		} finally {
			if (null != httpPut) {
				httpPut.releaseConnection();
			}
		}
	}
}
