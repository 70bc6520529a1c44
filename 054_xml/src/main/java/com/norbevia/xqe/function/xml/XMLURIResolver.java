/*
 * Fetches URIs starting with "http" over a URL connection and hands the response stream to the XML
 * transform as a source. Other URIs get null, which under the URIResolver contract leaves them to
 * the processor's default resolution.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class XMLURIResolver implements URIResolver {

	@Override
	public Source resolve(String uri, String base) {
		// The prefix test also admits "https" URIs.
		if (!uri.startsWith("http")) {
			//we only handle http urls
			return null;
		}

		//read the resource
		Source aSource = null;
		try {
			URL urlRequest = new URL(uri);
			URLConnection urlConn = urlRequest.openConnection();
			urlConn.setRequestProperty("Accept","*/*");
			InputStream inputStream = urlConn.getInputStream();
			aSource = new StreamSource(inputStream);
			// The system id lets relative references inside the fetched document resolve against
			// this URI.
			aSource.setSystemId(uri);
		} catch (MalformedURLException e) {
			// Checked URL and I/O failures are rethrown unchecked, since resolve here declares no
			// checked exceptions.
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
		return aSource;
	}

}
