/*
 * Supplies SOAP client sockets. Each create call builds a new CAMFactory, initializes it with a
 * fixed service-ID document, and returns that factory's socket for the host and port; the
 * constructor attributes and header arguments are ignored.
 */
package com.ibm.bi.qs.soap.client;

import com.norbevia.accman.jcam.crypto.CAMFactory;

import java.net.Socket;
import java.util.Hashtable;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.SecureSocketFactory;

public class NorbeviaSocketFactory implements SecureSocketFactory {

	public NorbeviaSocketFactory(Hashtable<?, ?> attributes) {
	}

	public Socket create(String host, int port, StringBuffer otherHeaders,
			BooleanHolder useFullURL) throws Exception {

		Socket sillySocket = null;
		CAMFactory cf = new CAMFactory();
		byte[] doc = "<initializeDocument><serviceID>SDS</serviceID></initializeDocument>"
				.getBytes();
		cf.initialize(doc);

		sillySocket = cf.createSocket(host, port, true);
		return sillySocket;
	}
}
