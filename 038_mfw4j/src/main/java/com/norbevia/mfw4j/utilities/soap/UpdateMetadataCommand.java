/*
 * Sends an XML-encoded command string to the metadata service and returns the reply text.
 * updateMetadata wraps the string in XmlEncodedXML, gets a newly configured port from
 * getMetadataServicePort and unwraps the response. ServiceException and MalformedURLException
 * become unchecked RuntimeException, while RemoteException reaches the caller.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.MetadataService_PortType;
import com.norbevia.developer.schemas.bibus._3.MetadataService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.mfw4j.utilities.MFWContentHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;

public class UpdateMetadataCommand extends AxisSoapCommand {

	public UpdateMetadataCommand(String passport, String contentLocale, String productLocale, BiBusHeader bibusHeader) {
		super(contentLocale, productLocale, passport, bibusHeader);
	}
	
	public String updateMetadata(String commandStr) throws RemoteException {
		try {
			XmlEncodedXML request = new XmlEncodedXML();
			request.set_value(commandStr);
			
			XmlEncodedXML resp = this.getMetadataServicePort().updateMetadata(request);
			return resp.get_value();
		} catch (ServiceException service) {
			throw new RuntimeException(service.getMessage(),service);
		} catch (MalformedURLException mal) {
			throw new RuntimeException(mal.getMessage(),mal);
		}
	}
	/**
	 * Builds a new port on each call, aimed at the dispatcher URI. It carries the simple
	 * biBusHeader as a SOAP header, has multi-refs off and uses a 600000 ms (ten minute) timeout.
	 */
	private MetadataService_PortType getMetadataServicePort() throws MalformedURLException, ServiceException {
		String uri = MFWContentHelper.getCMDispatcherURI();
		MetadataService_ServiceLocator serviceLocator = new MetadataService_ServiceLocator();

		BiBusHeader header = this.buildSimpleHeader();
		// new URL throws MalformedURLException when the configured dispatcher URI is not a valid
		// URL, and updateMetadata wraps that exception.
		MetadataService_PortType service = serviceLocator.getmetadataService(new URL(uri));

		((Stub) service).setHeader("", "biBusHeader", header);
		((Stub) service)._setProperty("sendMultiRefs", Boolean.FALSE);
		((Stub) service).setTimeout(600000);

		return service;
	}
}
