package com.norbevia.xqemoser;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a request to Moser to retrieve a Module.  This class only contains values specific to DaaS to create the correct Moser URL.
 */
public class DaaSMoserModuleReader extends WAMoserModuleReader {
	/*
	 * This is the query parameter that needs to be added to the Metadata Service URL to retrieve a module.
	 */
	private static final String MODULEURL = "?moduleUrl=";

	/**
	 * The type of the operation that we want to do - write to the database(update), or simple read
	 */
	private static final String XXQE = "X-XQE";
	private static final String XXQEQUERY = "query";

	private static final String LOCATION = "location";

	/**
	 * Read once per instance when it is constructed, so a later change to the metadata service's
	 * base path is not seen by an existing reader.
	 */
	private String csvToURLBasePath = MetadataService.getInstance().getCSVToParquetBasePath();

	public DaaSMoserModuleReader() {
	}

	/**
	 * Get the Moser URL to retrieve a package.  Does some specific encoding for the Query so it can be used as URL query string.
	 * @param modPath the path to the package that we want to retrieve.
	 * @param xqeMoser 
	 * @return  The URL for the Moser.
	 */
	@Override
	public String getURL(String modPath, String xqeMoser) {
		// The module path is URL-encoded here so it survives as a single query-string value;
		// getDecodedURL builds the same URL without encoding.
		return moserBasePath + MODULEURL + encodeURIComponent(modPath);
	}

	@Override
	public String getDecodedURL(String modPath, String xqeMoser) {
		return moserBasePath + MODULEURL + modPath;
	}

	/**
	 * Set the value for the HTTP header for a DaaS MetadatService.  The X-XQE header needs to be added to let Metadata Service know if we are
	 * doing a read or an update. 
	 * @param client
	 */
	@Override
	public void setRequestHeader(RESTClient client) {
		// Tells the Metadata Service this call is a read ("query") rather than an update.
		client.setRequestHeader(XXQE, XXQEQUERY);
	}

	@Override
	public boolean isXQEMoserWhole() {
		// This reader always reports the whole XQE Moser as available.
		return true;
	}

	@Override
	public String getCSVToParquet(String packageName, String packaje, Map<String, String> cookiesToMoser, HttpServletRequest httpServletRequest) {

		String properties = null;

		//the RESTClient used to make the calls
		RESTClient client = null;

		//set an initial status value to zero, this value will be use in the MD_MetadataConnectionFailed error
		int status = 0;
		// Stored in the inherited field so the request made below carries the caller's cookies.
		cookies = cookiesToMoser;

		//init Moser URL will be used in the creation of the resource
		String moserUrl = this.csvToURLBasePath;

		try {
			client = RESTClientFactory.getInstance().getClient(httpServletRequest);

			if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.START, "start reading csv to URL location " + moserUrl);
			}

			//convert into JSONObject since the create is going to need an Object and not String
			JsonObject jpackage = JsonObject.parseString(packaje, false);
			// The package string is parsed into a JSON object first because createResource takes
			// an object, not raw text.
			status = client.createResource(moserUrl, "application/json", jpackage);

			//retrieve location from response header
			if (201 == status || 304 == status) {

				// Both 201 and 304 count as success, but only when a non-empty Location header is
				// present; otherwise the call fails.
				String locationHeader = client.getResponseHeader(LOCATION);

				if (locationHeader != null && !locationHeader.isEmpty()) {
					// Example: a Location of "/x/y" gives ";LOCAL;PARQUET;URL=/x/y".
					properties = ";LOCAL;PARQUET;" + "URL=" + locationHeader;
				} else {
					throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, packageName);
				}

			} else if (status >= 400) {
				throw new XQERuntimeException(XQEMessageKeys.MD_CSV2ParquetFailed, String.valueOf(status), client.getErrorResponseString());
			} else if (loggingEnabled()) {
				log(LogLevel.INFO, OperationEnum.END, "failed. end reading module " + moserUrl + " status=" + status);
			}

		} catch (IOException e) {
			// The message argument is the package name, then 12, then the status, joined as text;
			// for "pkg" and status 0 that gives "pkg120".
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, e, packageName + 12 + status);
		} finally {
			// The client is closed even when an exception was thrown, and a failure while closing
			// is ignored so it cannot hide the original error.
			if (null != client) {
				try {
					client.close();
				} catch (IOException e) {
					/* ignore */
				} finally {
					client = null;
				}
			}
		}

		//if we did not successfully retrieve the location header, throw the MetadataConnectionFailed exception
		if(properties == null) {
			throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, packageName + 12 + status);
		}

		//return the String in the required format
		return properties;
	}

}
